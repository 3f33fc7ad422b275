/*
 * Shows the page at link in a full-screen WebView with a toolbar whose back arrow pops the screen.
 * onCreateView configures and loads the WebView. CustomBrowserClient toggles the loading indicator
 * and publishes inset CSS variables after each load. It also closes the screen once if the main
 * page fails. CustomChromeClient opens pop-up windows in a Custom Tab and turns JavaScript alert,
 * confirm and prompt into native dialogs. active only hides or restores the bottom bar.
 */
package com.f2p.face2place.controllers.webviews;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class WebViewPlaceMetadataFragment extends UniversalFragment {

    WebView webView;
    private View view;
    private Toolbar toolbar;
    AVLoadingIndicatorView avi;

    /**
     * Used once, in onCreateView, so it must be set before the view is created.
     */
    public String link = "";

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflates the activity_webview_chat layout with no parent; the toolbar, WebView and
        // indicator ids come from it.
        view = inflater.inflate(R.layout.activity_webview_chat, null);

        avi = view.findViewById(R.id.avi);

        webView = view.findViewById(R.id.webView);
        webView.setWebViewClient(new CustomBrowserClient());
        // Together with multiple-window support, this sends window.open calls to onCreateWindow.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webView.setWebChromeClient(new CustomChromeClient());

        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Hiding both scroll bars and disabling overscroll leaves all scroll feedback to the page.
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        // A transparent background lets the layout behind show until the page paints.
        webView.setBackgroundColor(0x00000000);

        webView.loadUrl(link);

        loader(true);

        toolbar = view.findViewById(R.id.toolbar);
        // The toolbar is installed as the activity's action bar with an up arrow and no title.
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
        if(webView != null) {
            // The page is unloaded and the WebView destroyed. Unlike the other teardown steps,
            // nothing here catches exceptions.
            webView.loadUrl("about:blank");
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public void active(Boolean active) {
        // Hides the bottom bar while this screen is active and shows it again when inactive.
        if (active) {
            DelegateControllers.tabController.setHiddenBottomBar(true);
        } else {
            DelegateControllers.tabController.setHiddenBottomBar(false);
        }
    }

    public class CustomChromeClient extends WebChromeClient {

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // The focused node's href arrives in the Message data under "url" and is opened in a
            // Custom Tab. resultMsg is never sent, so no child WebView is created. A missing href
            // makes Uri.parse throw, and the catch leaves nothing opened.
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
            // The dialog cannot be cancelled, so the alert is resolved only by its button;
            // returning true keeps the WebView from showing its own.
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
            // The positive-side button cancels the confirm and the negative-side button confirms
            // it, so the page gets false and true respectively.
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
         * Latch so that only the first qualifying error triggers a back press.
         */
        Boolean isNeedClose = false;
        /**
         * Main-page URL from onPageStarted, used to ignore errors from sub-resources.
         */
        String saved_url = "";

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Every navigation is consumed. URLs that pass Components.isValidURL reload in this
            // same WebView, and others are silently dropped.
            if (Components.isValidURL(request.getUrl().toString())) view.loadUrl(request.getUrl().toString());
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loader(true);
            saved_url = url;
            // Shows the indicator and records the URL before the default handling runs.
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loader(false);

            // Expose the safe-area insets (in dp) to the page as CSS variables
            if(navigation_controller != null) {
                // Pixels divided by density give dp, with negatives clamped to 0. For example, 90
                // px at density 3 becomes 30.0px.
                float bInset =
                        Components.getBottomInset(navigation_controller) / Components.
                                getDensity(navigation_controller);
                if(bInset < 0) bInset = 0;
                String script = "document.documentElement.style.setProperty('--safe-area-inset-top', '" +
                        ((Components.getTopInset(navigation_controller)/ Components.
                        getDensity(navigation_controller)))+"px');" +
                        "document.documentElement.style.setProperty('--safe-area-inset-bottom', '"
                        +bInset+"px');";
                // Left and right insets need API 29+ for Insets, and are added only when
                // Components.getScreenInsets returns a value.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Insets sInsets = Components.getScreenInsets(navigation_controller);
                    if (sInsets != null) {
                        script += "document.documentElement.style.setProperty('--safe-area-inset-right', '"
                                +((sInsets.right/ Components.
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
            // Closes only when the failing request is the main page, or before any page has
            // started, and only once.
            if (!isNeedClose && (request.getUrl().toString().equals(saved_url) || saved_url.isEmpty())) {
                isNeedClose = true;
                navigation_controller.onBackPressed();
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // HTTP error statuses follow the same rule and share the same latch.
            if (!isNeedClose && (request.getUrl().toString().equals(saved_url) || saved_url.isEmpty())) {
                isNeedClose = true;
                navigation_controller.onBackPressed();
            }
        }
    }

    /**
     * Toggles the indicator; avi is assigned in onCreateView, so calls must come after it.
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
