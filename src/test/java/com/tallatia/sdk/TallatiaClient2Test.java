/*
 * Checks each TallatiaClient2 call against the stub over real HTTP on 127.0.0.1. Each listener is
 * a Callback proxy, so outcomes are compared as [method name, arguments...]. For onError,
 * subList(0, 2) keeps the method name and status code and drops the error body. Tests that point
 * the static endpoints at a query path, a closed port or a plain server need no cleanup, because
 * StubbedApp sets the endpoints again before the next test.
 */
package com.tallatia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tallatia.sdk.core.Credentials;
import com.tallatia.sdk.core.TallatiaClient2;
import com.tallatia.sdk.core.TallatiaConstants;
import com.tallatia.sdk.http.OnTallatiaQueryCompleteListener;
import com.tallatia.sdk.listeners.OnPartnerTokenRegistrationComplete;
import com.tallatia.sdk.listeners.OnRegistrationCompleteListener;
import com.tallatia.sdk.listeners.OnUrlObtainedListener;
import com.tallatia.sdk.listeners.OnboardingTokenListener;
import com.tallatia.sdk.listeners.StatusListener;
import com.tallatia.sdk.listeners.TokenListener;
import com.tallatia.sdk.models.OnboardingServiceToken;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

public class TallatiaClient2Test extends StubbedApp {
    private static final String INSTALLATION_ID = "installation-1";

    /**
     * Every client uses SCRIPT_ID, and only the secret varies; the secret decides whether the stub
     * accepts the registration signature.
     */
    private TallatiaClient2 client(String secretKey) {
        Credentials credentials = new Credentials();
        credentials.setPartnerScriptId(SCRIPT_ID);
        credentials.setSecretKey(secretKey);
        return new TallatiaClient2(credentials);
    }

    /**
     * Asserts success so that callers can read get(1), the token, and get(2), the ttl.
     */
    private List<Object> getToken() throws Exception {
        Callback token = new Callback();
        client(SECRET_KEY).getToken(SCRIPT_ID, INSTALLATION_ID, token.as(TokenListener.class));
        List<Object> result = token.await();
        assertEquals("onSuccess", result.get(0));
        return result;
    }

    /**
     * Each call makes the stub issue a new single-use token tied to SCRIPT_ID and INSTALLATION_ID.
     */
    private String singleUseToken() throws Exception {
        return (String) getToken().get(1);
    }

    /**
     * Returns the outcome without asserting, so tests can check both success and onError.
     */
    private List<Object> register(TallatiaClient2 client, String singleUseToken) throws Exception {
        Callback registration = new Callback();
        client.registerInstallation(singleUseToken, SCRIPT_ID, INSTALLATION_ID, "device-1", "client-1",
                registration.as(OnRegistrationCompleteListener.class));
        return registration.await();
    }

    /**
     * Each call issues a new token, which the stub remembers for its /onboarding/ paths.
     */
    private String onboardingToken() throws Exception {
        Callback token = new Callback();
        TallatiaClient2.getOnboardingServiceToken(token.as(OnboardingTokenListener.class));
        List<Object> result = token.await();
        assertEquals("onSuccess", result.get(0));
        return ((OnboardingServiceToken) result.get(1)).getToken();
    }

    @Test
    public void getStatusHandsBackTheServerTimestamp() throws Exception {
        // Taken before the request. The stub runs in this JVM and stamps its answer with
        // System.currentTimeMillis, so the timestamp must fall between this value and the time
        // after await.
        long before = System.currentTimeMillis();
        Callback status = new Callback();
        client(SECRET_KEY).getStatus(status.as(StatusListener.class));
        List<Object> result = status.await();
        assertEquals("onSuccess", result.get(0));
        long timestamp = (Long) result.get(1);
        assertTrue(timestamp >= before && timestamp <= System.currentTimeMillis());
    }

