/*
 * Shows a splash page in a WebView and turns the page's script calls into the next step of Alexa
 * setup. onCreate loads the splash URL from the intent and exposes WebAppInterface to the page.
 * The page calls setUpAlexa to move on to AlexaLoginActivity with the authorize URL, or skipAlexa
 * to close. The authorized flag is shared by onCreate, the interface and onDestroy, and it decides
 * whether closing is reported to the listener as a cancel.
 */
package com.zentalia.lpvr.avslib.avsauthorize.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.zentalia.lpvr.R;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.lpvrlistener.AmazonAlexaRequestListener;

/**
 * 授权引导页
 */
public class AlexaSplashActivety extends AppCompatActivity {
    private boolean active = false;
    private LinearLayout container;
    private WebView webView;
    private String splashUrl;
    private String authorizeUrl;
    private boolean authorized;
    private AmazonAlexaRequestListener listener;
    private ProgressBar progressBar;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alexa_splash_activety);
        // Reset here, so this instance reports a cancel unless a later step sets the flag.
        authorized = false;
        // The listener comes from the manager's account and may be null, so each use is guarded.
        listener = LPAVSManager.getInstance(this).getAccount().getAmazonAlexaRequestListener();
        webView = findViewById(R.id.splash_webView);
        progressBar = findViewById(R.id.alexa_splash_pb);
        container = findViewById(R.id.alexa_splash_ll);
        splashUrl = getIntent().getStringExtra("alexa_splash_url");
        authorizeUrl = getIntent().getStringExtra("authorize_url");
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);// for web interperetation
        // Page script reaches skipAlexa and setUpAlexa through the object named AlexaSplashScreen.
        // These calls work only because JavaScript is enabled on the line above.
        webView.addJavascriptInterface(new WebAppInterface(this), "AlexaSplashScreen");
        // Same progress handling as LpvrWebChromeClient: the bar is hidden at 100, and below that
        // it is shown and updated.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    if (progressBar.getVisibility() == View.GONE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        // With an empty splash URL, the failure is reported (to a listener present) and the
        // activity closes without loading anything or reporting a cancel.
        if (TextUtils.isEmpty(splashUrl)) {
            // This flag is how onDestroy knows to stay silent.
            authorized = true;
            if (listener != null) {
                listener.onFailure(new Exception("Alexa Splash Url is Empty..."));
            }
            finish();
            return;
        }
        webView.loadUrl(splashUrl);
    }


    @Override
    protected void onDestroy() {
        // Any exit without setUpAlexa, including skipAlexa or the back key, is reported as a
        // cancel (except after an empty splash URL, already reported as a failure).
        if (!authorized && listener != null){
            listener.onCancel();
        }
        // The WebView is detached from its parent before destroy, so the layout no longer holds
        // it.
        if (container!=null&&webView!=null){
            container.removeView(webView);
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Only methods marked with JavascriptInterface can be called from the page script.
     */
    public class WebAppInterface {
        Activity activity;

        WebAppInterface(Activity activity) {
            this.activity = activity;
        }

        @JavascriptInterface()
        public void skipAlexa(String url) {
            // Finishing without setting authorized makes onDestroy report a cancel.
            AlexaSplashActivety.this.finish();
        }

        @JavascriptInterface()
        public void setUpAlexa(String url) {
            // Set first, so that neither path below is reported as a cancel by onDestroy.
            authorized = true;
            // An empty authorize URL ends setup with a failure instead of opening the login
            // screen.
            if (TextUtils.isEmpty(authorizeUrl)) {
                if (listener != null) {
                    listener.onFailure(new Exception("Alexa Authorize Url is Empty..."));
                }
                finish();
                return;
            }
            // The login screen receives the same authorize URL under the same extra key. This
            // activity then finishes, so back does not return to the splash.
            Intent loginIntent = new Intent(AlexaSplashActivety.this, AlexaLoginActivity.class);
            loginIntent.putExtra("authorize_url", authorizeUrl);
            startActivity(loginIntent);
            finish();
        }
    }
}
