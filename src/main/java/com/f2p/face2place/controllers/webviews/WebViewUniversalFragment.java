/*
 * Hosts a full-screen WebView that loads the URL in link, shows a loading spinner while pages
 * load, and closes itself through navigation_controller when the page being loaded fails.
 * onCreateView configures the WebView with JavaScript, DOM storage and multi-window support,
 * installs CustomBrowserClient and CustomChromeClient, then starts the load. The browser client
 * toggles the spinner through loader and, after each page finishes, injects CSS variables holding
 * the system insets so the page can lay itself out around bars and cutouts. Requests to open a new
 * window go to a Custom Tab instead. link and withBackground are read only in onCreateView, so
 * they must be set before the view is created.
 */
package com.f2p.face2place.controllers.webviews;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.Toolbar;
import androidx.browser.customtabs.CustomTabsIntent;

import com.f2p.face2place.R;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.UniversalFragment;
import com.f2p.face2place.managers.system.BackgroundImageView;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.Objects;

public class WebViewUniversalFragment extends UniversalFragment {
    WebView webView;
    public String link = "";
    /**
     * Boxed Boolean that is unboxed in onCreateView, so it must not be null there.
     */
    public Boolean withBackground = false;

    AVLoadingIndicatorView avi;
    BackgroundImageView backgroundImageView;

    private View view;
    private Toolbar toolbar;

    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_webview_chat, null);

        backgroundImageView = view.findViewById(R.id.background);
        // The background is only ever made visible here; when false it keeps the visibility given
        // by the layout.
        if (withBackground) {
            backgroundImageView.setVisibility(View.VISIBLE);
        }

        avi = view.findViewById(R.id.avi);

        webView = view.findViewById(R.id.webView);
        webView.setWebViewClient(new CustomBrowserClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // With multiple windows enabled, window.open and target=_blank links reach
        // CustomChromeClient.onCreateWindow instead of navigating this view.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.setWebChromeClient(new CustomChromeClient());

        webView.setOverScrollMode(2);
        webView.setBackgroundColor(Color.TRANSPARENT);

        webView.loadUrl(link);
        // The spinner is shown right away; onPageStarted shows it again for each page and
        // onPageFinished hides it.
        loader(true);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // The toolbar becomes the host activity's action bar; requireNonNull below throws if the
        // activity has none.
        navigation_controller.setSupportActionBar(toolbar);
        Objects.requireNonNull(navigation_controller.getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        Objects.requireNonNull(navigation_controller.getSupportActionBar()).setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigation_controller.onBackPressed();
            }
        });
        // Top padding equals the top system inset so the toolbar sits below the status bar.
        toolbar.setPadding(0, Components.getTopInset(navigation_controller), 0, 0);

        return view;
    }

    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // The current page is replaced with a blank one before destroy, and webView is nulled
            // so a repeated call skips this block.
            webView.loadUrl("about:blank");
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Hides the tab controller's bottom bar while this fragment is in front and shows it again
     * otherwise.
     */
    public void active(Boolean isOnFront) {
        if (isOnFront) {
            DelegateControllers.tabController.setHiddenBottomBar(true);
        } else {
            DelegateControllers.tabController.setHiddenBottomBar(false);
        }
    }

    /**
     * Uses avi, which exists only after onCreateView; the client callbacks call this for each page
     * start and finish.
     */
    public void loader(Boolean isShow) {
        if (isShow) {
            avi.setVisibility(View.VISIBLE);
            avi.smoothToShow();
        } else {
            avi.hide();
            avi.setVisibility(View.GONE);
        }
    }

    public class CustomBrowserClient extends WebViewClient {
        /**
         * Latch so only the first qualifying error triggers a back navigation; it is never reset,
         * so later errors on this client do nothing.
         */
        Boolean isNeedClose = false;
        /**
         * URL of the page most recently started, used to tell errors of that page from errors of
         * its sub-resources.
         */
        String saved_url = "";

        /**
         * Every navigation is consumed by returning true and reloaded in this same view only when
         * Components.isValidURL accepts it; other URLs are dropped.
         */
        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (Components.isValidURL(request.getUrl().toString())) {
                view.loadUrl(request.getUrl().toString());
            }
            return true;
        }

        @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loader(true);
            saved_url = url;
            super.onPageStarted(view, url, favicon);
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
            // Only an error for the page being loaded closes the screen; a failing image whose URL
            // differs from saved_url is ignored. An empty saved_url means no page has started yet,
            // so any error counts.
            if (!isNeedClose && (request.getUrl().toString().equals(saved_url) || saved_url.isEmpty())) {
                isNeedClose = true;
                navigation_controller.onBackPressed();
            }
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // Same rule as onReceivedError, applied to HTTP error statuses.
            if (!isNeedClose && (request.getUrl().toString().equals(saved_url) || saved_url.isEmpty())) {
                isNeedClose = true;
                navigation_controller.onBackPressed();
            }
        }

        @Override public void onPageFinished(WebView view, String url) {
            loader(false);

            // Skipped entirely when navigation_controller is null, since every inset and density
            // lookup needs it.
            if (navigation_controller != null) {
                // Insets come in pixels and are divided by density to get CSS pixels, e.g. 63 px
                // at density 2.625 gives 24px; a negative result is clamped to 0.
                float bottomPad = Components.getBottomInset(navigation_controller)/Components.getDensity(navigation_controller);
                if (bottomPad < 0) {
                    bottomPad = 0;
                }

                String code = "";

                code += "document.documentElement.style.setProperty('--safe-area-inset-top', '" + (Components.getTopInset(navigation_controller)/Components.getDensity(navigation_controller)) + "px');";
                code += "document.documentElement.style.setProperty('--safe-area-inset-bottom', '" + bottomPad + "px');";
                // Left and right insets are sent only on Android Q and later and only when
                // getScreenInsets returns a value; otherwise the page gets no such variables.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Insets insets = Components.getScreenInsets(navigation_controller);
                    if (insets != null) {
                        code += "document.documentElement.style.setProperty('--safe-area-inset-right', '"+(insets.right/Components.getDensity(navigation_controller))+"px');";
                        code += "document.documentElement.style.setProperty('--safe-area-inset-left', '"+(insets.left/Components.getDensity(navigation_controller))+"px');";
                    }
                }

                // Marker variable that lets page CSS or scripts detect that they run inside this
                // WebView.
                code += "document.documentElement.style.setProperty('--web-view-f2p', 'true');";
                view.evaluateJavascript(code, null);
            }
        }
    }

    public class CustomChromeClient extends WebChromeClient {
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            // requestFocusNodeHref fills this message's data with the URL of the focused link
            // under the key "url", which is then opened in a Custom Tab; any launch failure is
            // swallowed.
            Message href = view.getHandler().obtainMessage();
            view.requestFocusNodeHref(href);
            String url = href.getData().getString("url");

            try {
                CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
                customTabsIntent.launchUrl(view.getContext(), Uri.parse(url));
            } catch (Exception ignored) {
            }

            return true;
        }
    }
}