    /** The stub answers 400 unless installation_id arrives in the query string. */
    @Test
    public void getTokenSendsTheInstallationIdAsQueryAndHandsBackTokenAndTtl() throws Exception {
        List<Object> result = getToken();
        assertFalse(((String) result.get(1)).isEmpty());
        // Compared as 300L, so the ttl must reach the callback as a long.
        assertEquals(300L, result.get(2));
    }

    @Test
    public void registerInstallationSignsWithTheSecretKeyAndUsesUpTheToken() throws Exception {
        String token = singleUseToken();
        // The first registration uses the token up: the stub removes it and answers with a service
        // token.
        List<Object> result = register(client(SECRET_KEY), token);
        assertEquals("onSuccess", result.get(0));
        assertFalse(((String) result.get(1)).isEmpty());

        // Reusing the token gets 401 because the stub has dropped it. With a wrong secret even a
        // fresh token gets 401, since the stub's expected signature uses the real secret.
        assertEquals(List.of("onError", 401), register(client(SECRET_KEY), token).subList(0, 2));
        assertEquals(List.of("onError", 401), register(client("wrong-secret"), singleUseToken()).subList(0, 2));
    }

    @Test
    public void registerPartnerTokenSendsProviderIdOnlyWhenGiven() throws Exception {
        String serviceToken = (String) register(client(SECRET_KEY), singleUseToken()).get(1);
        // Non-empty, empty and null provider IDs all go to the same service token, and each pass
        // overwrites the stored entry, so the check reads that pass's request.
        for (String providerId : new String[] {"provider-id-1", "", null}) {
            Callback partnerToken = new Callback();
            client(SECRET_KEY).registerPartnerToken(serviceToken, "access-1", "provider-1", providerId, "bearer",
                    1234L, partnerToken.as(OnPartnerTokenRegistrationComplete.class));
            assertEquals(List.of("onSuccess"), partnerToken.await());
            JsonObject stored = stub.partnerTokens.get(serviceToken);
            assertEquals("access-1", stored.get("access_token").getAsString());
            assertEquals(1234L, stored.get("expiration_timestamp").getAsLong());
            // provider_id is expected only for "provider-id-1".
            assertEquals(providerId != null && !providerId.isEmpty(), stored.has("provider_id"));
        }

        // The stub answers 401 for a service token it never issued, and the callback gets onError
        // with no arguments.
        Callback unknown = new Callback();
        client(SECRET_KEY).registerPartnerToken("unknown", "access-1", "provider-1", null, "bearer", 1234L,
                unknown.as(OnPartnerTokenRegistrationComplete.class));
        assertEquals(List.of("onError"), unknown.await());
    }

    @Test
    public void getAuthorizeUrlReadsTheButtonsApplicationBaseUrl() throws Exception {
        Callback url = new Callback();
        TallatiaClient2.getAuthorizeUrl(SCRIPT_ID, url.as(OnUrlObtainedListener.class));
        // The stub builds application_base_url as its own URL + "/authorize/" + the script ID.
        assertEquals(List.of("onUrlObtained", stub.url() + "/authorize/" + SCRIPT_ID), url.await());

        Callback unknown = new Callback();
        TallatiaClient2.getAuthorizeUrl("unknown-script", unknown.as(OnUrlObtainedListener.class));
        // For an unknown script the stub answers 404 with an error body.
        assertEquals(List.of("onError", 404), unknown.await().subList(0, 2));

        // An answer without application_base_url: the button path lands in /Status's query string.
        TallatiaConstants.AUTHORIZE_DATA_ENDPOINT = stub.url() + "/Status?path=";
        Callback unparsed = new Callback();
        TallatiaClient2.getAuthorizeUrl(SCRIPT_ID, unparsed.as(OnUrlObtainedListener.class));
        List<Object> result = unparsed.await();
        // A 200 answer without the URL field gives onError with code 0; get(2) is the raw /Status
        // body, which has a timestamp.
        assertEquals(List.of("onError", 0), result.subList(0, 2));
        assertTrue(JsonParser.parseString((String) result.get(2)).getAsJsonObject().has("timestamp"));
    }

