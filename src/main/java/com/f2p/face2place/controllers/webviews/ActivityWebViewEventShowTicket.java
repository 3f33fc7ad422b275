/*
 * Shows the page from the "link" intent extra in a full-screen WebView, with a loading indicator
 * during each page load. CustomBrowserClient sends every navigation through Components.isValidURL
 * and hides the loader when a page finishes. It then injects CSS safe-area variables and a script
 * that forwards window messages to JsInterface. A "window_close" message, a failed main-document
 * load, the app-bar home button or back all reach onBackPressed, which finishes the activity and
 * then tears the WebView down. CustomChromeClient opens a page's new-window requests in a Custom
 * Tab instead of a second WebView.
 */
package com.f2p.face2place.controllers.webviews;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.CustomTabsIntent;

import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.App;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.UniversalActivity;
import com.wang.avi.AVLoadingIndicatorView;

public class ActivityWebViewEventShowTicket extends UniversalActivity {
    /**
     * URL loaded first, read from the "link" extra; the starting intent must carry extras,
     * otherwise getExtras() returns null and onCreate throws.
     */
    public String link = "";

    AVLoadingIndicatorView avi;

    /**
     * Set to null by onBackPressed after destroy, so the teardown runs at most once even when
     * several close paths fire.
     */
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_event_show_ticket);
        // Cutout mode and the layout flags let content draw behind the status bar and notch; the
        // page pads itself using the inset CSS variables set in onPageFinished.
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
        webView.setWebViewClient(new CustomBrowserClient());
        // Letting scripts open windows, together with multiple-window support below, makes
        // window.open and target links reach CustomChromeClient.onCreateWindow instead of
        // navigating this view.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebChromeClient(new CustomChromeClient());
        webView.getSettings().setSupportMultipleWindows(true);
        // interface to send a message to activity
        webView.addJavascriptInterface(new JsInterface(), "listener");
        webView.setBackgroundColor(Color.TRANSPARENT);
        // load url
        webView.loadUrl(link);
        // show loader
        loader(true);
    }

    // avi loader settings
    public void loader(Boolean isFront){
        // Showing sets visibility before the show animation; hiding runs the hide animation and
        // then removes the indicator from layout with GONE.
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
        // Goes through onBackPressed so the fade and the WebView teardown run here too.
        onBackPressed();
    }

    /**
     * Close activity if back button is pressed at app bar
     *
     * @param item navigation menu item
     * @return true if menu item selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) arrow also goes through onBackPressed, so the same teardown applies.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity first; afterwards the fade transition is set
        // and the WebView is blanked and destroyed so loading and scripts stop.
        super.onBackPressed();
        Animatoo.animateFade(this);
        if(webView!=null) {
            webView.loadUrl("about:blank");
            webView.destroy();
            webView = null;
        }
    }

    //Class for open url at external application
    public class CustomChromeClient extends WebChromeClient {
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog,
                                      boolean isUserGesture, Message resultMsg) {
            // A message from the view's own handler is passed to requestFocusNodeHref, which fills
            // its data with the focused link; the "url" entry is the address to open.
            Message href = view.getHandler().obtainMessage();
            view.requestFocusNodeHref(href);
            String url = href.getData().getString("url");
            try {
                // Any failure to launch, such as a null url or no app able to handle the tab, is
                // swallowed and the current page stays as it is.
                CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
                customTabsIntent.launchUrl(view.getContext(), Uri.parse(url));
            } catch (Exception ignored) {
            }
            // Returning true reports the window request as handled; resultMsg is not sent, so no
            // child WebView is attached.
            return true;
        }
    }

    // Class to control webview
    public class CustomBrowserClient extends WebViewClient {
        /**
         * Guards the error handlers so that only the first main-document failure calls
         * onBackPressed.
         */
        Boolean isNeedClose = false;
        /**
         * URL of the page most recently started; empty until the first onPageStarted.
         */
        String saved_url = "";

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true for every request means the WebView never navigates by itself: valid
            // URLs are loaded here through loadUrl, and anything isValidURL rejects is dropped
            // without notice.
            if (Components.isValidURL(request.getUrl().toString())) {
                view.loadUrl(request.getUrl().toString());
            }
            return true;
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loader(true);
            // Recorded so the error handlers can tell a failure of the page itself from a failure
            // of an image, script or other subresource.
            saved_url = url;
            super.onPageStarted(view, url, favicon);
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            loader(false);
            // Adds a message listener on the parent window that passes the message data to
            // JsInterface.receiveMessage through the "listener" bridge; it runs after each
            // finished page because a new document loses earlier listeners.
            view.loadUrl("javascript:(function() {" +
                    "window.parent.addEventListener (\'message\', function(e) { " +
                    "listener.receiveMessage(event.data);" +
                    "});" +
                    "})()");
            // Insets arrive in device pixels and are divided by density to give CSS pixels; for
            // example, a 126 px bottom inset at density 3.0 gives 42.0, written as "42.0px". A
            // negative bottom value is clamped to 0, but the top value is not.
            float paddingBottom = (float) Components.getBottomInset(ActivityWebViewEventShowTicket.this) /
                    Components.getDensity(ActivityWebViewEventShowTicket.this);
            if(paddingBottom<0)paddingBottom = 0;
            String code = "document.documentElement.style.setProperty(" +
                    "'--safe-area-inset-top', '" +
                    (float) Components.getTopInset(ActivityWebViewEventShowTicket.this) /
                            Components.getDensity(ActivityWebViewEventShowTicket.this) +
                    "px');" +
                    "document.documentElement.style.setProperty(" +
                    "'--safe-area-inset-bottom', '" +
                    paddingBottom + "px');";
            // Left and right insets are added only from Android 10 up and only when
            // getScreenInsets returns a value; this file takes them from App.getActivity() rather
            // than from this activity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Insets insets = Components.getScreenInsets(App.getActivity());
                if(insets!=null) {
                    code = code +
                            "document.documentElement.style.setProperty(" +
                            "'--safe-area-inset-right', '" +
                            (float) insets.right /
                                    Components.getDensity(ActivityWebViewEventShowTicket.this) +
                            "px'" +
                            ");" +
                            "document.documentElement.style.setProperty(" +
                            "'--safe-area-inset-left', '" +
                            (float) insets.left /
                                    Components.getDensity(ActivityWebViewEventShowTicket.this) +
                            "px');";
                }
            }
            // Marker the page can read to detect that it runs inside this app's WebView.
            code = code +
                    "document.documentElement.style.setProperty" +
                    "('--web-view-f2p', 'true');";
            // The callback is null because the script's result is not used.
            view.evaluateJavascript(code, null);
        }
        @SuppressLint("RequiresApi")
        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
            // This also fires for subresources; only an error on the URL that last started, or one
            // before any page started, closes the screen, and isNeedClose keeps a burst of errors
            // from calling onBackPressed twice.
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
            // Same rule for HTTP error statuses, so a 404 or 500 on the main page closes the
            // screen while a failing image does not.
            if (!isNeedClose) {
                if((req.getUrl().toString().equals(saved_url) ||
                        saved_url.isEmpty())){
                    isNeedClose = true;
                    onBackPressed();
                }
            }
        }
    }

    private class JsInterface {
        /**
         * Only the exact string "window_close" has an effect; any other message is ignored.
         */
        @JavascriptInterface
        public void receiveMessage(String message) {
            // closes the screen when the page asks for it
            if(message.equals("window_close")) {
                // JavaScript bridge calls arrive on a WebView background thread, so onBackPressed
                // is posted to the main looper, where activity and WebView calls must run.
                new Handler(Looper.getMainLooper()).post(
                        ActivityWebViewEventShowTicket.this::onBackPressed);
            }
        }
    }
}
