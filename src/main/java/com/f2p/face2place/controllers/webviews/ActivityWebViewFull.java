/*
 * Shows a web page full-screen in a WebView, taking its address from the "link" intent extra, and
 * lets the page talk back to the app. After each page finishes, injected script forwards window
 * messages to the "listener" bridge and writes the device's safe-area insets as CSS custom
 * properties. A bridge message "window_close" closes the screen, while a JSON message with a
 * non-empty name and place_id is handed to the check-in comment fragment before closing.
 * Navigation stays inside the view, new windows open in a Custom Tab, and JavaScript alert,
 * confirm and prompt become native dialogs. Every close goes through onBackPressed, which blanks
 * and destroys the WebView.
 */
package com.f2p.face2place.controllers.webviews;

import android.graphics.Bitmap;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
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
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.UniversalActivity;
import com.f2p.face2place.handlers.jsonformats.GetCheckinPlace;
import com.varunjohn1990.iosdialogs4android.IOSDialog;

import org.json.JSONObject;

public class ActivityWebViewFull extends UniversalActivity {
    WebView webView;
    /**
     * Filled from the intent's "link" extra in onCreate; stays empty when there are no extras or
     * no such key.
     */
    public String link = "";

 @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_full);

        // Short-edges cutout mode (API 28+) lets content draw into the display cutout area, which
        // is why the page later receives a top inset to pad around it.
        if (Build.VERSION.SDK_INT >= 28) {
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        // Layout-fullscreen flags put content behind the system bars, so the page itself must keep
        // clear of them using the --safe-area-inset-* variables set in onPageFinished.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        Bundle bundle = this.getIntent().getExtras();
        if(bundle != null) {
            link = bundle.getString("link", "");
        }

        webView = findViewById(R.id.webView);

        // The browser client is set before loadUrl so that the first load is already tracked for
        // error handling.
        webView.setWebViewClient(new CustomBrowserClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebChromeClient(new CustomChromeClient());
        // Exposes JsInterface to page script as window.listener; the name must match the call in
        // the script injected by onPageFinished.
        webView.addJavascriptInterface(new JsInterface(), "listener");
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Fully transparent background, so the window behind shows until the page paints its own.
        webView.setBackgroundColor(0x00000000);

        webView.loadUrl(link);
    }

    public class CustomBrowserClient extends WebViewClient {
        /**
         * Both error callbacks may fire for one failed load; this flag lets only the first
         * matching one call onBackPressed.
         */
        Boolean isNeedClose = false;
        /**
         * URL of the page whose load last started; errors are compared against it so failing
         * sub-resources such as images do not close the screen.
         */
        String saved_url = "";

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true in every case means the WebView never navigates on its own: URLs that
            // pass Components.isValidURL are reloaded into this view, and any other URL is dropped
            // while the current page stays.
            if(Components.isValidURL(request.getUrl().toString()))
            {
                view.loadUrl(request.getUrl().toString());
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Recorded before super so the error callbacks can tell a main-page failure from a
            // sub-resource failure.
            saved_url = url;

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished (WebView view, String url) {
            // Runs on every finished page, so each new page gets its own message listener; data
            // posted to the window reaches JsInterface.receiveMessage as a string.
            view.loadUrl("javascript:(function() {" +
                    "window.parent.addEventListener ('message', function(e) {" +
                    " listener.receiveMessage(event.data);" +
                    "});" +
                    "})()");

            // Bottom inset converted from device pixels to CSS pixels by dividing by density; for
            // example 126 px at density 3.0 gives 42.0, and a negative result is clamped to 0.
            float navbar_height = (float)Components.getBottomInset(ActivityWebViewFull.this)/(float)Components.getDensity(ActivityWebViewFull.this);
            if(navbar_height < 0) {
                navbar_height = 0;
            }

            // The top inset uses the same conversion without clamping; float concatenation yields
            // values such as "24.0px" for 72 px at density 3.0.
            String inner_css = "document.documentElement.style.setProperty('--safe-area-inset-top', '" + (float)Components.getTopInset(ActivityWebViewFull.this)/(float)Components.getDensity(ActivityWebViewFull.this) +"px');" +
                    "document.documentElement.style.setProperty('--safe-area-inset-bottom', '" + navbar_height +"px');";

            // Left and right insets are added only on API 29+ and only when
            // Components.getScreenInsets returns a value; otherwise the page sees just the top and
            // bottom variables.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Insets come from App.getActivity() while density is read from this activity.
                Insets insets = Components.getScreenInsets(App.getActivity());

                if(insets != null) {
                    inner_css += "document.documentElement.style.setProperty('--safe-area-inset-right', '" + (float) insets.right / (float) Components.getDensity(ActivityWebViewFull.this) + "px');" +
                            "document.documentElement.style.setProperty('--safe-area-inset-left', '" + (float) insets.left / (float) Components.getDensity(ActivityWebViewFull.this) + "px');";

                }
            }

            // Marks the document as shown inside the app's WebView so page styles can react to it.
            inner_css += "document.documentElement.style.setProperty('--web-view-f2p', 'true');";

            // All properties are applied in a single script run with no result callback.
            view.evaluateJavascript(inner_css, null);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Closes only for the first error on the main page URL, or any error before a page has
            // started (saved_url still empty); a 404 on the page itself closes the screen, a 404
            // on a stylesheet does not.
            if (!isNeedClose && (request.getUrl().toString().equals(saved_url) || saved_url.isEmpty())) {
                isNeedClose = true;
                onBackPressed();
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // Same rule as onReceivedError and shares isNeedClose, so a network and an HTTP error
            // together close the screen only once.
            if (!isNeedClose && (request.getUrl().toString().equals(saved_url) || saved_url.isEmpty())) {
                isNeedClose = true;
                onBackPressed();
            }
        }
    }

    @SuppressWarnings("deprecation")
    public class CustomChromeClient extends WebChromeClient {
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // requestFocusNodeHref fills this message's data with the focused link's "url", used
            // as the address the new window asked for.
            Message href = view.getHandler().obtainMessage();
            view.requestFocusNodeHref(href);
            String url = href.getData().getString("url");

            // Any exception from parsing or launching is swallowed, and true is returned either
            // way, so the WebView page itself stays unchanged.
            try {
                CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
                customTabsIntent.launchUrl(view.getContext(), Uri.parse(url));
            } catch (Exception e) {
            }
            return true;
        }

        /**
         * Returning true means the app shows the alert; the script waits until result.confirm
         * runs, and cancelable(false) ensures the only way out is that button.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            IOSDialog dialog_alert = new IOSDialog.Builder(view.getContext())
                    .message(message)
                    .cancelable(false)
                    .positiveButtonText("ОК")
                    .positiveClickListener(new IOSDialog.Listener() {
                        @Override
                        public void onClick(IOSDialog iosDialog) {
                            iosDialog.dismiss();
                            result.confirm();
                        }
                    }).build();
            dialog_alert.show();

            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            // The negative button confirms and the positive button cancels, each resolving result
            // exactly once; non-cancelable so the script always gets an answer.
            IOSDialog dialog = new IOSDialog.Builder(view.getContext())
                    .message(message)
                    .cancelable(false)
                    .negativeButtonText("Подтвердить")
                    .positiveButtonText("Отмена")
                    .positiveClickListener(new IOSDialog.Listener() {
                        @Override
                        public void onClick(IOSDialog iosDialog) {
                            iosDialog.dismiss();
                            result.cancel();
                        }
                    })
                    .negativeClickListener(new IOSDialog.Listener() {
                        @Override
                        public void onClick(IOSDialog iosDialog) {
                            iosDialog.dismiss();
                            result.confirm();
                        }
                    })
                    .build();
            dialog.show();
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
            // Shows an empty input; defaultValue from the script is not prefilled.
            IOSDialog dialog = new IOSDialog.Builder(view.getContext())
                    .message(message)
                    .cancelable(false)
                    .withInput(true)
                    .negativeButtonText("Отмена")
                    .positiveButtonText("Готово")
                    .positiveClickListener(new IOSDialog.Listener() {
                        @Override
                        public void onClick(IOSDialog iosDialog) {
                            iosDialog.dismiss();
                            String prompt = iosDialog.getInputValue();

                            // An empty entry is treated like the cancel button, so script never
                            // receives an empty string, only the text or null.
                            if(!prompt.isEmpty()) {
                                result.confirm(prompt);
                            } else {
                                result.cancel();
                            }
                        }
                    }).negativeClickListener(new IOSDialog.Listener() {
                        @Override
                        public void onClick(IOSDialog iosDialog) {
                            iosDialog.dismiss();
                            result.cancel();
                        }
                    })
                    .build();
            dialog.show();
            return true;
        }
    }

    /**
     * Bridge registered as "listener"; its methods are invoked on a WebView background thread, not
     * the UI thread.
     */
    private class JsInterface {
        @JavascriptInterface
        public void receiveMessage(String message) {
            // Each branch posts to the main looper because closing the activity and calling into a
            // fragment must happen on the UI thread.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            // The plain string "window_close" closes the screen; any other message is parsed as
            // JSON.
            if(message.equals("window_close"))
            {
                mainHandler.post(() -> {
                    onBackPressed();
                });
            } else {
                mainHandler.post(() -> {
                    try {
                        JSONObject json = new JSONObject(message);

                        // A place selection needs both keys, for example
                        // {"name":"Cafe","place_id":"42"}; messages lacking a key or not valid
                        // JSON are ignored and the screen stays open.
                        if(json.has("name")  && json.has("place_id")){
                            String name = json.getString("name");
                            String place_id = json.getString("place_id");

                            // Delivered only when both values are non-empty and
                            // DelegateControllers.checkinCommentFragment is set; otherwise nothing
                            // happens and the screen does not close.
                            if(!name.isEmpty() && !place_id.isEmpty() && DelegateControllers.checkinCommentFragment != null) {
                                DelegateControllers.checkinCommentFragment.didSelectePlace(new GetCheckinPlace.GetCheckinPlaceList(name, place_id));
                                onBackPressed();
                            }
                        }
                    } catch (Exception ignored) {}
                });
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the fade replaces the default closing transition.
        Animatoo.animateFade(this);

        if(webView != null) {
            // Unloads the page before destroy; nulling the field makes later calls, such as a
            // second error or bridge message, skip this block.
            webView.loadUrl("about:blank");
            webView.destroy();
            webView = null;
        }
    }
}
