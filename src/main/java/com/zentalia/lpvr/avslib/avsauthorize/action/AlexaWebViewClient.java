/*
 * Prepares a WebView for the Alexa sign-in page and watches its navigation for the OAuth result.
 * configureWebView applies the settings, then installs LpvrWebViewClient and LpvrWebChromeClient.
 * LpvrWebViewClient checks each URL the page tries to open and reports either the authorization
 * code or a cancel to the listener. LpvrWebChromeClient mirrors load progress on the given bar. A
 * null WebView is reported as a failure, and then nothing is installed.
 */
package com.zentalia.lpvr.avslib.avsauthorize.action;

import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.zentalia.lpvr.lpvrlistener.AmazonAlexaRequestListener;

/**
 * Configuration of webview to auth alexa
 * <p>
 * 网页加载显示(WebChromeClient#onProgressChanged())
 * <p>
 */

public class AlexaWebViewClient {

    /**
     * The listener may be null, and every call on it is guarded. The clients must be installed
     * before the authorization URL loads, or its first redirect goes unseen.
     */
    public static void configureWebView(WebView view, ProgressBar progressBar, AmazonAlexaRequestListener listener) {
        if (view == null) {
            if (listener != null)
                listener.onFailure(new Exception("WebView is null"));
            return;
        }

        WebSettings wSettings = view.getSettings();
        wSettings.setJavaScriptEnabled(true); // for web interperetation
        wSettings.setUseWideViewPort(true);
        wSettings.setLoadWithOverviewMode(true); // for zooming out
        wSettings.setSupportZoom(true);
        wSettings.setBuiltInZoomControls(true);
        wSettings.setDisplayZoomControls(false); // no +/- buttons
        wSettings.setDomStorageEnabled(true);

        view.requestFocus();

        // The listener goes to the view client, which is where success and cancel are detected.
        view.setWebViewClient(new LpvrWebViewClient(listener));
        view.setWebChromeClient(new LpvrWebChromeClient(progressBar));
    }

    /**
     * 监听 webView 的状态
     */
    private static final class LpvrWebViewClient extends WebViewClient {
        AmazonAlexaRequestListener listener;
        String codeParam = "code";
        String scopeParam = "scope";
        boolean finished = false;

        LpvrWebViewClient(AmazonAlexaRequestListener listener) {
            super();
            this.listener = listener;
        }

        /**
         * This override and the next two only log the URL or the error, then keep the default
         * behaviour.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.i("webview", "onPageStarted === "+url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.i("webview", "onPageFinished === "+url);
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.i("webview", "onReceivedError === "+errorCode+description+"   failingUrl === "+failingUrl);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i("webview", "shouldOverrideUrlLoading === "+url);
            // The first test is a plain substring match, so a URL like ...?code=X&scope=Y passes.
            // One with scope before code fails the "&scope=" test and loads normally.
            if (url.contains(codeParam + "=") && url.contains("&" + scopeParam + "=")) {
                Uri uri = Uri.parse(url);
                // The query is then parsed so that only a parameter named exactly code counts. A
                // URL that matched only through a name such as auth_code finds nothing here and
                // falls through to the default load.
                for (String name : uri.getQueryParameterNames()) {
                    if (name.equals(codeParam)) {
                        // oauth
                        String code = uri.getQueryParameter(codeParam);
                        if (listener != null)
                            listener.onSuccess(code);
                        // Returning true stops the WebView from loading the redirect, so the page
                        // that carries the code is never shown.
                        return true;
                    }
                }
            } else if (url.contains("error_description=Access+not+permitted.&error=access_denied")) {
                // Only this exact denied-access query text counts as a cancel; any other error URL
                // loads as usual.
                if (listener != null)
                    listener.onCancel();
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /**
     * Shows the bar while a page loads and hides it when loading reaches 100.
     */
    public static final class LpvrWebChromeClient extends WebChromeClient {
        private final ProgressBar progressBar;

        /**
         * progressBar is dereferenced on every progress update, so it must not be null.
         */
        LpvrWebChromeClient(@NonNull ProgressBar progressBar){
            super();
            this.progressBar = progressBar;
        }


        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Example: updates of 10 and 60 show the bar at those values, and 100 hides it. The
            // next load's first update below 100 makes it visible again.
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

    }




}
