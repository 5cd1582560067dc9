/*
 * Callback pair for a registration: onError receives the status code and the response.
 */
package com.tallatia.sdk.listeners;

public interface RegistrationCallback {
    public void onSuccess();
    public void onError(int statusCode, String response);
}
