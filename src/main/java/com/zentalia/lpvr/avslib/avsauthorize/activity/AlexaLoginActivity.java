/*
 * Shows the authorize page from the authorize_url intent extra in a WebView and passes the result
 * the page client reports (code, cancel or failure) to the listener held by the account, then
 * closes. The reported flag links the result callbacks to onDestroy: finish() leads to onDestroy,
 * which sends a cancel only when nothing has been reported yet.
 */
package com.zentalia.lpvr.avslib.avsauthorize.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.zentalia.lpvr.R;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.avsauthorize.action.AlexaWebViewClient;
import com.zentalia.lpvr.lpvrlistener.AmazonAlexaRequestListener;

/**
 * 授权登录页: loads the authorize page and hands its result to the account's listener.
 */
public class AlexaLoginActivity extends AppCompatActivity {
    private LinearLayout container;
    private WebView webView;
    /**
     * Set before forwarding, so the onDestroy that follows finish() does not send a second result
     * as a cancel.
     */
    private boolean reported;
    private AmazonAlexaRequestListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alexa_login);
        // Read once here, so results go to the listener the account held when the page was
        // created.
        listener = LPAVSManager.getInstance(this).getAccount().getAmazonAlexaRequestListener();
        webView = findViewById(R.id.login_webView);
        container = findViewById(R.id.alexa_login_ll);
        AlexaWebViewClient.configureWebView(webView, findViewById(R.id.alexa_login_pb), new AmazonAlexaRequestListener() {
            @Override
            public void onSuccess(String code) {
                reported = true;
                listener.onSuccess(code);
                finish();
            }

            @Override
            public void onCancel() {
                reported = true;
                listener.onCancel();
                finish();
            }

            @Override
            public void onFailure(Exception e) {
                reported = true;
                listener.onFailure(e);
                finish();
            }
        });
        webView.loadUrl(getIntent().getStringExtra("authorize_url"));
    }

    @Override
    protected void onDestroy() {
        // leaving the page without a result (back key) is a cancel
        if (!reported) {
            listener.onCancel();
        }
        // Takes the WebView out of its layout before destroying it, so its resources are released
        // together with the activity.
        if (container != null && webView != null) {
            container.removeView(webView);
            webView.destroy();
        }
        super.onDestroy();
    }
}
