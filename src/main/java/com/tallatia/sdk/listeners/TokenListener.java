/*
 * Callback for getToken: onSuccess receives the token and its ttl parsed from the reply.
 */
package com.tallatia.sdk.listeners;

public interface TokenListener {
    public void onSuccess(String token, long ttl);
    public void onError(int status, String response);
}
