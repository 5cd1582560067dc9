/*
 * Callback for getStatus: onSuccess receives the reply's timestamp, and onError receives the code
 * and raw body.
 */
package com.tallatia.sdk.listeners;

public interface StatusListener {
    public void onSuccess(long time);
    public void onError(int status, String response);
}
