package com.tallatia.sdk.core;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.tallatia.sdk.http.TallatiaOkHttp;
import com.tallatia.sdk.http.OnTallatiaQueryCompleteListener;
import com.tallatia.sdk.listeners.OnUrlObtainedListener;
import com.tallatia.sdk.listeners.OnboardingTokenListener;
import com.tallatia.sdk.models.OnboardingServiceToken;

import java.security.MessageDigest;
import java.util.HashMap;

/**
 * All calls are static and share one TallatiaOkHttp client. Every URL starts with
 * AUTHORIZE_DATA_ENDPOINT as it stands when the call is made.
 */
public class TallatiaClient2 {
    private static final String TAG = TallatiaClient2.class.getName();
    private static TallatiaOkHttp staticclient = new TallatiaOkHttp();
    Credentials mCredentials;

    /**
     * 2.0 constants
     *
     */
    private static final String ONBOARDING_PARTNERSCRIPTS = "/onboarding/partnerscripts/%s";
    private static final String ONBOARDING_SESSION = "/onboarding/session";
    private static final String SERVICE_TOKEN = "/service/token";

    public TallatiaClient2(Credentials credentials) {
        this.mCredentials = credentials;
    }

    /**
     *  Provide the hash of SHA-256 of the provided payload.
     *
     * @param base The payload to be hashed.
     * @return The SHA256 hash of {@code base}.
     * @throws RuntimeException
     */
    public static String sha256(final String base) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            final byte[] hash = digest.digest(base.getBytes("UTF-8"));
            final StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < hash.length; i++) {
                // The 0xff mask stops sign extension, so a byte of -1 gives "ff" rather than
                // "ffffffff". A single digit such as "a" is padded to "0a", so the result is
                // always 64 hex characters.
                final String hex = Integer.toHexString(0xff & hash[i]);
                if(hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }
            return hexString.toString();
        } catch(Exception ex){
            // A null base also ends here, as a RuntimeException wrapping the NullPointerException
            // from getBytes.
            throw new RuntimeException(ex);
        }
    }

    public static void getAuthorizeUrl(final String partnerScriptId,
                                       final String servicetoken,
                                       final OnUrlObtainedListener listener) {
        // partnerScriptId fills the %s unencoded, e.g. "abc" gives AUTHORIZE_DATA_ENDPOINT +
        // "/onboarding/partnerscripts/abc".
        final String url = TallatiaConstants.AUTHORIZE_DATA_ENDPOINT +
                String.format(ONBOARDING_PARTNERSCRIPTS, partnerScriptId);
        HashMap<String, String> headers = new HashMap<>();
        // A null servicetoken is sent as the literal text "null".
        headers.put("Authorization", "X-QUERY-DIGEST method=token&token=" + servicetoken);
        if (staticclient == null) {
            staticclient = new TallatiaOkHttp();
        }
        staticclient.query(url, headers, null, null, TallatiaConstants.HTTP_GET, null,
                new OnTallatiaQueryCompleteListener() {
            @Override
            public void onComplete(String rawResponse) {
                Log.d(TAG, "response = " + rawResponse);
                // Expects a JSON object with a string base_url. A body that is not an object, or
                // lacks that field, throws here inside the callback and never reaches
                // listener.onError.
                String base_url = new JsonParser().parse(rawResponse).getAsJsonObject().get("base_url").getAsString();
                listener.onUrlObtained(base_url);
            }

            @Override
            public void onError(int statusCode, String rawResponse) {
                listener.onError(statusCode, rawResponse);
            }

            @Override
            public void onFailure(Throwable throwable) {
                listener.onFailure(throwable);
            }
        });

    }

    /**
     * The token request sends no Authorization header; only method=token identifies it.
     */
    public static void getOnboardingServiceToken(final OnboardingTokenListener tokenListener) {
        final String url = TallatiaConstants.AUTHORIZE_DATA_ENDPOINT + SERVICE_TOKEN +
                "?method=token";
        HashMap<String, String> headers = new HashMap<>();
        if (staticclient == null) {
            staticclient = new TallatiaOkHttp();
        }
        staticclient.query(url, headers, null, null, TallatiaConstants.HTTP_GET, null,
                new OnTallatiaQueryCompleteListener() {
                    @Override
                    public void onComplete(String rawResponse) {
                        // The response carries the service token, so it is not logged.
                        Log.d(TAG, "service token response received");
                        // Gson leaves fields that are absent from the body at their defaults.
                        OnboardingServiceToken token = new Gson().fromJson(rawResponse,
                                OnboardingServiceToken.class);
                        tokenListener.onSuccess(token);
                    }

                    @Override
                    public void onError(int statusCode, String rawResponse) {
                        tokenListener.onError(statusCode, rawResponse);
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        tokenListener.onFailure(throwable);
                    }
                });
    }

    /**
     * Posts request as the body, authorized the same way as getAuthorizeUrl. The response is
     * passed on unparsed.
     */
    public static void postOnboardingSession(final String request,
                                             final String servicetoken,
                                             final OnTallatiaQueryCompleteListener listener) {
        final String url = TallatiaConstants.AUTHORIZE_DATA_ENDPOINT + ONBOARDING_SESSION;
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "X-QUERY-DIGEST method=token&token=" + servicetoken);
        if (staticclient == null) {
            staticclient = new TallatiaOkHttp();
        }
        staticclient.query(url, headers, null, request, TallatiaConstants.HTTP_POST, null,
                new OnTallatiaQueryCompleteListener() {
                    @Override
                    public void onComplete(String rawResponse) {
                        Log.d(TAG, "response = " + rawResponse);
                        listener.onComplete(rawResponse);
                    }

                    @Override
                    public void onError(int statusCode, String rawResponse) {
                        listener.onError(statusCode, rawResponse);
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        listener.onFailure(throwable);
                    }
                });
    }
}
