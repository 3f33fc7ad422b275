/*
 * Shows the page at `link` in a bottom-sheet dialog that is held expanded at 90% of the screen
 * height. setupDialog builds the whole view, so the caller must set link and with_close_button
 * before the dialog is created. The custom chrome client turns JavaScript alert, confirm and
 * prompt into IOSDialog popups and sends new-window requests to a Custom Tab. The browser client
 * injects safe-area CSS variables and a message hook, so a page posting "window_close" reaches
 * JsInterface and dismisses the sheet. A layout listener on the dialog window reports the keyboard
 * height to the page; onDismiss removes that listener and destroys the WebView.
 */
package com.f2p.face2place.controllers.webviews;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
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
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.f2p.face2place.R;
import com.f2p.face2place.classes.App;
import com.f2p.face2place.classes.Components;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.varunjohn1990.iosdialogs4android.IOSDialog;
import com.wang.avi.AVLoadingIndicatorView;

/**
 * The sheet's WebView, spinner and layout listener all work through fields that setupDialog fills
 * in, so none of them can be used before the dialog is set up.
 */
public class WebViewBottomFragment extends BottomSheetDialogFragment {

    WebView webView;
    AVLoadingIndicatorView avi;
    private View view;
    private Button close;
    private BottomSheetBehavior<View> behavior;
    /**
     * Read only once, in setupDialog; changing it later does not reload the page.
     */
    public String link = "";
    /**
     * Decides once, in setupDialog, whether the close button is visible and clickable.
     */
    public Boolean with_close_button = false;
    /**
     * Kept so that onDismiss and the layout listener can reach the dialog window's decor view.
     */
    Dialog dialog;

    /**
     * Takes no arguments; the caller assigns link and with_close_button on the returned instance
     * before showing it.
     */
    public static WebViewBottomFragment newInstance() {
        return new WebViewBottomFragment();
    }

