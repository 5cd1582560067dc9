package com.tallatia.sdk.listeners;

/**
 * Once the authorize url has been obtained, it is returned in the success callback.
 *
 * If there has been an error, then the errorCode is returned, a human readable error description is returned with it.
 */
public interface OnUrlObtainedListener {
    /**
     * @param url The url that access the partner scripts website
     */
    public void onUrlObtained(String url);
    /**
     * httpCode is 0 when the response arrived but could not be parsed; errorMessage is then the
     * raw response.
     */
    public void onError(int httpCode, String errorMessage);
    /**
     * The request got no answer at all, e.g. nothing listens at the endpoint.
     */
    public void onFailure(Throwable throwable);
}
