/*
 * Runs the calls an app makes against the PartnerServiceStub that StubbedApp starts, and prints
 * each outcome. Values pass forward through the chain: the meta-data stored by initCoreInfo gives
 * the script ID and secret, and getToken's single-use token feeds registerInstallation. That
 * call's service token feeds registerPartnerToken, and the onboarding token feeds the onboarding
 * URL and session calls. Every Callback.await() result is the listener method's name followed by
 * its arguments, so get(1) is the first argument. clearUserData comes last because it removes the
 * installation ID the earlier calls use.
 */
package com.tallatia.example;

import com.tallatia.sdk.Callback;
import com.tallatia.sdk.StubbedApp;
import com.tallatia.sdk.core.Credentials;
import com.tallatia.sdk.core.TallatiaClient2;
import com.tallatia.sdk.core.TallatiaCoreInfo;
import com.tallatia.sdk.core.TallatiaCoreUtils;
import com.tallatia.sdk.http.OnTallatiaQueryCompleteListener;
import com.tallatia.sdk.listeners.OnPartnerTokenRegistrationComplete;
import com.tallatia.sdk.listeners.OnRegistrationCompleteListener;
import com.tallatia.sdk.listeners.OnUrlObtainedListener;
import com.tallatia.sdk.listeners.OnboardingTokenListener;
import com.tallatia.sdk.listeners.StatusListener;
import com.tallatia.sdk.listeners.TokenListener;
import com.tallatia.sdk.models.OnboardingServiceToken;

import java.util.List;

import org.junit.Test;

/**
 * Not a test: does an app's part against the partner service's stand-in and prints what each call
 * hands back. Run it with `mvn -q test -Dtest=Example`.
 */
