/*
 * Shows the "link" page in a full-screen WebView, with over-scroll effects and scroll bars turned
 * off and a loading indicator during each load. CustomChromeClient sends every navigation through
 * Components.isValidURL and hides the loader when a page finishes. It then injects CSS safe-area
 * variables so the page can pad around the status bar, cutout and navigation bar. A failed
 * main-document load or the back button closes the screen, and onBackPressed finishes the activity
 * with a fade before destroying the WebView.
 */
package com.f2p.face2place.controllers.webviews;

import android.annotation.SuppressLint;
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.UniversalActivity;
import com.wang.avi.AVLoadingIndicatorView;

public class ActivityWebViewFacestat extends UniversalActivity {
    /**
     * Read from the "link" extra; the starting intent must carry extras or getExtras() returns
     * null.
     */
    public String link = "";

    AVLoadingIndicatorView avi;

    /**
     * Set to null after destroy, so a second onBackPressed skips the teardown.
     */
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_facestat);
        // The page is drawn edge to edge and keeps clear of the bars using the inset variables
        // injected in onPageFinished.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        link = getIntent().getExtras().getString("link");
        avi = findViewById(R.id.avi);
        // webview init
        webView = findViewById(R.id.webView);
        // client that controls page loading
        webView.setWebViewClient(new CustomChromeClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // scroll limits
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        // Scrolling still works; only the scroll indicators are hidden.
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // Default chrome behaviour; no JavaScript bridge or new-window handling is set up here.
        webView.setWebChromeClient(new WebChromeClient());
        webView.setBackgroundColor(Color.TRANSPARENT);
        // load url
        webView.loadUrl(link);
        // show loader
        loader(true);
    }

    // avi loader settings
    public void loader(Boolean isFront){
        // Shows with visibility first, then the animation; hides with the animation, then GONE.
        if(isFront){
            avi.setVisibility(View.VISIBLE);
            avi.smoothToShow();
        }else{
            avi.hide();
            avi.setVisibility(View.GONE);
        }
    }

    /**
     * Closes activity
     */
    public void close(View v){
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Finishes first, then applies the fade; the WebView is blanked, destroyed and cleared so
        // later calls skip this block.
        super.onBackPressed();
        Animatoo.animateFade(this);
        if(webView!=null) {
            webView.loadUrl("about:blank");
            webView.destroy();
            webView = null;
        }
    }

    // Class to control webview
    public class CustomChromeClient extends WebViewClient {
        /**
         * Makes only the first main-document error close the screen.
         */
        Boolean isNeedClose = false;
        /**
         * Last started URL, empty until the first onPageStarted.
         */
        String saved_url = "";

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true for every request keeps navigation here: valid URLs are loaded via
            // loadUrl and rejected ones are dropped.
            if(Components.isValidURL(request.getUrl().toString())) {
                view.loadUrl(request.getUrl().toString());
            }
            return true;
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loader(true);
            // Stored so the error handlers can tell the page's own failure from a subresource
            // failure.
            saved_url = url;
            super.onPageStarted(view, url, favicon);
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            loader(false);
            // Pixels divided by density give CSS pixels; for example, a 96 px bottom inset at
            // density 3.0 becomes "32.0px". A negative bottom value is clamped to 0.
            float paddingBottom = (float) Components.getBottomInset(ActivityWebViewFacestat.this) /
                    Components.getDensity(ActivityWebViewFacestat.this);
            if(paddingBottom<0)paddingBottom = 0;
            String code = "document.documentElement.style.setProperty(" +
                    "'--safe-area-inset-top', '" +
                    (float) Components.getTopInset(ActivityWebViewFacestat.this) /
                            Components.getDensity(ActivityWebViewFacestat.this) +
                            "px');" +
                    "document.documentElement.style.setProperty(" +
                    "'--safe-area-inset-bottom', '" +
                    paddingBottom + "px');";
            // Left and right insets are added only from Android 10 up and only when
            // getScreenInsets returns a value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Insets insets = Components.getScreenInsets(ActivityWebViewFacestat.this);
                if(insets!=null) {
                        code = code +
                        "document.documentElement.style.setProperty(" +
                        "'--safe-area-inset-right', '" +
                        (float) insets.right  /
                        Components.getDensity(ActivityWebViewFacestat.this) +
                        "px'" +
                        ");" +
                        "document.documentElement.style.setProperty(" +
                        "'--safe-area-inset-left', '" +
                        (float) insets.left  /
                        Components.getDensity(ActivityWebViewFacestat.this) +
                        "px');";
                }
            }
            // Marker that tells the page it runs inside this app's WebView.
            code = code +
                    "document.documentElement.style.setProperty" +
                    "('--web-view-f2p', 'true');";
            view.evaluateJavascript(code, null);
        }
        @SuppressLint("RequiresApi")
        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
            // Only an error on the URL that last started, or one before any page started, closes
            // the screen; isNeedClose prevents a second close.
            if (!isNeedClose) {
                if((req.getUrl().toString().equals(saved_url) ||
                        saved_url.isEmpty())){
                    isNeedClose = true;
                    onBackPressed();
                }
            }
        }
        @SuppressLint("RequiresApi")
        @Override
        public void onReceivedHttpError(WebView view,WebResourceRequest req,WebResourceResponse errorResponse) {
            // HTTP error statuses follow the same main-document rule.
            if (!isNeedClose) {
                if((req.getUrl().toString().equals(saved_url) ||
                        saved_url.isEmpty())){
                    isNeedClose = true;
                    onBackPressed();
                }
            }
        }
    }
}
