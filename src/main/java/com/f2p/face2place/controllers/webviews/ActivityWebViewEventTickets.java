/*
 * Shows the "link" page in a full-screen WebView under a toolbar, and closes itself when the page
 * reaches a success or receipt URL. CustomChromeClient is a WebViewClient that sends each
 * navigation through Components.isValidURL and toggles the loader around each page load. After
 * each page it injects CSS safe-area variables, then checks the URL: a success or receipt URL
 * closes the screen and a merchant URL reloads the original link. A failed main-document load also
 * closes the screen, and onBackPressed finishes the activity and destroys the WebView.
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

import com.f2p.face2place.R;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.UniversalActivity;
import com.wang.avi.AVLoadingIndicatorView;

public class ActivityWebViewEventTickets extends UniversalActivity {
    /**
     * Read from the "link" extra; the intent must carry extras or getExtras() returns null. It is
     * also reused to return to the start page from the merchant URL.
     */
    public String link = "";

    AVLoadingIndicatorView avi;

    /**
     * Set to null after destroy in onBackPressed, so repeated close calls skip the teardown.
     */
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_top);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        // These flags let the layout draw behind the status bar, which is why the toolbar is
        // padded at the end of onCreate.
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
        // Default chrome behaviour; no JavaScript bridge is registered on this view.
        webView.setWebChromeClient(new WebChromeClient());
        webView.setBackgroundColor(Color.TRANSPARENT);
        // load url
        webView.loadUrl(link);
        // show loader
        loader(true);
        // Pads the toolbar by the top inset in pixels so its contents sit below the status bar it
        // now overlaps.
        findViewById(R.id.toolbar).setPadding(0,Components.getTopInset(this),0,0);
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
        super.onBackPressed();
        // The activity is finished first, with no fade here; the WebView is then blanked,
        // destroyed and cleared so a later call does nothing.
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
         * Last started URL, empty until onPageStarted first runs; the error handlers compare
         * against it.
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
            saved_url = url;
            super.onPageStarted(view, url, favicon);
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            loader(false);
            // Pixels divided by density give CSS pixels; for example, a 72 px bottom inset at
            // density 2.0 becomes "36.0px". A negative bottom value is clamped to 0.
            float paddingBottom = (float) Components.getBottomInset(ActivityWebViewEventTickets.this) /
                    Components.getDensity(ActivityWebViewEventTickets.this);
            if(paddingBottom<0)paddingBottom = 0;
            String code = "document.documentElement.style.setProperty(" +
                    "'--safe-area-inset-top', '" +
                    (float) Components.getTopInset(ActivityWebViewEventTickets.this) /
                            Components.getDensity(ActivityWebViewEventTickets.this) +
                            "px');" +
                    "document.documentElement.style.setProperty(" +
                    "'--safe-area-inset-bottom', '" +
                    paddingBottom + "px');";
            // Side insets are added only from Android 10 up and only when getScreenInsets returns
            // non-null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Insets insets = Components.getScreenInsets(ActivityWebViewEventTickets.this);
                if(insets!=null) {
                        code = code +
                        "document.documentElement.style.setProperty(" +
                        "'--safe-area-inset-right', '" +
                        (float) insets.right  /
                        Components.getDensity(ActivityWebViewEventTickets.this) +
                        "px'" +
                        ");" +
                        "document.documentElement.style.setProperty(" +
                        "'--safe-area-inset-left', '" +
                        (float) insets.left  /
                        Components.getDensity(ActivityWebViewEventTickets.this) +
                        "px');";
                }
            }
            code = code +
                    "document.documentElement.style.setProperty" +
                    "('--web-view-f2p', 'true');";
            view.evaluateJavascript(code, null);
            // Checked after the CSS is injected: a finished URL containing "/success_pay" or
            // "pay/receipt/" closes the screen.
            if (url.contains("/success_pay") ||
                    url.contains("pay/receipt/")) {
                onBackPressed();
            }
            // When a page under the merchant address finishes loading, the original link is loaded
            // again, sending the view back to its start page.
            if(url.contains("https://anypay.io/merchant")){
                view.loadUrl(link);
            }
        }
        @SuppressLint("RequiresApi")
        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
            // Only an error on the page that last started, or before any page started, closes the
            // screen; subresource errors are ignored, and isNeedClose stops a second close.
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
            // HTTP error statuses follow the same main-document rule as network errors.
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
