package com.tallatia.sdk.core;

/**
 * Constants for the SDK.
 */
public class TallatiaConstants 
{
	public static final String ONBOARDING_SDK_VERSION = "2.0";

	// HTTP Constants for API
	public static final int HTTP_GET 								= 1;
	/**
	 * Method codes passed to TallatiaHttpInterface.query; only these two are used here.
	 */
	public static final int HTTP_POST 								= 2;
	public static final int HTTP_PUT = 3;
	
	// GENDER FLAGS
	public static final String MALE 								= "Male";
	public static final String FEMALE 								= "Female";


	/**
	 * AUTHORIZE_DATA_ENDPOINT is not final; reassigning it redirects every later request.
	 */
	public static final String AUTHORIZE_QA_DATA_ENDPOINT = "https://qa-authorize.example";
	public static final String AUTHORIZE_PROD_DATA_ENDPOINT = "https://authorize-api.example";

	/**
	 * Modify AUTHORIZE_DATA_ENDPOINT per environment. No trailing slash, because every path
	 * appended to it starts with "/".
	 */
	public static String AUTHORIZE_DATA_ENDPOINT = AUTHORIZE_PROD_DATA_ENDPOINT;
	// where to send the user data; not final either, so that it can be pointed elsewhere
	public static String UNIVERSAL_DATA_ENDPOINT = "https://gateway.partner-service.example";

	/**
	 * Header value used for Runscope-Request-Port.
	 */
	public static final String UNIVERSAL_DATA_ENDPOINT_RUNSCOPE_PORT = "80";

}
