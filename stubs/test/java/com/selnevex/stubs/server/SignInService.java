// Stand-in for the voice cloud's sign-in service: its token endpoint (code and refresh-token grants)
// and its two web pages (the splash page and the authorize page), which can't render under
// Robolectric; their part is played through the activities' own JS interface and WebView client.
package com.selnevex.stubs.server;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.selnevex.console.AppConsole;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.LPAlexaAccount;
import com.zentalia.lpvr.lpvrbean.AlexaProfile;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.Shadows.shadowOf;

public class SignInService implements HttpHandler {

    /** code → client id, refresh token → client id, access tokens in force. */
    private static final Map<String, String> codes = new ConcurrentHashMap<>();
    private static final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private static final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    /** Lifetime given to new access tokens. */
    public static volatile long expiresInSeconds = 3600;

    public static void install(LocalServer s) {
        s.handle("/auth/o2/token", new SignInService());
        AppConsole.command("signin.splash", "signin.splash setUp|skip  — the splash page's button", a ->
                System.out.println("splash: " + splash(a.length == 0 || !"skip".equals(a[0]))));
        AppConsole.command("signin.authorize", "signin.authorize allow|deny  — the authorize page's answer", a ->
                System.out.println("authorize: " + authorize(a.length == 0 || !"deny".equals(a[0]))));
        AppConsole.command("avs.profile", "avs.profile  — hand LPAVSManager the profile a validated speaker gives (the licence check's success path)", a -> {
            LPAVSManager.getInstance(RuntimeEnvironment.getApplication())
                    .setAlexaProfile(new AlexaProfile("btsmart", "client-1", "product-1", "secret-1", "amzn-1"));
            System.out.println("profile set");
        });
        AppConsole.command("signin.revoke", "signin.revoke  — the cloud revokes every token", a -> {
            revokeAll();
            System.out.println("all tokens revoked");
        });
    }

    /**
     * Tokens are never aged in this stub: expires_in is only reported, and an access token stays
     * valid until revokeAll, whereas an OAuth 2.0 server stops accepting an access token once its
     * lifetime has passed.
     */
    public static boolean isValidAccessToken(String token) {
        return token != null && accessTokens.contains(token);
    }

    /** A new authorization code for that client, as the authorize page gives after the user allows. */
    public static String issueCode(String clientId) {
        String code = "ANcode" + UUID.randomUUID().toString().replace("-", "");
        codes.put(code, clientId);
        return code;
    }

    /** The user withdraws the device's access: every token stops working. */
    public static void revokeAll() {
        accessTokens.clear();
        refreshTokens.clear();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> form = parseForm(readAll(ex.getRequestBody()));
        String clientId = form.get("client_id");
        String grant = form.get("grant_type");
        String refresh = null;
        // The code grant checks only client_id and the code; redirect_uri and any client secret
        // are ignored, whereas OAuth 2.0 requires the redirect_uri to match the one given to the
        // authorize page when one was given there.
        if ("authorization_code".equals(grant) && clientId != null && clientId.equals(codes.remove(String.valueOf(form.get("code"))))) {
            refresh = "Atzr|" + UUID.randomUUID();
            refreshTokens.put(refresh, clientId);
        } else if ("refresh_token".equals(grant) && clientId != null && clientId.equals(refreshTokens.get(String.valueOf(form.get("refresh_token"))))) {
            refresh = form.get("refresh_token");
        }
        // Every failure answers invalid_grant, including an unknown grant type or a missing
        // parameter; under OAuth 2.0 those two cases answer unsupported_grant_type and
        // invalid_request.
        if (refresh == null) {
            send(ex, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"The request has an invalid grant parameter\"}");
            return;
        }
        String access = "Atza|" + UUID.randomUUID();
        accessTokens.add(access);
        send(ex, 200, "{\"access_token\":\"" + access + "\",\"refresh_token\":\"" + refresh
                + "\",\"token_type\":\"bearer\",\"expires_in\":" + expiresInSeconds + "}");
    }

    /**
     * The splash page the app opened (the next started activity): its JS calls setUpAlexa or skipAlexa.
     * Returns the page's URL, or null if the app opened none.
     */
    public static String splash(boolean setUp) {
        ActivityController<Activity> page = openNextPage();
        if (page == null) {
            return null;
        }
        WebView webView = findWebView(page.get().getWindow().getDecorView());
        Object js = shadowOf(webView).getJavascriptInterface("AlexaSplashScreen");
        try {
            js.getClass().getMethod(setUp ? "setUpAlexa" : "skipAlexa", String.class).invoke(js, "");
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        closeIfFinishing(page);
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * The authorize page the app opened: it redirects to the app's redirect URL with a new code
     * (allow) or with access_denied (deny). Returns the redirect URL, or null if no page was open.
     */
    public static String authorize(boolean allow) {
        ActivityController<Activity> page = openNextPage();
        if (page == null) {
            return null;
        }
        WebView webView = findWebView(page.get().getWindow().getDecorView());
        String clientId = Uri.parse(shadowOf(webView).getLastLoadedUrl()).getQueryParameter("client_id");
        String redirect;
        if (allow) {
            redirect = LPAlexaAccount.DEFAULT_URL + "?code=" + issueCode(clientId) + "&scope=alexa%3Aall";
        } else {
            redirect = LPAlexaAccount.DEFAULT_URL + "?error_description=Access+not+permitted.&error=access_denied";
        }
        if (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect)) {
            webView.loadUrl(redirect);
        }
        closeIfFinishing(page);
        return redirect;
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<Activity> openNextPage() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return (ActivityController<Activity>) Robolectric.buildActivity(cls, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private static void closeIfFinishing(ActivityController<Activity> page) {
        if (page.get().isFinishing()) {
            page.pause().stop().destroy();
        }
    }

    private static WebView findWebView(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((ViewGroup) v).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    static String readAll(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
