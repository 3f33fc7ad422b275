/*
 * Shows a web page from link in a full-screen WebView with a toolbar whose back arrow pops the
 * screen. It also bridges the page and the app in both directions. onCreateView configures and
 * loads the WebView. The page-lifecycle callbacks in CustomBrowserClient toggle the loading
 * indicator, inject a script that forwards page "message" events to JsInterface, and publish inset
 * CSS variables. While active, a layout listener pushes the keyboard height into the page.
 * CustomChromeClient sends pop-up windows to a Custom Tab and turns JavaScript dialogs into native
 * dialogs.
 */
package com.f2p.face2place.controllers.webviews;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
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

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;

import com.f2p.face2place.R;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.UniversalFragment;
import com.varunjohn1990.iosdialogs4android.IOSDialog;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.Objects;

public class WebViewChatFragment extends UniversalFragment {

    /**
     * Set to null in onDestroy; the layout listener checks for null because it can still fire
     * after that.
     */
    WebView webView;
    private View view;
    private Toolbar toolbar;
    AVLoadingIndicatorView avi;

    // Reports the soft keyboard height (in dp) to the page, or false when it is hidden
    ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            View hostView = navigation_controller.getWindow().getDecorView();
            Rect r = new Rect();
            hostView.getWindowVisibleDisplayFrame(r);
            // Keyboard height is the screen height minus the bottom of the visible frame, then
            // converted by the density. For example, 2400 - 1500 = 900 px, and at density 3 the
            // page receives keyboard_exist(300).
            int keyboardHeight = hostView.getContext().getResources().getDisplayMetrics().heightPixels - r.bottom;
            String script;
            if (keyboardHeight != 0) {
                script = "keyboard_exist("+(keyboardHeight / Components.getDensity(navigation_controller))+");";
            } else {
                script = "keyboard_exist(false);";
            }
            // The script calls a global keyboard_exist on the page, so the page must define it for
            // this to do anything.
            if(webView != null) webView.evaluateJavascript(script, null);
        }
    };

    /**
     * Read only once, by loadUrl in onCreateView, so it has to be assigned before the view is
     * created.
     */
    public String link = "";

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.activity_webview_chat, null);

        avi = view.findViewById(R.id.avi);

        webView = view.findViewById(R.id.webView);
        webView.setWebViewClient(new CustomBrowserClient());
        // With multiple windows supported, window.open and target=_blank links reach
        // CustomChromeClient.onCreateWindow instead of replacing the current page.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webView.setWebChromeClient(new CustomChromeClient());

        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // The name "listener" is the object that the script injected in onPageFinished calls.
        webView.addJavascriptInterface(new WebViewChatFragment.JsInterface(), "listener");

        // A transparent background lets the layout behind show until the page paints.
        webView.setBackgroundColor(0x00000000);

        webView.loadUrl(link);

        // onPageStarted also shows the indicator; onPageFinished is the only place it is hidden.
        loader(true);

        toolbar = view.findViewById(R.id.toolbar);
        // The toolbar becomes the activity's action bar, with an up arrow and no title.
        navigation_controller.setSupportActionBar(toolbar);
        Objects.requireNonNull(navigation_controller.getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        Objects.requireNonNull(navigation_controller.getSupportActionBar()).setDisplayShowTitleEnabled(false);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigation_controller.onBackPressed();
            }
        });

        // Top padding equal to the top inset keeps the toolbar contents below the status bar.
        toolbar.setPadding(0, Components.getTopInset(navigation_controller), 0, 0);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The whole cleanup is wrapped so that any exception during teardown is swallowed.
        try {
            if(navigation_controller != null) {
                // Removing the keyboard listener here covers the case where active(false) was
                // never called before destruction.
                navigation_controller.getWindow().getDecorView().getViewTreeObserver()
                        .removeOnGlobalLayoutListener(onGlobalLayoutListener);
            }
            if(webView != null) {
                // Loading about:blank unloads the current page before destroy. Nulling the field
                // makes the layout listener's guard skip any later calls.
                webView.loadUrl("about:blank");
                webView.destroy();
                webView = null;
            }
        } catch (Exception ignored) {

        }
    }

    @Override
    public void active(Boolean active) {
        // The true branch starts keyboard reporting and hides the bottom bar. The false branch
        // undoes both and restores the ADJUST_NOTHING input mode.
        if (active) {
            if(navigation_controller != null) {
                navigation_controller.getWindow().getDecorView().getViewTreeObserver()
                        .addOnGlobalLayoutListener(onGlobalLayoutListener);
                // ADJUST_RESIZE makes the window shrink when the keyboard opens, so the web
                // content stays above it.
                navigation_controller.getWindow().setSoftInputMode(WindowManager.LayoutParams.
                        SOFT_INPUT_ADJUST_RESIZE);
            }
            DelegateControllers.tabController.setHiddenBottomBar(true);
        } else {
            if(navigation_controller != null) {
                navigation_controller.getWindow().getDecorView().getViewTreeObserver()
                        .removeOnGlobalLayoutListener(onGlobalLayoutListener);
            }
            DelegateControllers.tabController.setHiddenBottomBar(false);
            if(navigation_controller != null) {
                navigation_controller.getWindow().setSoftInputMode(WindowManager.LayoutParams.
                        SOFT_INPUT_ADJUST_NOTHING);
            }
        }
    }

    private class JsInterface {
        @JavascriptInterface
        public void receiveMessage(String r) {
            // Only the exact string "window_close" has an effect; every other message is ignored.
            // This runs on the JavaScript bridge thread, so the back is run on the main thread.
            if (r.equals("window_close")) navigation_controller.runOnUiThread(navigation_controller::onBackPressed);
        }
    }

    public class CustomChromeClient extends WebChromeClient {

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // The href of the focused node is requested into a fresh Message, under the "url" key.
            // resultMsg is never sent, so no child WebView is created; the link opens only in a
            // Custom Tab. If no href is found, url is null, Uri.parse throws, and the catch leaves
            // nothing opened.
            Message result = view.getHandler().obtainMessage();
            view.requestFocusNodeHref(result);
            String url = result.getData().getString("url");
            try {
                CustomTabsIntent customTabsIntent;
                customTabsIntent = new CustomTabsIntent.Builder()
                        .build();
                customTabsIntent.launchUrl(view.getContext(), Uri.parse(url));
            } catch (Exception ignored) {

            }
            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // The dialog cannot be cancelled, so the page's pending alert is always resolved
            // through the button. Returning true tells the WebView that the app shows the dialog
            // itself.
            new IOSDialog.Builder(view.getContext())
                    .message(message)
                    .cancelable(false)
                    .positiveButtonText("ОК")
                    .positiveClickListener(new IOSDialog.Listener() {
                        @Override
                        public void onClick(@NonNull IOSDialog dialog) {
                            dialog.dismiss();
                            result.confirm();
                        }
                    })
                    .build()
                    .show();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            // The positive-side button resolves the confirm as false (cancel) and the
            // negative-side button as true (confirm). The button texts are assigned to match that
            // swap.
            new IOSDialog.Builder(view.getContext())
                    .message(message)
                    .cancelable(false)
                    .negativeButtonText("Подтвердить")
                    .positiveButtonText("Отмена")
                    .positiveClickListener(new IOSDialog.Listener() {
                        @Override
                        public void onClick(@NonNull IOSDialog dialog) {
                            dialog.dismiss();
                            result.cancel();
                        }
                    })
                    .negativeClickListener(new IOSDialog.Listener() {
                        @Override
                        public void onClick(@NonNull IOSDialog dialog) {
                            dialog.dismiss();
                            result.confirm();
                        }
                    })
                    .build()
                    .show();
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
                                  final JsPromptResult result) {
            new IOSDialog.Builder(view.getContext())
                    .message(message)
                    .cancelable(false)
                    .withInput(true)
                    .negativeButtonText("Отмена")
                    .positiveButtonText("Готово")
                    .positiveClickListener(new IOSDialog.Listener() {
                        @Override
                        public void onClick(@NonNull IOSDialog dialog) {
                            dialog.dismiss();
                            String inputValue = dialog.getInputValue();
                            // An empty input resolves as cancel, so the page's prompt returns null
                            // rather than an empty string. defaultValue is not passed into the
                            // dialog.
                            if (!inputValue.isEmpty()) result.confirm(inputValue);
                            else result.cancel();
                        }
                    })
                    .negativeClickListener(new IOSDialog.Listener() {
                        @Override
                        public void onClick(@NonNull IOSDialog dialog) {
                            dialog.dismiss();
                            result.cancel();
                        }
                    })
                    .build()
                    .show();
            return true;
        }

    }

    public class CustomBrowserClient extends WebViewClient {

        /**
         * Latch so that only the first matching error closes the screen; later errors on this
         * client are ignored.
         */
        Boolean isNeedClose = false;
        /**
         * URL of the page currently loading, recorded in onPageStarted; errors for sub-resources
         * with other URLs don't close the screen.
         */
        String saved_url = "";

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Every navigation is consumed. URLs that pass Components.isValidURL are reloaded in
            // this WebView, and the rest are dropped.
            if (Components.isValidURL(request.getUrl().toString())) view.loadUrl(request.getUrl().toString());
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loader(true);
            saved_url = url;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loader(false);
            // Forward page "message" events to the native listener
            view.loadUrl("javascript:(function() {" +
                    "window.parent.addEventListener ('message', function(e)" +
                    " { listener.receiveMessage(event.data);});" +
                    "})()");

            // Expose the safe-area insets (in dp) to the page as CSS variables
            if(navigation_controller != null) {
                // Bottom inset in pixels divided by density gives dp, clamped at 0. For example,
                // 126 / 3 = 42, written as 42.0px because bInset is a float.
                float bInset =
                        Components.getBottomInset(navigation_controller) / Components.
                                getDensity(navigation_controller);
                if(bInset < 0) bInset = 0;
                String script = "document.documentElement.style.setProperty('--safe-area-inset-top', '" +
                        ((Components.getTopInset(navigation_controller)/ Components.
                                getDensity(navigation_controller)))+"px');" +
                        "document.documentElement.style.setProperty('--safe-area-inset-bottom', '"
                        +bInset+"px');";
                // Left and right insets are added only on API 29+, where Insets exists, and only
                // when Components.getScreenInsets returns a value.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Insets sInsets = Components.getScreenInsets(navigation_controller);
                    if (sInsets != null) {
                        script += "document.documentElement.style.setProperty('--safe-area-inset-right', '"
                                        + ((sInsets.right/ Components.
                                        getDensity(navigation_controller)))+"px');" +
                                "document.documentElement.style.setProperty('--safe-area-inset-left', '"
                                +((sInsets.left/ Components.
                                getDensity(navigation_controller)))+"px');";
                    }
                }

                // Sets a marker CSS variable to 'true' on the document root.
                script += "document.documentElement.style.setProperty('--web-view-f2p', 'true');";
                view.evaluateJavascript(script, null);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Closes only when the failing request is the main page, or when no page has started
            // yet (saved_url is still empty). The latch then blocks repeats.
            if (!isNeedClose && (request.getUrl().toString().equals(saved_url) || saved_url.isEmpty())) {
                isNeedClose = true;
                navigation_controller.onBackPressed();
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // Same rule for HTTP error statuses, sharing the same latch.
            if (!isNeedClose && (request.getUrl().toString().equals(saved_url) || saved_url.isEmpty())) {
                isNeedClose = true;
                navigation_controller.onBackPressed();
            }
        }
    }

    /**
     * Shows or hides the indicator. avi exists only after onCreateView, so calling this before
     * that fails.
     */
    public void loader(Boolean enable) {
        if (enable) {
            avi.setVisibility(View.VISIBLE);
            avi.smoothToShow();
        }
        else {
            avi.hide();
            avi.setVisibility(View.GONE);
        }
    }

}
