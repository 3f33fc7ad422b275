/*
 * Shows the site's /privacy page in a full-screen WebView with a loading indicator over it. The
 * inner client hides the indicator when a page finishes loading, then passes the screen safe-area
 * insets to the page as CSS variables. If the main page fails to load, the client closes the
 * screen through onBackPressed. onBackPressed also clears and destroys the WebView, so the
 * client's callbacks and the back path share that one field.
 */
package com.f2p.face2place.controllers.webviews;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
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

/**
 * Full-screen activity whose only job is to host the privacy page; the toolbar is padded by the
 * top inset because the window lays out under the status bar.
 */
public class ActivityWebViewRules extends UniversalActivity {

    /**
     * Set to null once onBackPressed destroys it, so any later use must check for null.
     */
    WebView webView;
    AVLoadingIndicatorView avi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_top);

        // On Android P and later the content may extend into the short-edge display cutout; older
        // versions skip this attribute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        // The content draws behind the status bar, which is why the toolbar gets top padding at
        // the end of onCreate.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        avi = findViewById(R.id.avi);
        avi.setIndicatorColor(Color.BLACK);

        webView = findViewById(R.id.webView);
        // Despite its name, CustomChromeClient is a WebViewClient; the plain WebChromeClient set
        // below only supplies default browser-chrome behavior.
        webView.setWebViewClient(new CustomChromeClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setBackgroundColor(Color.WHITE);
        // The page address is always the configured website base with "/privacy" appended.
        webView.loadUrl(Connection.getInstance().getWebSite() + "/privacy");

        // Shows the indicator at once, before the first onPageStarted callback also turns it on.
        loader(true);
        findViewById(R.id.toolbar).setPadding(0, Components.getTopInset(this), 0, 0);
    }

    /**
     * Closing from the view takes the same path as the back key, so the WebView is torn down too.
     */
    public void close(View view) {
        onBackPressed();
    }

    /**
     * Pass true to show the spinner with an animation, false to hide it and remove it from layout.
     */
    public void loader(Boolean is) {
        if (is) {
            avi.setVisibility(View.VISIBLE);
            avi.smoothToShow();
        } else {
            avi.hide();
            avi.setVisibility(View.GONE);
        }
    }

    /**
     * The super call runs first, then the WebView is blanked and destroyed; the null check makes a
     * second call harmless, for example an error callback arriving after the user pressed back.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (webView != null) {
            webView.loadUrl("about:blank");
            webView.destroy();
            webView = null;
        }
    }

    public class CustomChromeClient extends WebViewClient {
        /**
         * URL of the most recent main page that started loading; it stays empty until the first
         * onPageStarted, and in that state any error closes the screen.
         */
        String saved_url = "";
        /**
         * Set on the first close so that later error callbacks do not call onBackPressed again.
         */
        Boolean isNeedClose = false;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (Components.isValidURL(request.getUrl().toString())) {
                view.loadUrl(request.getUrl().toString());
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loader(true);
            saved_url = url;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loader(false);
            // Pass the screen safe-area insets (in dp) to the page as CSS variables
            float b = Components.getBottomInset(ActivityWebViewRules.this) / Components.getDensity(ActivityWebViewRules.this);
            // Negative values are clamped to 0 so the page never gets a negative inset.
            b = b < 0.0f ? 0.0f : b;

            // Unlike the bottom value, the top inset is not clamped.
            String js = "document.documentElement.style.setProperty('--safe-area-inset-top', '" + Components.getTopInset(ActivityWebViewRules.this) / Components.getDensity(ActivityWebViewRules.this) + "px');" +
                    "document.documentElement.style.setProperty('--safe-area-inset-bottom', '" + b + "px');";

            // Left and right insets are added only on Android Q or later, and only when
            // getScreenInsets returns an object.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Insets in = Components.getScreenInsets(ActivityWebViewRules.this);
                if (in != null) {
                    js += "document.documentElement.style.setProperty('--safe-area-inset-right', '" + in.right / Components.getDensity(ActivityWebViewRules.this) + "px');" +
                            "document.documentElement.style.setProperty('--safe-area-inset-left', '" + in.left / Components.getDensity(ActivityWebViewRules.this) + "px');";
                }
            }
            // This flag lets the page's CSS detect that it is running inside the app.
            js += "document.documentElement.style.setProperty('--web-view-f2p', 'true');";

            // The script's result is not needed, so no callback is passed.
            view.evaluateJavascript(js, null);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Errors on sub-resources are ignored; the screen closes only when the failing request
            // is the current page, or when no page has started yet.
            if (!isNeedClose) {
                if (request.getUrl().toString().equals(saved_url) || saved_url.isEmpty()) {
                    isNeedClose = true;
                    onBackPressed();
                }
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // HTTP error responses follow the same rule as network errors: only the current page,
            // or an error before any page started, closes the screen.
            if (!isNeedClose) {
                if (request.getUrl().toString().equals(saved_url) || saved_url.isEmpty()) {
                    isNeedClose = true;
                    onBackPressed();
                }
            }
        }
    }
}
