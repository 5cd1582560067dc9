/*
 * Stand-in for the partner service, which can't be had here: a small working replacement that
 * serves, on 127.0.0.1, the paths the library's TallatiaClient2 calls on both endpoints. It knows
 * the partner scripts its caller gives it and keeps every token and session it issues in memory.
 */
package com.tallatia.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.codec.digest.DigestUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PartnerServiceStub {
    private final HttpServer server;
    /** partner script id to its secret key */
    private final Map<String, String> scripts;
    /** unused single-use token to "scriptId:installationId" */
    private final Map<String, String> singleUseTokens = new ConcurrentHashMap<>();
    /** service token to the installation it was issued to */
    private final Map<String, String> serviceTokens = new ConcurrentHashMap<>();
    /** service token to the partner token stored for it */
    public final Map<String, JsonObject> partnerTokens = new ConcurrentHashMap<>();
    private final Set<String> onboardingTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, JsonElement> sessions = new ConcurrentHashMap<>();

    /** Starts serving at once on a free port; stop() ends it. */
    public PartnerServiceStub(Map<String, String> scripts) throws IOException {
        this.scripts = scripts;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseParams(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String[] parts = path.split("/");
        JsonObject answer = new JsonObject();
        int status = 200;
        try {
            if (method.equals("GET") && path.equals("/Status")) {
                answer.addProperty("timestamp", System.currentTimeMillis());
            } else if (method.equals("GET") && path.startsWith("/service_token/SingleUseTokenForInstallation/")) {
                String installationId = query.get("installation_id");
                status = !scripts.containsKey(parts[3]) ? 404 : installationId == null ? 400 : 200;
                if (status == 200) {
                    String token = UUID.randomUUID().toString();
                    singleUseTokens.put(token, parts[3] + ":" + installationId);
                    answer.addProperty("token", token);
                    answer.addProperty("ttl", 300);
                }
            } else if (method.equals("POST") && path.equals("/service_token/RegisterInstallation")) {
                JsonObject request = JsonParser.parseString(body).getAsJsonObject();
                String scriptId = request.get("partner_script_id").getAsString();
                String installationId = request.get("installation_id").getAsString();
                String signature = request.get("request_signature").getAsString();
                String used = null;
                for (Map.Entry<String, String> issued : singleUseTokens.entrySet()) {
                    if (issued.getValue().equals(scriptId + ":" + installationId) && signature.equals(
                            DigestUtils.sha256Hex(scriptId + ":" + scripts.get(scriptId) + ":" + issued.getKey()))) {
                        used = issued.getKey();
                    }
                }
                if (used == null || singleUseTokens.remove(used) == null) {
                    status = 401;
                    answer.addProperty("error", "no unused token of this installation matches the signature");
                } else {
                    String serviceToken = UUID.randomUUID().toString();
                    serviceTokens.put(serviceToken, installationId);
                    answer.addProperty("service_token", serviceToken);
                }
            } else if (method.equals("POST") && path.equals("/mobile/PartnerToken")) {
                String serviceToken = query.get("service_token");
                if (serviceToken == null || !serviceTokens.containsKey(serviceToken)) {
                    status = 401;
                    answer.addProperty("error", "unknown service token");
                } else {
                    JsonObject request = JsonParser.parseString(body).getAsJsonObject();
                    if (!request.has("provider") || !request.has("token_scheme")
                            || !request.has("access_token") || !request.has("expiration_timestamp")) {
                        status = 400;
                        answer.addProperty("error", "provider, token_scheme, access_token and expiration_timestamp are needed");
                    } else {
                        partnerTokens.put(serviceToken, request);
                        answer = request;
                    }
                }
            } else if (method.equals("GET") && path.startsWith("/api/button/")) {
                status = scripts.containsKey(parts[3]) ? 200 : 404;
                answer.addProperty("application_base_url", url() + "/authorize/" + parts[3]);
            } else if (method.equals("GET") && path.equals("/service/token") && "token".equals(query.get("method"))) {
                String token = UUID.randomUUID().toString();
                onboardingTokens.add(token);
                answer.addProperty("token", token);
            } else if (path.startsWith("/onboarding/")) {
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                String token = authorization == null || !authorization.startsWith("X-QUERY-DIGEST ") ? null
                        : parseParams(authorization.substring("X-QUERY-DIGEST ".length())).get("token");
                if (token == null || !onboardingTokens.contains(token)) {
                    status = 401;
                    answer.addProperty("error", "unknown token");
                } else if (method.equals("GET") && path.startsWith("/onboarding/partnerscripts/")) {
                    status = scripts.containsKey(parts[3]) ? 200 : 404;
                    answer.addProperty("base_url", url() + "/onboarding/start/" + parts[3]);
                } else if (method.equals("POST") && path.equals("/onboarding/session")) {
                    JsonElement session = JsonParser.parseString(body);
                    String id = UUID.randomUUID().toString();
                    sessions.put(id, session);
                    answer.addProperty("id", id);
                    answer.add("session", session);
                } else {
                    status = 404;
                }
            } else {
                status = 404;
            }
        } catch (JsonParseException | IllegalStateException | NullPointerException e) {
            status = 400;
            answer = new JsonObject();
            answer.addProperty("error", "the body is not the JSON expected: " + e.getMessage());
        }
        if (status != 200 && !answer.has("error")) {
            answer = new JsonObject();
            answer.addProperty("error", status == 404 ? "not found" : "installation_id is needed");
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private static Map<String, String> parseParams(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }
}
