/*
 * Callback used by registerPartnerToken; neither method carries a status code or body.
 */
package com.tallatia.sdk.listeners;

public interface OnPartnerTokenRegistrationComplete {
    public void onSuccess();
    public void onError();
}
