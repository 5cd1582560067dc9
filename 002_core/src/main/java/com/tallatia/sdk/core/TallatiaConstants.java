package com.tallatia.sdk.core;

public class TallatiaConstants {
    public static final String ONBOARDING_SDK_VERSION = "2.0";

    /**
     * Request method codes passed to TallatiaOkHttp.query.
     */
    public static final int HTTP_GET = 1;
    public static final int HTTP_POST = 2;
    public static final int HTTP_PUT = 3;

    /**
     * AUTHORIZE_DATA_ENDPOINT is not final; reassigning it redirects every later request.
     */
    public static final String AUTHORIZE_QA_DATA_ENDPOINT = "https://qa-authorize.example";
    public static final String AUTHORIZE_PROD_DATA_ENDPOINT = "https://authorize-api.example";

    /**
     * Modify AUTHORIZE_DATA_ENDPOINT per environment.
     */
    public static String AUTHORIZE_DATA_ENDPOINT = AUTHORIZE_PROD_DATA_ENDPOINT;
}
