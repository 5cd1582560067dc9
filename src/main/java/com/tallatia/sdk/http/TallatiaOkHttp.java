/*
 * Sends each query through one shared OkHttpClient and maps the result onto the listener. A 2xx
 * status goes to onComplete, any other status to onError with code and body, and a call that gets
 * no answer to onFailure.
 */
package com.tallatia.sdk.http;

import com.tallatia.sdk.core.TallatiaConstants;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * TallatiaHttpInterface over OkHttp. Calls are asynchronous, so the listener runs on OkHttp's
 * thread.
 */
public class TallatiaOkHttp implements TallatiaHttpInterface {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Static, so all instances and calls share one connection pool and one dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient();

    @Override
    public void query(String url, Map<String, String> headers, Map<String, String> params, String body,
                      int method, Object tag, final OnTallatiaQueryCompleteListener listener) {
        // HttpUrl.get throws IllegalArgumentException at once for a URL it can't parse, before
        // anything is queued, so the listener is not called.
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                urlBuilder.addQueryParameter(param.getKey(), param.getValue());
            }
        }
        Request.Builder request = new Request.Builder().url(urlBuilder.build()).tag(tag);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // header() replaces an earlier value with the same name.
                request.header(header.getKey(), header.getValue());
            }
        }
        // Any other method code sends a GET, the builder's default, and ignores body.
        if (method == TallatiaConstants.HTTP_POST) {
            request.post(RequestBody.create(JSON, body));
        } else if (method == TallatiaConstants.HTTP_PUT) {
            request.put(RequestBody.create(JSON, body));
        }

        client.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The whole body is read before the status is checked, so error bodies reach
                // onError too; an IOException while reading leaves the listener uncalled.
                String responseBody = response.body().string();
                if (response.isSuccessful()) {
                    listener.onComplete(responseBody);
                } else {
                    listener.onError(response.code(), responseBody);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // Refused connections and timeouts arrive here.
                listener.onFailure(e);
            }
        });
    }
}
