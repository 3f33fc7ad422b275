/*
 * Runs Telegram sign-in inside a full-screen WebView that opens the site's /telegram_auth page.
 * http and https links stay in the WebView, and any other scheme is handed to the Telegram app, or
 * to its store page when the app is absent. When a page finishes loading at the token URL, the
 * client closes the WebView and saves the token as an account. For the first account it continues
 * to ActivityLoading; otherwise it switches to the new account. A failure to load the main page
 * closes the screen through onBackPressed.
 */
package com.f2p.face2place.controllers.webviews;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.Connection;
import com.f2p.face2place.classes.UniversalActivity;
import com.f2p.face2place.controllers.ActivityLoading;
import com.f2p.face2place.managers.AuthorizationManager;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.f2p.face2place.managers.system.AppConfigManager;
import com.wang.avi.AVLoadingIndicatorView;

/**
 * Loads the site's /telegram_auth page. When a page finishes at <site>/telegram_auth?token=…, that
 * token is stored as an account.
 */
public class ActivityWebViewTelegram extends UniversalActivity {

    /**
     * Destroyed and set to null in onBackPressed, which also runs just before the token is saved.
     */
    WebView webView;
    AVLoadingIndicatorView avi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_top);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        // Unlike the privacy screen, no indicator color is set here, and the loader is first shown
        // by onPageStarted rather than by onCreate.
        avi = findViewById(R.id.avi);

        webView = findViewById(R.id.webView);
        webView.setWebViewClient(new CustomChromeClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A transparent background lets the layout behind the WebView show while the page loads.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.loadUrl(Connection.getInstance().getWebSite() + "/telegram_auth");

        findViewById(R.id.toolbar).setPadding(0, Components.getTopInset(this), 0, 0);
    }

    /**
     * Pressing the close control tears down the WebView through onBackPressed.
     */
    public void close(View view) {
        onBackPressed();
    }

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
     * Calls super first, then blanks and destroys the WebView once; the null check makes repeat
     * calls from the error or token paths harmless.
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
         * Empty until the first onPageStarted; while empty, any load error closes the screen.
         */
        String saved_url = "";
        /**
         * Set once an error has closed the screen, so that later errors do not call onBackPressed
         * again.
         */
        Boolean isNeedClose = false;

        // Opens the link in Telegram if installed, otherwise its store page
        void intentMessageTelegram(String m) {
            // The link is opened with ACTION_VIEW only when the Telegram package is installed; if
            // no activity resolves it, the exception is caught and nothing happens.
            if (isAppAvailable(ActivityWebViewTelegram.this, "org.telegram.messenger")) {
                Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(m));
                try {
                    startActivity(sendIntent);
                } catch (ActivityNotFoundException e) {
                    // No installed app handles this link.
                }
            } else {
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                sendIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=org.telegram.messenger"));
                startActivity(sendIntent);
            }
        }

        /**
         * getPackageInfo throws when the package is not installed; any exception is treated as
         * "not available".
         */
        public boolean isAppAvailable(Context context, String appName) {
            PackageManager pm = context.getPackageManager();
            try {
                pm.getPackageInfo(appName, 0);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();

            if (URLUtil.isNetworkUrl(url)) {
                return false;
            } else {
                intentMessageTelegram(url);
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Each main-page start shows the spinner and records its URL for the error handlers.
            loader(true);
            saved_url = url;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loader(false);

            // Prefix match on the token URL, e.g. "<site>/telegram_auth?token=abc" splits on
            // "token=" into ["<site>/telegram_auth?", "abc"], giving "abc"; anything after the
            // token, such as "&x=1", would stay in it.
            if (url.startsWith(Connection.getInstance().getWebSite() + "/telegram_auth?token=")) {
                String[] tmpToken = url.split("token=");

                // String.split drops trailing empty strings, so a URL ending in "token=" gives one
                // element and no account is saved.
                if (tmpToken.length > 1 && tmpToken[1] != null) {
                    // The WebView is closed and destroyed before the account is stored.
                    onBackPressed();
                    // With no saved accounts this is the first sign-in: save the token, clear the
                    // authorize flag, open ActivityLoading with a slide animation and finish.
                    // Otherwise the token is saved and made the current account.
                    if (AppConfigManager.getInstance().get().getAccounts().isEmpty()) {
                        AccountsManager.saveNewAccount(tmpToken[1]);
                        AuthorizationManager.isInAuthorize = false;
                        startActivity(new Intent(ActivityWebViewTelegram.this, ActivityLoading.class));
                        Animatoo.animateSlideLeft(ActivityWebViewTelegram.this);
                        finish();
                    } else {
                        AccountsManager.saveNewAccount(tmpToken[1]);
                        AccountsManager.changeAccount(tmpToken[1]);
                    }
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only a failure of the current main page, or one before any page started, closes the
            // screen, and only once.
            if (!isNeedClose) {
                if (request.getUrl().toString().equals(saved_url) || saved_url.isEmpty()) {
                    isNeedClose = true;
                    onBackPressed();
                }
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // HTTP error statuses use the same single-close rule as network errors.
            if (!isNeedClose) {
                if (request.getUrl().toString().equals(saved_url) || saved_url.isEmpty()) {
                    isNeedClose = true;
                    onBackPressed();
                }
            }
        }
    }
}
