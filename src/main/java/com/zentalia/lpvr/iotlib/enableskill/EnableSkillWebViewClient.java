/*
 * Sets up an Android WebView so that, when a page redirects to a skill callback URL with a code,
 * that code reaches an AmazonAlexaRequestListener. setUp applies the WebView settings and installs
 * two clients. LpvrWebViewClient checks each URL the page navigates to and passes the code on.
 * LpvrWebChromeClient copies load progress onto a ProgressBar. setUp must run before the page is
 * loaded so both clients see its first navigation.
 */
package com.zentalia.lpvr.iotlib.enableskill;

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

import java.util.Set;

public class EnableSkillWebViewClient {

    public static void setUp(WebView webView, ProgressBar progressBar, AmazonAlexaRequestListener alexaRequestListener) {
        // Without a WebView there is nothing to configure. The listener, if present, gets a
        // failure, and setUp returns before any setting is touched.
        if(webView == null){
            if(alexaRequestListener != null) {
                alexaRequestListener.onFailure(new Exception("WebView is null"));
            }
            return;
        }

        WebSettings settings = webView.getSettings();

        // this will enable the javascript settings
        settings.setJavaScriptEnabled(true);
        // Wide viewport with overview mode lays the page out at its own width and then fits it to
        // the screen. Pinch zoom stays on while the on-screen zoom buttons are hidden.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        // enable DOM storage API
        settings.setDomStorageEnabled(true);

        webView.requestFocus();

        // set the listener to the webClient, which will get all the WebViewClient callback methods
        webView.setWebViewClient(new LpvrWebViewClient(alexaRequestListener));

        // the chrome client shows the loading progress on the progress bar
        webView.setWebChromeClient(new LpvrWebChromeClient(progressBar));
    }



    /**
     * Created only by setUp, which may pass a null listener, so the listener is null-checked
     * before it is used.
     */
    private final static class LpvrWebViewClient extends WebViewClient {

        AmazonAlexaRequestListener listener;

        LpvrWebViewClient(AmazonAlexaRequestListener listener) {
            this.listener = listener;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.i("webview", "onPageStarted === " + url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.i("webview", "onPageFinished === " + url);
            super.onPageFinished(view, url);

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.i("webview", "onReceivedError === " + errorCode + description + "   failingUrl === " + failingUrl);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i("webview","shouldOverrideUrlLoading === " + url);
            // The substring test matches only when code is the first query parameter. For example,
            // ".../skill/callback/result?code=abc&state=x" leads to onSuccess("abc"), while
            // ".../result?state=x&code=abc" is ignored.
            if(url.contains("skill/callback/result?code=")){
                Uri uri = Uri.parse(url);
                Set<String> names = uri.getQueryParameterNames();
                // getQueryParameter returns the first value, so "?code=a&code=b" reports "a".
                for(String name : names){
                    if(name.equals("code")){
                        String code = uri.getQueryParameter("code");
                        if(listener != null){
                            listener.onSuccess(code);
                        }
                        break;
                    }
                }
            }
            // The URL is never consumed here. The default return lets the WebView go on loading
            // the callback page after the code has been reported.
            return super.shouldOverrideUrlLoading(view, url);
        }

    }


    public static final class LpvrWebChromeClient extends WebChromeClient {

        private final ProgressBar progressBar;

        LpvrWebChromeClient(@NonNull ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // At 100 the bar leaves the layout, and any lower value shows it again, which covers a
            // later page load. Only GONE is checked, so a bar made INVISIBLE elsewhere stays
            // hidden while its progress still updates.
            if (progress == 100) {
                progressBar.setVisibility(View.GONE);
            } else {
                /*加载进度不为100则显示加载条并且改变加载进度*/
                if (progressBar.getVisibility() == View.GONE)
                    progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);
            }
            super.onProgressChanged(view, progress);
        }
    }


}
