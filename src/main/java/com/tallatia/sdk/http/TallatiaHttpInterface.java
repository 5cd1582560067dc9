/*
 * Transport boundary: TallatiaOkHttp implements it over OkHttp, putting params in the URL query
 * and sending body only on POST and PUT.
 */
package com.tallatia.sdk.http;

import java.util.Map;

/**
 * Sends one request and reports its outcome to the listener; method is a
 * TallatiaConstants.HTTP_ code.
 */
public interface TallatiaHttpInterface {
    public void query(String url, Map<String, String> headers, Map<String, String> params, String body,
                      int method, Object tag, OnTallatiaQueryCompleteListener listener);
}