public class Example extends StubbedApp {
    @Test
    public void run() throws Exception {
        // What an app does once at start: the manifest's meta-data goes into the store.
        TallatiaCoreInfo.initCoreInfo(context, "app-");
        // Stored here so the registerInstallation call below finds a device ID; a key never set
        // reads back as null, as TallatiaCoreInfoTest shows.
        TallatiaCoreInfo.setCoreInfo(context, TallatiaCoreInfo.COREINFO_DEVICE_ID, "example-device");
        // The script ID is the "script-1" StubbedApp put in the meta-data, and the installation ID
        // is the 36-character one initCoreInfo generated.
        String scriptId = TallatiaCoreInfo.getCoreInfo(context, TallatiaCoreInfo.COREINFO_PARTNER_SCRIPT_ID);
        String installationId = TallatiaCoreInfo.getCoreInfo(context, TallatiaCoreInfo.COREINFO_INSTALLATION_ID);
        Credentials credentials = new Credentials();
        credentials.setPartnerScriptId(scriptId);
        // This must be the secret the stub holds for the script, or the stub refuses the
        // registration signature with 401.
        credentials.setSecretKey(TallatiaCoreInfo.getCoreInfo(context, TallatiaCoreInfo.COREINFO_API_SECRET));
        TallatiaClient2 client = new TallatiaClient2(credentials);

        Callback status = new Callback();
        client.getStatus(status.as(StatusListener.class));
        print("getStatus", status.await());

        Callback token = new Callback();
        client.getToken(scriptId, installationId, token.as(TokenListener.class));
        // On success the list is onSuccess, the single-use token and its ttl (300 from the stub);
        // the stub accepts a token for one registration only.
        List<Object> tokenResult = print("getToken", token.await());

        Callback registration = new Callback();
        // If getToken had gone to onError, get(1) would be an Integer status code, and this cast
        // would end the run with a ClassCastException.
        client.registerInstallation((String) tokenResult.get(1), scriptId, installationId,
                TallatiaCoreInfo.getCoreInfo(context, TallatiaCoreInfo.COREINFO_DEVICE_ID),
                TallatiaCoreInfo.getCoreInfo(context, TallatiaCoreInfo.COREINFO_CLIENT_ID),
                registration.as(OnRegistrationCompleteListener.class));
        // get(1) is the service token the stub issued for this installation; the partner-token
        // call is sent with it.
        List<Object> registrationResult = print("registerInstallation", registration.await());

        Callback partnerToken = new Callback();
        // The expiry is one hour ahead: 3600000 ms = 60 × 60 × 1000. TallatiaClient2Test shows
        // that a non-empty provider ID is stored as provider_id and that an empty or null one is
        // left out.
        client.registerPartnerToken((String) registrationResult.get(1), "partner-access-token", "provider-1",
                "provider-id-1", "bearer", System.currentTimeMillis() + 3600000,
                partnerToken.as(OnPartnerTokenRegistrationComplete.class));
        // Success prints just [onSuccess], since that callback has no arguments.
        print("registerPartnerToken", partnerToken.await());

        Callback buttonUrl = new Callback();
        // Without an onboarding token, the URL is the button's application_base_url: stub.url() +
        // "/authorize/script-1".
        TallatiaClient2.getAuthorizeUrl(scriptId, buttonUrl.as(OnUrlObtainedListener.class));
        print("getAuthorizeUrl", buttonUrl.await());

        Callback onboardingToken = new Callback();
        TallatiaClient2.getOnboardingServiceToken(onboardingToken.as(OnboardingTokenListener.class));
        // onSuccess carries an OnboardingServiceToken object, so its token string is read out
        // here.
        String servicetoken = ((OnboardingServiceToken) onboardingToken.await().get(1)).getToken();
        System.out.println("getOnboardingServiceToken: " + servicetoken);

        Callback onboardingUrl = new Callback();
        // With the onboarding token, the URL comes from the onboarding endpoint: stub.url() +
        // "/onboarding/start/script-1".
        TallatiaClient2.getAuthorizeUrl(scriptId, servicetoken, onboardingUrl.as(OnUrlObtainedListener.class));
        print("getAuthorizeUrl (onboarding)", onboardingUrl.await());

        Callback session = new Callback();
        // The stub keeps the session and answers with a new id plus the session, and this answer
        // reaches onComplete as raw text.
        TallatiaClient2.postOnboardingSession("{\"user_id\":\"" + USER_ID + "\"}", servicetoken,
                session.as(OnTallatiaQueryCompleteListener.class));
        print("postOnboardingSession", session.await());

        System.out.println("installation ID: " + installationId);
        System.out.println("client ID: " + TallatiaCoreUtils.getClientId(context));
        System.out.println("user ID: " + TallatiaCoreInfo.getCoreInfo(context, TallatiaCoreInfo.COREINFO_USER_ID));
        // The result is "app-" followed by 10 letters or digits; a requested count below 7 still
        // gives 7.
        System.out.println("generateClientId: " + TallatiaCoreInfo.generateClientId("app-", 10));
        TallatiaCoreUtils.setApplicationId(context, "example-app");
        System.out.println("application ID: " + TallatiaCoreUtils.getApplicationId(context));
        TallatiaCoreInfo.setAuthorizeComplete(context);
        TallatiaCoreInfo.setSentinelSubmitted(context);
        System.out.println("authorize complete: " + TallatiaCoreInfo.isAuthorizeComplete(context)
                + ", sentinel submitted: " + TallatiaCoreInfo.isSentinelSubmitted(context));
        System.out.println("time zone: " + TallatiaCoreUtils.getTimeZone()
                + ", Marshmallow or greater: " + TallatiaCoreUtils.isRunningOnMarshmallowOrGreater(context));
        // Removes the installation ID, resets the client and application IDs to "" and turns both
        // flags off, so the next line prints null.
        TallatiaCoreUtils.clearUserData(context);
        System.out.println("after clearUserData, installation ID: "
                + TallatiaCoreInfo.getCoreInfo(context, TallatiaCoreInfo.COREINFO_INSTALLATION_ID));
    }

    /**
     * Returns its argument unchanged, so one expression can print a result and keep it.
     */
    private static List<Object> print(String call, List<Object> result) {
        System.out.println(call + ": " + result);
        return result;
    }
}
