/*
 * Builds the SDK's HTTP requests and turns their JSON replies into calls on typed listener
 * interfaces. Instance methods call UNIVERSAL_DATA_ENDPOINT through the per-instance httpHandler,
 * while the static calls marked 2.0 go through the shared staticclient. Results are delivered only
 * through the listener passed in: its success method, or its onError with the HTTP code and body.
 * Where a reply is parsed, a body that does not have the expected shape is reported through
 * onError with code 0 and the raw body. registerInstallation signs its body with the secret key
 * from the Credentials given to the constructor.
 */
package com.tallatia.sdk.core;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.tallatia.sdk.http.TallatiaHttpInterface;
import com.tallatia.sdk.http.TallatiaOkHttp;
import com.tallatia.sdk.http.OnTallatiaQueryCompleteListener;
import com.tallatia.sdk.listeners.OnPartnerTokenRegistrationComplete;
import com.tallatia.sdk.listeners.OnRegistrationCompleteListener;
import com.tallatia.sdk.listeners.OnUrlObtainedListener;
import com.tallatia.sdk.listeners.OnboardingTokenListener;
import com.tallatia.sdk.listeners.StatusListener;
import com.tallatia.sdk.listeners.TokenListener;
import com.tallatia.sdk.models.OnboardingServiceToken;

import java.security.MessageDigest;
import java.util.HashMap;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The 2.0 onboarding calls are static and share one TallatiaOkHttp client. Every URL starts with
 * AUTHORIZE_DATA_ENDPOINT as it stands when the call is made.
 */
public class TallatiaClient2
{
    /**
     * Fully qualified class name, used as the Logcat tag for the response logs in this class.
     */
    private final static String TAG = TallatiaClient2.class.getName();


    private static final String REGISTER_INSTALLATION = "/service_token/RegisterInstallation";
    /**
     * The %s is filled with the partner script id by getToken, e.g. id "abc" gives
     * "/service_token/SingleUseTokenForInstallation/abc".
     */
    private static final String TOKEN = "/service_token/SingleUseTokenForInstallation/%s";
    private static final String ANDROID_DATA = "/mobile/Data";
    private static final String PARTNER_TOKEN = "/mobile/PartnerToken";
    /**
     * Filled with the partner script id by the older getAuthorizeUrl, which reads
     * application_base_url from the reply.
     */
    private static final String PARTNER_URL = "/api/button/%s";
    /**
     * Appended to UNIVERSAL_DATA_ENDPOINT by getStatus; the reply carries a server timestamp.
     */
    private static final String STATUS = "/Status";

    /**
     * 2.0 constants
     *
     */
    private static final String ONBOARDING_PARTNERSCRIPTS = "/onboarding/partnerscripts/%s";
    /**
     * POST target for postOnboardingSession; both the request body and the reply pass through
     * unparsed.
     */
    private static final String ONBOARDING_SESSION = "/onboarding/session";
    /**
     * With "?method=token" appended, fetched by getOnboardingServiceToken without an Authorization
     * header.
     */
    private static final String SERVICE_TOKEN = "/service/token";

    private static TallatiaClient2 client;

    /**
     * The constructor sets this and mCredentials to the same object; registerInstallation reads
     * its secretKey to sign the request.
     */
    Credentials credentials;
    /**
     * One client shared by the static 2.0 calls, created when the class loads; each of those calls
     * recreates it first if it is null.
     */
    private static TallatiaOkHttp staticclient = new TallatiaOkHttp();
    Credentials mCredentials;

    /**
     * Created once in the constructor, so all instance calls on one TallatiaClient2 go through the
     * same client.
     */
    private final TallatiaHttpInterface httpHandler;

    /**
     * Builds a new TallatiaOkHttp on every call; the constructor and the older getAuthorizeUrl
     * each take their own.
     */
    private static TallatiaHttpInterface getHttpClient() {
        return new TallatiaOkHttp();
    }

    public TallatiaClient2(Credentials credentials) {
        this.credentials = credentials;
        this.mCredentials = credentials;
        httpHandler = getHttpClient();
    }

    /**
     * Returns the SHA-256 of the UTF-8 bytes of base as 64 lowercase hex characters. Any failure,
     * including a null base, is rethrown as an unchecked RuntimeException.
     */
    public static String sha256(String base) {
        try{
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(base.getBytes("UTF-8"));
            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < hash.length; i++) {
                // Masking with 0xff turns a signed byte such as -1 into 255, so it prints as "ff"
                // rather than "ffffffff".
                String hex = Integer.toHexString(0xff & hash[i]);
                // Integer.toHexString drops leading zeros, so byte 0x0a gives "a"; the padding
                // makes it "0a" and keeps exactly two characters per byte.
                if(hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }

            return hexString.toString();
        } catch(Exception ex){
            throw new RuntimeException(ex);
        }
    }





    /**
     * Static, so one flag holds for every instance and static call in the process.
     */
    private static boolean testMode = false;

    public static boolean isTestMode() {
        return testMode;
    }

