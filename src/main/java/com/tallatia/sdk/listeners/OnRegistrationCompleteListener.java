/*
 * Callback for registerInstallation: onSuccess receives the service token parsed from the reply.
 */
package com.tallatia.sdk.listeners;

public interface OnRegistrationCompleteListener {
    public void onSuccess(String serviceToken);
    public void onError(int httpCode, String response);
}
