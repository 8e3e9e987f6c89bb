// Stand-in for the IoT cloud's REST API (account, device registration, member location, skill authorization): a
// plain service on the local server. It answers POSTs in the envelope the app reads,
// {"code":"0"|error, "message":..., "result":...}, keeps members, codes, tokens, devices and locations in memory,
// and records every call (path, headers, body) for the tests. Passwords arrive RSA-encrypted with the app's key and
// are only checked for that form: the cloud's private key is not at hand. Device registration answers the IoT
// endpoint name, a certificate and its key from the IoT broker stand-in, under a new certificate id each time.
package com.selnevex.stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selnevex.stubs.iot.IotBroker;
import com.selnevex.stubs.iot.IotCertificates;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class IotCloudService {
    /** One call as it reached the service. */
    public static class Call {
        public final String path;
        public final Map<String, String> headers = new HashMap<>();
        public final JsonObject body;

        Call(String path, JsonObject body) {
            this.path = path;
            this.body = body;
        }
    }

    private static final List<Call> calls = new ArrayList<>();
    private static final Map<String, Boolean> members = new HashMap<>();       // username -> confirmed
    private static final Map<String, String> codes = new HashMap<>();          // username -> code sent by mail
    private static final Map<String, String> accessTokens = new HashMap<>();   // token -> username
    private static final Map<String, String> refreshTokens = new HashMap<>();  // token -> username
    private static final Map<String, JsonObject> locations = new HashMap<>();  // username/type -> location
    private static int nextCode = 123456;
    private static int registrations;

    public static void install(LocalServer server) {
        server.handle("/security/", IotCloudService::serve);
        server.handle("/device/", IotCloudService::serve);
        server.handle("/member/location/", IotCloudService::serve);
        server.handle("/skill/", IotCloudService::serve);
    }

    public static synchronized List<Call> calls() {
        return new ArrayList<>(calls);
    }

    public static synchronized Call last(String path) {
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i).path.equals(path)) {
                return calls.get(i);
            }
        }
        return null;
    }

    /** A member who signed up and confirmed elsewhere. */
    public static synchronized void addMember(String username) {
        members.put(username, true);
    }

    /** The confirmation code last mailed to this member. */
    public static synchronized String code(String username) {
        return codes.get(username);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonElement parsed = text.isEmpty() ? new JsonObject() : new JsonParser().parse(text);
        Call call = new Call(exchange.getRequestURI().getPath(), parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject());
        exchange.getRequestHeaders().forEach((name, values) -> call.headers.put(name.toLowerCase(), values.get(0)));
        JsonObject answer;
        synchronized (IotCloudService.class) {
            calls.add(call);
            answer = answer(call);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject answer(Call call) {
        if (!call.headers.containsKey("clientid") || !call.headers.getOrDefault("content-type", "").startsWith("application/json")) {
            return error("1000", "clientId or JSON content type missing");
        }
        String user = string(call.body, "username");
        String token = call.headers.get("authorization");
        String member = token == null ? null : accessTokens.get(token);
        switch (call.path) {
            case "/security/lookupMember":
                JsonObject found = new JsonObject();
                found.addProperty("exist", members.containsKey(user));
                return ok(found);
            case "/security/signup":
                if (members.containsKey(user)) {
                    return error("1001", "member exists");
                }
                if (!encrypted(string(call.body, "password"))) {
                    return error("1002", "password not encrypted");
                }
                members.put(user, false);
                codes.put(user, String.valueOf(nextCode++));
                return ok(JsonNull.INSTANCE);
            case "/security/resendConfirmCode":
            case "/security/forgetPassword":
                if (!members.containsKey(user)) {
                    return error("1003", "no such member");
                }
                codes.put(user, String.valueOf(nextCode++));
                return ok(JsonNull.INSTANCE);
            case "/security/confirm":
                if (!members.containsKey(user) || !string(call.body, "code").equals(codes.get(user))) {
                    return error("1004", "wrong code");
                }
                members.put(user, true);
                codes.remove(user);
                return ok(JsonNull.INSTANCE);
            case "/security/confirmForgotPassword":
                if (!members.containsKey(user) || !string(call.body, "code").equals(codes.get(user))) {
                    return error("1004", "wrong code");
                }
                if (!encrypted(string(call.body, "newPassword"))) {
                    return error("1002", "password not encrypted");
                }
                codes.remove(user);
                return ok(JsonNull.INSTANCE);
            case "/security/login":
                if (!Boolean.TRUE.equals(members.get(user))) {
                    return error("1005", "member not confirmed");
                }
                if (!encrypted(string(call.body, "password"))) {
                    return error("1002", "password not encrypted");
                }
                String refresh = UUID.randomUUID().toString();
                refreshTokens.put(refresh, user);
                return ok(tokens(user, refresh));
            case "/security/refreshToken":
                if (!user.equals(refreshTokens.get(string(call.body, "refreshToken")))) {
                    return error("1006", "refresh token invalid");
                }
                return ok(tokens(user, null));
            default:
                break;
        }
        if (member == null) {
            return error("401", "token invalid");
        }
        switch (call.path) {
            case "/security/logout":
                accessTokens.values().removeIf(member::equals);
                refreshTokens.values().removeIf(member::equals);
                return ok(JsonNull.INSTANCE);
            case "/device/register":
                IotBroker.start();
                IotCertificates certificates = IotCertificates.get();
                JsonObject device = new JsonObject();
                device.addProperty("deviceUid", string(call.body, "deviceUid"));
                device.addProperty("clientRestEndpoint", IotCertificates.ENDPOINT);
                device.addProperty("certificateUid", certificates.certificateUid + "." + ++registrations);
                device.addProperty("certificatePem", certificates.certificatePem);
                device.addProperty("privateKey", certificates.privateKeyPem);
                return ok(device);
            case "/member/location/live/save":
                locations.put(member + "/live", call.body);
                return ok(JsonNull.INSTANCE);
            case "/member/location/save":
                locations.put(member + "/" + string(call.body, "locationType"), call.body);
                return ok(JsonNull.INSTANCE);
            case "/member/location/get":
                JsonObject location = locations.get(member + "/" + string(call.body, "locationType"));
                return location == null ? error("1007", "no location") : ok(location);
            case "/skill/auth/retrieve":
                if (string(call.body, "skillCode").isEmpty() || string(call.body, "skillToken").isEmpty()) {
                    return error("1008", "skill code or token missing");
                }
                JsonObject skill = new JsonObject();
                skill.addProperty("skillCode", string(call.body, "skillCode"));
                skill.addProperty("status", "ENABLED");
                return ok(skill);
            default:
                return error("404", "no such call");
        }
    }

    private static JsonObject tokens(String user, String refresh) {
        String access = UUID.randomUUID().toString();
        accessTokens.put(access, user);
        JsonObject result = new JsonObject();
        result.addProperty("accessToken", access);
        if (refresh != null) {
            result.addProperty("refreshToken", refresh);
        }
        result.addProperty("expiresIn", 3600);
        return result;
    }

    /** RSA-encrypted with a 1024-bit key: Base64 of 128 bytes. */
    private static boolean encrypted(String password) {
        try {
            return Base64.getDecoder().decode(password).length == 128;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static String string(JsonObject body, String name) {
        JsonElement value = body.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject ok(JsonElement result) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", "0");
        answer.addProperty("message", "success");
        answer.add("result", result);
        return answer;
    }

    private static JsonObject error(String code, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("message", message);
        return answer;
    }
}
