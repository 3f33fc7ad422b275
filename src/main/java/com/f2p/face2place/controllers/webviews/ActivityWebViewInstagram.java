/*
 * Runs an Instagram OAuth authorization in a WebView and closes itself once the browser reaches
 * the app's own redirect address carrying a code. onCreate builds the authorize URL with the
 * site's /insta_auth path, URL-encoded, as redirect_uri. The view client keeps navigation in
 * place, shows the loading indicator from each page start to finish, and closes the screen on the
 * first main-page error. Closing by back, close(View), error or success goes through
 * onBackPressed, which blanks and destroys the WebView.
 */
package com.f2p.face2place.controllers.webviews;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.f2p.face2place.R;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.UniversalActivity;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ActivityWebViewInstagram extends UniversalActivity {
    WebView webView;
    AVLoadingIndicatorView avi;

 @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_top);

        if (Build.VERSION.SDK_INT >= 28) {
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        avi = findViewById(R.id.avi);

        String redirect_url = null;
        try {
            // Encoded because the redirect address is itself a query parameter; the same site plus
            // /insta_auth is what onPageFinished later matches.
            redirect_url = URLEncoder.encode(Connection.getInstance().getWebSite() + "/insta_auth", "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // response_type=code makes Instagram redirect back to redirect_uri with ?code=...
        // appended, which is the signal this screen waits for.
        String link = String.format(
                "https://api.instagram.com/oauth/authorize?client_id=%s&redirect_uri=%s&scope=%s&response_type=code",
                "YOUR_INSTAGRAM_APP_ID",
                redirect_url,
                "user_profile,user_media");

        webView = findViewById(R.id.webView);

        webView.setWebViewClient(new CustomChromeClient());

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Opaque black background, unlike the transparent one used by the other web view screens.
        webView.setBackgroundColor(0xff000000);
        webView.setWebChromeClient(new WebChromeClient());

        webView.loadUrl(link);

        // Top padding equal to the status bar inset keeps the toolbar below the bar, since the
        // fullscreen layout flags draw content behind it.
        findViewById(R.id.toolbar).setPadding(0, Components.getTopInset(this), 0, 0);
    }

    /**
     * Toggles the indicator; the client calls it on every page start and finish, so it follows
     * each redirect in the flow.
     */
    public void loader(Boolean isShow) {
        if(isShow) {
            avi.setVisibility(View.VISIBLE);
            avi.smoothToShow();
        } else {
            avi.hide();
            avi.setVisibility(View.GONE);
        }
    }

    /**
     * View-taking entry point that closes through onBackPressed, so the WebView is cleaned up the
     * same way as every other exit.
     */
    public void close(View view) {
        onBackPressed();
    }

    public class CustomChromeClient extends WebViewClient {
        Boolean isNeedClose = false;
        String saved_url = "";

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Always returns true: valid URLs are reloaded into this view, others are dropped, so
            // redirects never leave the WebView.
            if(Components.isValidURL(request.getUrl().toString()))
            {
                view.loadUrl(request.getUrl().toString());
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loader(true);
            // Main-page URL kept so the error callbacks ignore failures of sub-resources.
            saved_url = url;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished (WebView view, String url) {
            loader(false);
            // Close once the redirect with the authorization code has been reached
            if(url.contains(Connection.getInstance().getWebSite() + "/insta_auth?code="))
            {
                // Splitting on "code=" puts the code at index 1, e.g. ".../insta_auth?code=AB12"
                // gives ["...insta_auth?", "AB12"]; only its presence matters here.
                String[] code = url.split("code=");

                if(code[1] != null) {
                    onBackPressed();
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // The first error on the main page, or any error before a page started, closes the
            // screen once.
            if (!isNeedClose && (request.getUrl().toString().equals(saved_url) || saved_url.isEmpty())) {
                isNeedClose = true;
                onBackPressed();
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (!isNeedClose && (request.getUrl().toString().equals(saved_url) || saved_url.isEmpty())) {
                isNeedClose = true;
                onBackPressed();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Blanks, destroys and nulls the WebView so repeated closes skip this cleanup.
        if(webView != null) {
            webView.loadUrl("about:blank");
            webView.destroy();
            webView = null;
        }
    }
}