    @Override
    public void setupDialog(final Dialog dialog, int style) {
        view = LayoutInflater.from(getActivity()).inflate(
                R.layout.fragment_webview_bottom, null
        );
        dialog.setContentView(view);

        this.dialog = dialog;

        webView = view.findViewById(R.id.webView);
        avi = view.findViewById(R.id.avi);
        close = view.findViewById(R.id.close);
        close.setOnClickListener(v -> dismiss());

        if (with_close_button) {
            close.setVisibility(View.VISIBLE);
            close.setClickable(true);
        } else {
            close.setVisibility(View.GONE);
            close.setClickable(false);
        }

        behavior = BottomSheetBehavior.from((View) view.getParent());

        // e.g. a 2400 px tall display gives a peek height of 2160 px.
        int h = (int) (requireActivity().getResources().getDisplayMetrics().heightPixels * 0.9);

        // Keep the sheet always fully expanded
        behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Any state change, such as a drag toward collapsed or hidden, is forced back to
                // expanded.
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            }
        });
        behavior.setPeekHeight(h);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        ((View) view.getParent()).setBackgroundColor(ContextCompat.getColor(requireContext(), android.R.color.transparent));

        webView.setWebViewClient(new CustomBrowserClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Multiple-window support is what makes window-open requests reach onCreateWindow in
        // CustomChromeClient.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // Cached resources are used only while valid; expired ones are revalidated over the network.
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebChromeClient(new CustomChromeClient());
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        // Exposes receiveMessage to page scripts as the global object "listener"; the script
        // injected in onPageFinished calls it.
        webView.addJavascriptInterface(new JsInterface(), "listener");
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.loadUrl(link);

        // The spinner is visible from the start, before onPageStarted fires.
        loader(true);

        // Registered on the dialog's decor view so that keyboard changes trigger onGlobalLayout;
        // onDismiss removes it.
        dialog.getWindow().getDecorView().getViewTreeObserver()
                .addOnGlobalLayoutListener(onGlobalLayoutListener);

        view.findViewById(R.id.close).setOnClickListener(v -> dismiss());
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

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        try {
            if (this.dialog != null) {
                this.dialog.getWindow().getDecorView().getViewTreeObserver()
                        .removeOnGlobalLayoutListener(onGlobalLayoutListener);
            }

            if (webView != null) {
                webView.loadUrl("about:blank");
                webView.destroy();
                webView = null;
            }
        } catch (Exception ignore) {
        }
    }

    public class CustomChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            IOSDialog dialog = new IOSDialog.Builder(view.getContext())
                    .message(message)
                    .cancelable(false)
                    .positiveButtonText("ОК")
                    .positiveClickListener(new IOSDialog.Listener() {
                        @Override
                        public void onClick(IOSDialog dialog) {
                            dialog.dismiss();
                            result.confirm();
                        }
                    })
                    .build();
            dialog.show();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            IOSDialog dialog = new IOSDialog.Builder(view.getContext())
                    .message(message)
                    .cancelable(false)
                    .negativeButtonText("Подтвердить")
                    .positiveButtonText("Отмена")
                    .positiveClickListener(new IOSDialog.Listener() {
                        @Override
                        public void onClick(IOSDialog dialog) {
                            dialog.dismiss();
                            result.cancel();
                        }
                    })
                    .negativeClickListener(new IOSDialog.Listener() {
                        @Override
                        public void onClick(IOSDialog dialog) {
                            dialog.dismiss();
                            result.confirm();
                        }
                    })
                    .build();
            dialog.show();
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
            IOSDialog dialog = new IOSDialog.Builder(view.getContext())
                    .message(message)
                    .cancelable(false)
                    .withInput(true)
                    .negativeButtonText("Отмена")
                    .positiveButtonText("Готово")
                    .positiveClickListener(new IOSDialog.Listener() {
                        @Override
                        public void onClick(IOSDialog dialog) {
                            dialog.dismiss();

                            String value = dialog.getInputValue();

                            if (!value.isEmpty()) {
                                result.confirm(value);
                            } else {
                                result.cancel();
                            }
                        }
                    })
                    .negativeClickListener(new IOSDialog.Listener() {
                        @Override
                        public void onClick(IOSDialog dialog) {
                            dialog.dismiss();
                            result.cancel();
                        }
                    })
                    .build();
            dialog.show();
            return true;
        }

        // Links that ask for a new window open in a Custom Tab instead
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            Message href = view.getHandler().obtainMessage();
            view.requestFocusNodeHref(href);
            String url = href.getData().getString("url");

            try {
                CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                CustomTabsIntent customTabsIntent = builder.build();
                customTabsIntent.launchUrl(view.getContext(), Uri.parse(url));
            } catch (Exception e) {
                /* Ignore */
            }

            return true;
        }
    }

    private class JsInterface {
        @JavascriptInterface
        public void receiveMessage(String message) {
            if (message.equals("window_close")) {
                dismiss();
            }
        }
    }

    public class CustomBrowserClient extends WebViewClient {
        String saved_url = "";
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
            // Each finished page hides the spinner, then gets the message hook and the inset
            // variables.
            loader(false);

            // Forward window messages from the page to the native listener
            view.loadUrl("javascript:(function() {window.parent.addEventListener ('message', function(e) { listener.receiveMessage(event.data);});})()");

            // e.g. a 96 px bottom inset at density 3.0 gives 32.0; negative results are clamped to
            // 0 on the next line.
            float b = Components.getBottomInset(requireActivity()) / Components.getDensity((AppCompatActivity) requireActivity());
            b = b < 0.0f ? 0.0f : b;

            // The top inset is always sent as 0px here; only bottom, right and left come from the
            // device.
            String js = "document.documentElement.style.setProperty('--safe-area-inset-top', '0px');" +
                    "document.documentElement.style.setProperty('--safe-area-inset-bottom', '" + b + "px');";

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Side insets come from App.getActivity() and are converted with the density of
                // the fragment's own activity, on Android Q or later only.
                Insets in = Components.getScreenInsets(App.getActivity());
                if (in != null) {
                    js += "document.documentElement.style.setProperty('--safe-area-inset-right', '" + in.right / Components.getDensity((AppCompatActivity) requireActivity()) + "px');" +
                            "document.documentElement.style.setProperty('--safe-area-inset-left', '" + in.left / Components.getDensity((AppCompatActivity) requireActivity()) + "px');";
                }
            }
            js += "document.documentElement.style.setProperty('--web-view-f2p', 'true');";

            view.evaluateJavascript(js, null);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // A failure of the current page, or one before any page started, dismisses the sheet
            // once; later errors are ignored.
            if (!isNeedClose) {
                if (request.getUrl().toString().equals(saved_url) || saved_url.isEmpty()) {
                    isNeedClose = true;
                    dismiss();
                }
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // HTTP error statuses dismiss the sheet under the same rule as network errors.
            if (!isNeedClose) {
                if (request.getUrl().toString().equals(saved_url) || saved_url.isEmpty()) {
                    isNeedClose = true;
                    dismiss();
                }
            }
        }
    }

    // Tells the page the on-screen keyboard height (in dp), or false when hidden
    ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Measures the keyboard as the part of the display below the window's visible frame:
            // e.g. heightPixels 2400 and rect.bottom 1500 give 900 px, and at density 3.0 the page
            // receives keyboard_exist(300.0).
            View decorView = dialog.getWindow().getDecorView();
            Rect rect = new Rect();
            decorView.getWindowVisibleDisplayFrame(rect);

            DisplayMetrics metrics = decorView.getContext().getResources().getDisplayMetrics();
            int displayHeight = metrics.heightPixels;
            int keyboardHeight = displayHeight - rect.bottom;

            String js;

            // Any nonzero difference counts as a keyboard, whatever its cause; zero sends
            // keyboard_exist(false).
            if (keyboardHeight != 0) {
                js = "keyboard_exist(" + keyboardHeight / Components.getDensity((AppCompatActivity) requireActivity()) + ");";
            } else {
                js = "keyboard_exist(false);";
            }

            // After onDismiss the WebView is null, so a late layout pass does nothing.
            if (webView != null) {
                webView.evaluateJavascript(js, null);
            }
        }
    };
}