    @Test
    public void getAuthorizeUrlWithAnOnboardingTokenReadsTheBaseUrl() throws Exception {
        Callback url = new Callback();
        TallatiaClient2.getAuthorizeUrl(SCRIPT_ID, onboardingToken(), url.as(OnUrlObtainedListener.class));
        // The stub builds base_url as its own URL + "/onboarding/start/" + the script ID.
        assertEquals(List.of("onUrlObtained", stub.url() + "/onboarding/start/" + SCRIPT_ID), url.await());

        Callback unissued = new Callback();
        TallatiaClient2.getAuthorizeUrl(SCRIPT_ID, "never-issued", unissued.as(OnUrlObtainedListener.class));
        // The stub's Authorization check refuses a token it never issued with 401.
        assertEquals(List.of("onError", 401), unissued.await().subList(0, 2));

        // Binds an ephemeral port and closes the socket when the block ends. Nothing listens on
        // that port afterwards, so the connection is refused and OkHttp reports onFailure.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            TallatiaConstants.AUTHORIZE_DATA_ENDPOINT = "http://127.0.0.1:" + closed.getLocalPort();
        }
        Callback unreachable = new Callback();
        TallatiaClient2.getAuthorizeUrl(SCRIPT_ID, "never-issued", unreachable.as(OnUrlObtainedListener.class));
        assertEquals("onFailure", unreachable.await().get(0));
    }

    @Test
    public void postOnboardingSessionHandsBackTheRawAnswer() throws Exception {
        Callback session = new Callback();
        TallatiaClient2.postOnboardingSession("{\"user_id\":\"user-1\"}", onboardingToken(),
                session.as(OnTallatiaQueryCompleteListener.class));
        List<Object> result = session.await();
        // onComplete gets the raw JSON text, holding the new id and the stored session, so the
        // test parses it itself.
        assertEquals("onComplete", result.get(0));
        JsonObject answer = JsonParser.parseString((String) result.get(1)).getAsJsonObject();
        assertEquals("user-1", answer.getAsJsonObject("session").get("user_id").getAsString());
    }

    /** A 200 answer that isn't JSON reaches each listener's onError as code 0 with the raw body. */
    @Test
    public void unparsableAnswersReachOnErrorWithCodeZero() throws Exception {
        // Answers every path and method with status 200 and the body "not json".
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        plain.createContext("/", exchange -> {
            byte[] body = "not json".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        plain.start();
        TallatiaConstants.UNIVERSAL_DATA_ENDPOINT = "http://127.0.0.1:" + plain.getAddress().getPort();
        TallatiaConstants.AUTHORIZE_DATA_ENDPOINT = TallatiaConstants.UNIVERSAL_DATA_ENDPOINT;
        try {
            // All four calls are started before any await. Each Callback keeps its own first
            // outcome, so the order in which the answers come back doesn't matter.
            Callback status = new Callback(), token = new Callback(), url = new Callback(), onboarding = new Callback();
            client(SECRET_KEY).getStatus(status.as(StatusListener.class));
            client(SECRET_KEY).getToken(SCRIPT_ID, INSTALLATION_ID, token.as(TokenListener.class));
            TallatiaClient2.getAuthorizeUrl(SCRIPT_ID, "token-1", url.as(OnUrlObtainedListener.class));
            TallatiaClient2.getOnboardingServiceToken(onboarding.as(OnboardingTokenListener.class));
            List<Object> expected = List.of("onError", 0, "not json");
            assertEquals(expected, register(client(SECRET_KEY), "token-1"));
            for (Callback callback : new Callback[] {status, token, url, onboarding}) {
                assertEquals(expected, callback.await());
            }
        } finally {
            // Stops the plain server even when an assertion fails; StubbedApp stops the stub
            // separately.
            plain.stop(0);
        }
    }

    @Test
    public void sha256GivesLowercaseHex() {
        // 64 lowercase hex digits, the 32-byte digest of "abc".
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                TallatiaClient2.sha256("abc"));
    }
}
