package com.tallatia.sdk.core;

/**
 * Constants for the SDK.
 */
public class TallatiaConstants 
{
	// HTTP Constants for API
	public static final int HTTP_GET 								= 1;
	/**
	 * Method codes passed to TallatiaHttpInterface.query; only these two are used here.
	 */
	public static final int HTTP_POST 								= 2;
	
	// GENDER FLAGS
	public static final String MALE 								= "Male";
	public static final String FEMALE 								= "Female";


	/**
	 * No trailing slash, because every path appended to it starts with "/".
	 */
	public static final String AUTHORIZE_DATA_ENDPOINT = "https://authorize.partner-service.example";
	// where to send the user data
	public static final String UNIVERSAL_DATA_ENDPOINT = "https://gateway.partner-service.example";

	/**
	 * Header value used for Runscope-Request-Port.
	 */
	public static final String UNIVERSAL_DATA_ENDPOINT_RUNSCOPE_PORT = "80";

}
