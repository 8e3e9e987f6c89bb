// Stand-in for the maker's API (SigV4-signed GETs, service execute-api, region us-east-1; unsigned requests get 403):
// /apiv1/bt/checkota answers from the releases the firmware host holds whether a newer firmware or DSP version than
// the speaker's exists, with the release's files; /apiv1/bt/paircheck is the licence check and always refuses.
package com.selnevex.stubs.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class MakerApi {

    public static void install(LocalServer s) {
        s.handle("/apiv1/bt/checkota", MakerApi::checkOta);
        s.handle("/apiv1/bt/paircheck", MakerApi::pairCheck);
    }

    private static boolean signed(HttpExchange ex) throws IOException {
        String authorization = ex.getRequestHeaders().getFirst("Authorization");
        // Only the form of the SigV4 Authorization header and the presence of X-Amz-Date are
        // checked here; the signature, key and request date are never recomputed or verified,
        // unlike API Gateway, which refuses a request whose signature does not match.
        if (authorization != null && authorization.startsWith("AWS4-HMAC-SHA256 Credential=")
                && authorization.contains("/us-east-1/execute-api/aws4_request") && authorization.contains("Signature=")
                && ex.getRequestHeaders().getFirst("X-Amz-Date") != null) {
            return true;
        }
        SignInService.send(ex, 403, "{\"message\":\"Missing Authentication Token\"}");
        return false;
    }

    private static void checkOta(HttpExchange ex) throws IOException {
        if (!signed(ex)) {
            return;
        }
        Map<String, String> query = query(ex);
        FirmwareHost.Release release = FirmwareHost.release(String.valueOf(query.get("project")));
        Map<String, Object> answer = new LinkedHashMap<>();
        if (release == null || query.get("mainversion") == null || query.get("subversion") == null) {
            answer.put("status", 1);
            answer.put("message", "unknown project or version");
            SignInService.send(ex, 200, new Gson().toJson(answer));
            return;
        }
        boolean newer = compareVersions(release.mainVersion, query.get("mainversion")) > 0
                || compareVersions(release.mainVersion, query.get("mainversion")) == 0
                && compareVersions(release.subVersion, query.get("subversion")) > 0
                || query.get("dspversion") != null && compareVersions(release.dspVersion, query.get("dspversion")) > 0;
        Map<String, String> note = new HashMap<>();
        note.put("zh-Hans", "固件 " + release.mainVersion + "." + release.subVersion);
        note.put("en", "Firmware " + release.mainVersion + "." + release.subVersion);
        answer.put("status", 0);
        answer.put("project", release.project);
        answer.put("remoteMainVersion", release.mainVersion);
        answer.put("remoteSubVersion", release.subVersion);
        answer.put("remoteDspVersion", release.dspVersion);
        answer.put("hasUpdate", newer);
        answer.put("releaseDate", "2026-12-01");
        answer.put("releaseNote", note);
        answer.put("firmwareUrl", release.urls());
        SignInService.send(ex, 200, new Gson().toJson(answer));
    }

    /** Dotted versions compared number by number ("3.10" is newer than "3.9"); a missing part counts as 0. */
    public static int compareVersions(String a, String b) {
        String[] x = a.toLowerCase().replace("v", "").split("\\.");
        String[] y = b.toLowerCase().replace("v", "").split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int u = i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0;
            int v = i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0;
            if (u != v) {
                return Integer.compare(u, v);
            }
        }
        return 0;
    }

    /** The licence check: no speaker is paired with this app's client, so every one is refused. */
    private static void pairCheck(HttpExchange ex) throws IOException {
        if (!signed(ex)) {
            return;
        }
        SignInService.send(ex, 200, "{\"status\":0,\"valid\":false,\"type\":\"release\"}");
    }

    private static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8.name()));
                }
            }
        }
        return query;
    }
}
