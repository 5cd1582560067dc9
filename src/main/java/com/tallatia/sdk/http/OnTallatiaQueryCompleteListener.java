/*
 * Receives the outcome of one query; TallatiaOkHttp calls onError for any status outside 200–299,
 * passing the code.
 */
package com.tallatia.sdk.http;

/**
 * The outcome of one TallatiaHttpInterface.query: a 2xx body, any other status with its body, or
 * a call that never got an answer.
 */
public interface OnTallatiaQueryCompleteListener {
    public void onComplete(String response);
    public void onError(int httpCode, String response);
    /**
     * Callers that only handle answers leave this empty.
     */
    public default void onFailure(Throwable throwable) {}
}