    public static void setTestMode(boolean testMode) {
        TallatiaClient2.testMode = testMode;
    }

    /**
     * Older variant: GETs the partner URL for partnerScriptId with no headers through a fresh
     * client, and hands application_base_url from the JSON reply to onUrlObtained.
     */
    public static void getAuthorizeUrl(String partnerScriptId, final OnUrlObtainedListener listener) {

        String url = TallatiaConstants.AUTHORIZE_DATA_ENDPOINT + String.format(PARTNER_URL, partnerScriptId);
        HashMap<String, String> headers = new HashMap<String, String>();

        final TallatiaHttpInterface httpHandler = getHttpClient();

        httpHandler.query(url, headers, null, null, TallatiaConstants.HTTP_GET,
            null, new OnTallatiaQueryCompleteListener() {
                @Override
                public void onComplete(String response) {
                    Log.d(TAG, "response = " + response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        listener.onUrlObtained(jsonObject.getString("application_base_url"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Code 0 marks a reply that arrived but could not be parsed, or that
                        // lacked application_base_url.
                        listener.onError(0, response);

                    }
                }

                @Override
                public void onError(int httpCode, String response) {
                    listener.onError(httpCode, response);
                }
            });
    }

    /**
     * POSTs a partner access token for the given service token, which is sent as a service_token
     * query parameter. The reply body is only logged, and onError receives neither a code nor a
     * body, so callers learn only whether the call worked.
     */
    public void registerPartnerToken(String serviceToken, String partnerToken,String provider,String providerId,String tokenScheme, long expirationTimestamp,
                             final OnPartnerTokenRegistrationComplete listener) {

        String url = TallatiaConstants.UNIVERSAL_DATA_ENDPOINT + PARTNER_TOKEN+"?service_token="+ serviceToken;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("provider",provider);
            // provider_id is left out of the body when it is null or empty; the other fields are
            // put without a check.
            if(!TextUtils.isEmpty(providerId))
                jsonObject.put("provider_id",providerId);
            jsonObject.put("token_scheme",tokenScheme);
            jsonObject.put("access_token", partnerToken);
            jsonObject.put("expiration_timestamp",expirationTimestamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HashMap<String, String> headers = new HashMap<String, String>();
        if( !TallatiaConstants.UNIVERSAL_DATA_ENDPOINT_RUNSCOPE_PORT.equals(TallatiaConstants.UNIVERSAL_DATA_ENDPOINT_RUNSCOPE_PORT) ) {
            headers.put("Runscope-Request-Port", TallatiaConstants.UNIVERSAL_DATA_ENDPOINT_RUNSCOPE_PORT);
        }

        // params is null because service_token already sits in the URL; the JSON body goes out as
        // the POST payload.
        httpHandler.query(url, headers, null, jsonObject.toString(), TallatiaConstants.HTTP_POST,
                null, new OnTallatiaQueryCompleteListener() {
                    @Override
                    public void onComplete(String response) {
                        Log.d(TAG, "response = " + response);
                        listener.onSuccess();
                    }

                    @Override
                    public void onError(int httpCode, String response) {
                        listener.onError();
                    }
                });
    }

    /**
     * POSTs an installation record signed with the secret key and the service token, and passes
     * the service_token from the JSON reply to onSuccess.
     */
    public  void registerInstallation(final String serviceToken,final String partnerScriptID,final String installationId,final String deviceId, final String clientId,
                                      final OnRegistrationCompleteListener listener){


        // REGISTER_INSTALLATION has no format specifier, so String.format returns the path
        // unchanged and partnerScriptID reaches the server only as partner_script_id in the body.
        String url = TallatiaConstants.UNIVERSAL_DATA_ENDPOINT
                +String.format(REGISTER_INSTALLATION,partnerScriptID);

        // request signature: SHA-256 hex of "partnerScriptId:secretKey:serviceToken"
        String plainSig = partnerScriptID + ":" + credentials.secretKey + ":" + serviceToken;

        // Produces the same 64-character lowercase hex string that sha256(plainSig) returns.
        String sig = new String(Hex.encodeHex(DigestUtils.sha256(plainSig)));

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("installation_id",installationId);
            jsonObject.put("client_id", clientId);
            jsonObject.put("device_id",deviceId);
            jsonObject.put("partner_script_id",partnerScriptID);
            jsonObject.put("request_signature", sig);
            jsonObject.put("platform", "android");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HashMap<String, String> headers = new HashMap<String, String>();

        if( !TallatiaConstants.UNIVERSAL_DATA_ENDPOINT_RUNSCOPE_PORT.equals(TallatiaConstants.UNIVERSAL_DATA_ENDPOINT_RUNSCOPE_PORT) ) {
            headers.put("Runscope-Request-Port", TallatiaConstants.UNIVERSAL_DATA_ENDPOINT_RUNSCOPE_PORT);
        }

        httpHandler.query(url, headers, null, jsonObject.toString(), TallatiaConstants.HTTP_POST,
                null, new OnTallatiaQueryCompleteListener() {
                    @Override
                    public void onComplete(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // A reply without service_token throws here and is reported as onError
                            // with code 0 and the raw body.
                            listener.onSuccess(jsonObject.getString("service_token"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onError(0, response);
                        }
                    }

                    @Override
                    public void onError(int httpCode, String response) {
                        listener.onError(httpCode, response);
                    }
                });

    }

    /**
     * GETs a single-use token for installationId, using a path built from partnerScriptId and
     * passing installationId through the params map, then returns the token and its ttl to the
     * listener.
     */
    public void getToken(final String partnerScriptId,final String installationId,final TokenListener tokenListener){

        String url = TallatiaConstants.UNIVERSAL_DATA_ENDPOINT
                +String.format(TOKEN,partnerScriptId);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("installation_id",installationId);

        HashMap<String, String> headers = new HashMap<String, String>();

        if( !TallatiaConstants.UNIVERSAL_DATA_ENDPOINT_RUNSCOPE_PORT.equals(TallatiaConstants.UNIVERSAL_DATA_ENDPOINT_RUNSCOPE_PORT) ) {
            headers.put("Runscope-Request-Port", TallatiaConstants.UNIVERSAL_DATA_ENDPOINT_RUNSCOPE_PORT);
        }

        httpHandler.query(url, headers, params, null, TallatiaConstants.HTTP_GET,
                null, new OnTallatiaQueryCompleteListener() {
                    @Override
                    public void onComplete(String response) {
                        Log.d(TAG, "respone = " + response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            // token and ttl must both be present; if either is missing or has the
                            // wrong type, onSuccess is not called and onError gets code 0.
                            tokenListener.onSuccess(jsonObject.getString("token"), jsonObject.getLong("ttl"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            tokenListener.onError(0, response);
                        }
                    }

                    @Override
                    public void onError(int httpCode, String response) {
                        tokenListener.onError(httpCode, response);
                    }
                });

    }

    /**
     * GETs the status path and hands the reply's timestamp field to onSuccess as a long, e.g.
     * {"timestamp": 1000} gives onSuccess(1000).
     */
    public void getStatus(final StatusListener statusListener) {

        String url = TallatiaConstants.UNIVERSAL_DATA_ENDPOINT + STATUS;

        HashMap<String, String> headers = new HashMap<String, String>();

        if( !TallatiaConstants.UNIVERSAL_DATA_ENDPOINT_RUNSCOPE_PORT.equals(TallatiaConstants.UNIVERSAL_DATA_ENDPOINT_RUNSCOPE_PORT) ) {
            headers.put("Runscope-Request-Port", TallatiaConstants.UNIVERSAL_DATA_ENDPOINT_RUNSCOPE_PORT);
        }

        httpHandler.query(url, headers, null, null, TallatiaConstants.HTTP_GET,
                null, new OnTallatiaQueryCompleteListener() {
                    @Override
                    public void onComplete(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            statusListener.onSuccess(jsonObject.getLong("timestamp"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            statusListener.onError(0, response);
                        }
                    }

                    @Override
                    public void onError(int httpCode, String response) {
                        statusListener.onError(httpCode, response);
                    }
                });
    }

    /**
     * 2.0 variant: GETs the partner script record with the service token in an Authorization
     * header and returns base_url. Unlike the older overload, it also forwards transport failures
     * to onFailure.
     */
    public static void getAuthorizeUrl(final String partnerScriptId,
                                       final String servicetoken,
                                       final OnUrlObtainedListener listener) {
        final String url = TallatiaConstants.AUTHORIZE_DATA_ENDPOINT +
                String.format(ONBOARDING_PARTNERSCRIPTS, partnerScriptId);
        HashMap<String, String> headers = new HashMap<>();
        // The header is the fixed prefix followed by the token, e.g. token "t1" gives
        // "X-QUERY-DIGEST method=token&token=t1".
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
                // lacks that field, reaches listener.onError as code 0 with the raw response.
                String base_url;
                try {
                    base_url = new JsonParser().parse(rawResponse).getAsJsonObject().get("base_url").getAsString();
                } catch (RuntimeException e) {
                    listener.onError(0, rawResponse);
                    // Returning here keeps onUrlObtained from running after onError for the same
                    // reply.
                    return;
                }
                // Called outside the try, so an exception thrown by the listener is not caught and
                // misreported as onError with code 0.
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
     * Fetches an onboarding service token, with no Authorization header, and maps the JSON reply
     * onto OnboardingServiceToken with Gson.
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
                        try {
                            // Malformed JSON raises JsonParseException and goes to onError with
                            // code 0. An empty body makes Gson return null, which reaches
                            // onSuccess as a null token.
                            OnboardingServiceToken token = new Gson().fromJson(rawResponse,
                                    OnboardingServiceToken.class);
                            tokenListener.onSuccess(token);
                        } catch (JsonParseException e) {
                            tokenListener.onError(0, rawResponse);
                        }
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
     * POSTs request verbatim as the body, with the service token in the Authorization header, and
     * forwards the raw reply, error or failure to listener without parsing it.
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
