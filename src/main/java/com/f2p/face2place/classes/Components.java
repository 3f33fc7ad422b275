/*
 * Holds helpers used across screens: an in-app toast and a balloon tooltip drawn over the current
 * screen, a modal alert, window inset and display metric lookups, URL and number checks, rounding,
 * device naming and keyboard hiding. All toast overloads funnel into the five-argument version.
 * That version posts its work to the UI thread and keeps the label it added in the one static
 * field, so the next toast can remove it first. The low-energy check reads the settings through
 * AppConfigManager and the battery through DeviceManager, and it decides the poll interval that
 * getCollectionTime returns.
 */
package com.f2p.face2place.classes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;

import com.f2p.face2place.managers.system.AppConfigManager;
import com.f2p.face2place.managers.system.DeviceManager;
import com.skydoves.balloon.ArrowOrientation;
import com.skydoves.balloon.Balloon;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Static UI and utility helpers shared by the screens.
 */
public class Components {

    /**
     * All entries are lowercase, because isImageFile lowercases the extension before looking it
     * up.
     */
    private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif");
    /**
     * Held weakly, so this static field does not keep a removed label, or the activity behind it,
     * reachable.
     */
    private static WeakReference<View> lastToast = new WeakReference<>(null);

    public static void toast(Activity activity, String text) {
        toast(activity, text, "normal");
    }

    public static void toast(Activity activity, String text, String type) {
        toast(activity, text, type, Gravity.BOTTOM, 3000L);
    }

    public static void toast(Activity activity, String text, String type, int gravity) {
        toast(activity, text, type, gravity, 3000L);
    }

    public static void toast(Activity activity, String text, String type, long duration) {
        toast(activity, text, type, Gravity.BOTTOM, duration);
    }

    /**
     * In-app toast: a rounded label over the activity's content, coloured by type ("error",
     * "warning", "exclamation"; anything else is "normal"). A tap hides it; duration -1 keeps it
     * until tapped. A new toast replaces the one on screen.
     */
    public static void toast(Activity activity, String text, String type, int gravity, long duration) {
        // A null activity or text, or a finishing activity, shows nothing and throws nothing.
        if (activity == null || text == null || activity.isFinishing()) return;
        // All view work runs on the UI thread, so the method can be called from any thread.
        activity.runOnUiThread(() -> {
            ViewGroup root = activity.findViewById(android.R.id.content);
            if (root == null) return;
            View old = lastToast.get();
            // The previous toast is removed at once, without its fade, and only if it is still
            // attached.
            if (old != null && old.getParent() instanceof ViewGroup) ((ViewGroup) old.getParent()).removeView(old);

            int background = Color.parseColor("#E6202020"), foreground = Color.WHITE;
            // A null type falls through to the normal colours, and so does any unknown string.
            switch (type == null ? "normal" : type) {
                case "error": background = Color.parseColor("#E6C62828"); break;
                case "warning": background = Color.parseColor("#E6F9A825"); foreground = Color.parseColor("#202020"); break;
                case "exclamation": background = Color.parseColor("#E61565C0"); break;
            }
            // Sizes below are dp values times the density; at density 2.75, 16 dp becomes 44 px.
            float density = getDensity(activity);
            TextView label = new TextView(activity);
            label.setText(text);
            label.setTextColor(foreground);
            label.setTextSize(14);
            label.setGravity(Gravity.CENTER);
            label.setPadding((int) (16 * density), (int) (10 * density), (int) (16 * density), (int) (10 * density));
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(background);
            shape.setCornerRadius(12 * density);
            label.setBackground(shape);
            label.setElevation(16 * density);

            // Only an explicit TOP vertical gravity places the toast at the top; every other
            // gravity, including CENTER, places it at the bottom.
            boolean top = (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, (top ? Gravity.TOP : Gravity.BOTTOM) | Gravity.CENTER_HORIZONTAL);
            int side = (int) (16 * density);
            // A top toast clears the status bar by 16 dp. A bottom toast sits 72 dp above the
            // navigation bar inset.
            params.setMargins(side, top ? getTopInset(activity) + side : 0, side, top ? 0 : getBottomInset(activity) + (int) (72 * density));
            // Fades out over 200 ms, then detaches. A tap and the timer can both run this, and a
            // second run finds no parent and removes nothing.
            Runnable hide = () -> label.animate().alpha(0f).setDuration(200).withEndAction(() -> {
                if (label.getParent() instanceof ViewGroup) ((ViewGroup) label.getParent()).removeView(label);
            }).start();
            label.setOnClickListener(v -> hide.run());
            // Starts fully transparent so the fade-in that follows is visible.
            label.setAlpha(0f);
            root.addView(label, params);
            lastToast = new WeakReference<>(label);
            label.animate().alpha(1f).setDuration(200).start();
            // A duration of zero or less never hides the toast on its own.
            if (duration > 0) label.postDelayed(hide, duration);
        });
    }

    /**
     * Modal dialog with the message and a single OK button. An empty title shows none.
     */
    public static void alert(Activity activity, String title, String message) {
        // Does nothing for a null or finishing activity, so no dialog is built on a dying window.
        if (activity == null || activity.isFinishing()) return;
        activity.runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("ОК", (dialog, which) -> dialog.dismiss());
            // A null title shows no title as well.
            if (title != null && !title.isEmpty()) builder.setTitle(title);
            builder.show();
        });
    }

    /**
     * Balloon with the text next to the anchor; the arrow side decides where it opens, e.g. an arrow
     * at the bottom puts the balloon above the anchor. It hides on a tap or after 4 s.
     */
    public static void tooltip(String text, View anchor, ArrowOrientation orientation) {
        if (text == null || anchor == null) return;
        // A missing orientation means a bottom arrow, which places the balloon above the anchor.
        if (orientation == null) orientation = ArrowOrientation.BOTTOM;
        Context context = anchor.getContext();
        Balloon.Builder builder = new Balloon.Builder(context)
                .setText(text)
                .setTextColor(Color.WHITE)
                .setTextSize(13f)
                .setBackgroundColor(Color.parseColor("#E6202020"))
                .setCornerRadius(8f)
                .setPadding(8)
                .setArrowSize(10)
                .setArrowPosition(0.5f)
                .setArrowOrientation(orientation)
                .setDismissWhenClicked(true)
                .setDismissWhenTouchOutside(true)
                .setAutoDismissDuration(4000L);
        // The balloon follows the lifecycle of the context only when the context is a
        // LifecycleOwner; a plain context skips this.
        if (context instanceof LifecycleOwner) builder.setLifecycleOwner((LifecycleOwner) context);
        Balloon balloon = builder.build();
        // Each case opens the balloon on the side opposite its arrow: a TOP arrow shows it below
        // the anchor, START to its right, END to its left.
        switch (orientation) {
            case TOP: balloon.showAlignBottom(anchor); break;
            case START: balloon.showAlignRight(anchor); break;
            case END: balloon.showAlignLeft(anchor); break;
            default: balloon.showAlignTop(anchor); break;
        }
    }

    /**
     * Null when the window is missing or the decor view is not attached yet; every inset getter
     * turns that into 0 or null.
     */
    private static WindowInsets getRootInsets(Activity activity) {
        if (activity == null || activity.getWindow() == null) return null;
        return activity.getWindow().getDecorView().getRootWindowInsets();
    }

    /**
     * Status bar (or cutout) height in px, 0 when the window has no insets yet.
     */
    public static int getTopInset(Activity activity) {
        WindowInsets insets = getRootInsets(activity);
        if (insets == null) return 0;
        // From API 30 on, this takes the larger of the status bar and the display cutout at the
        // top.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            return insets.getInsets(WindowInsets.Type.statusBars() | WindowInsets.Type.displayCutout()).top;
        // Older releases report only the system window inset here.
        return insets.getSystemWindowInsetTop();
    }

    /**
     * Navigation bar height in px, 0 when the window has no insets yet.
     */
    public static int getBottomInset(Activity activity) {
        WindowInsets insets = getRootInsets(activity);
        if (insets == null) return 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            return insets.getInsets(WindowInsets.Type.navigationBars()).bottom;
        return insets.getSystemWindowInsetBottom();
    }

    /**
     * System bar and cutout insets in px, or null when unavailable (no insets yet, or below API 29).
     */
    public static Insets getScreenInsets(Activity activity) {
        WindowInsets insets = getRootInsets(activity);
        // Below API 29 this returns null even when insets exist, because that is the earliest
        // level that offers them as Insets.
        if (insets == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            return insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        return insets.getSystemWindowInsets();
    }

    /** True when both URLs are given and share scheme, host and port. */
    public static boolean isSameOrigin(String current, String expected) {
        // Missing URLs never match, even when both are null.
        if (current == null || expected == null) {
            return false;
        }
        Uri a = Uri.parse(current);
        Uri b = Uri.parse(expected);
        // Uri.getPort is -1 when no port is written, so a URL without a port does not match the
        // same URL with its default port spelled out. A null host or scheme on the first URL makes
        // the result false.
        return a.getHost() != null && a.getHost().equalsIgnoreCase(b.getHost())
                && a.getScheme() != null && a.getScheme().equalsIgnoreCase(b.getScheme())
                && a.getPort() == b.getPort();
    }

    public static float getDensity(Activity activity) {
        return metrics(activity).density;
    }

    public static int getScreenWidth(Activity activity) {
        return metrics(activity).widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        return metrics(activity).heightPixels;
    }

    private static DisplayMetrics metrics(Activity activity) {
        // Without an activity, the metrics of the context returned by App.getContext() are used.
        return (activity != null ? activity : App.getContext()).getResources().getDisplayMetrics();
    }

    /**
     * The colour with its alpha replaced, alpha from 0 to 1.
     */
    public static int colorWithAlpha(int color, float alpha) {
        // Alpha is clamped to 0..1 and scaled to 0..255; for example, 0.5 gives round(127.5) =
        // 128.
        return Color.argb(Math.round(Math.max(0f, Math.min(1f, alpha)) * 255), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Delay in ms between the screens' refresh polls: 10 s, or 30 s in automatic low-energy mode.
     */
    public static long getCollectionTime() {
        return isNeedAutoLowEnergyMode() ? 30000L : 10000L;
    }

    /**
     * True when automatic low-energy mode is enabled in the settings and the battery is at 20% or
     * less and not charging.
     */
    public static boolean isNeedAutoLowEnergyMode() {
        // Boolean.TRUE.equals treats an unset setting as disabled.
        if (!Boolean.TRUE.equals(AppConfigManager.getInstance().get().getSettings().getOther().getAutoLowEnergyMode()))
            return false;
        int state = DeviceManager.getBatteryState();
        // Charging or full always disables the mode, whatever the percentage.
        if (state == BatteryManager.BATTERY_STATUS_CHARGING || state == BatteryManager.BATTERY_STATUS_FULL) return false;
        int percentage = DeviceManager.getBatteryPercentage();
        // A negative percentage never turns the mode on.
        return percentage >= 0 && percentage <= 20;
    }

    /**
     * An http(s) URL with a host and no spaces.
     */
    public static boolean isValidURL(String url) {
        // URLUtil.isNetworkUrl accepts only http and https. Only the plain space character is
        // rejected here, not other whitespace.
        if (url == null || url.contains(" ") || !URLUtil.isNetworkUrl(url)) return false;
        String host = Uri.parse(url).getHost();
        return host != null && !host.isEmpty();
    }

    public static boolean isImageURL(String url) {
        // The query and fragment are not part of getPath, so they do not affect the extension
        // check.
        return isValidURL(url) && isImageFile(Uri.parse(url).getPath());
    }

    public static boolean isImageFile(String path) {
        if (path == null || path.lastIndexOf('.') < 0) return false;
        // The text after the last dot decides; for example, a path ending in ".JPG" matches. A
        // path ending in a dot, or with a dot only in a folder name, does not.
        return IMAGE_EXTENSIONS.contains(path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
    }

    /**
     * A whole number that fits an int, e.g. "15" or "-3".
     */
    public static boolean isNumber(String text) {
        try {
            // A null, blank, decimal or out-of-range string throws and gives false. A leading plus
            // sign is accepted.
            Integer.parseInt(text);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static double round(double value, int places) {
        // NaN and infinities are returned unchanged, because BigDecimal cannot represent them.
        if (Double.isNaN(value) || Double.isInfinite(value)) return value;
        // BigDecimal.valueOf uses the double's shortest decimal text, so round(2.345, 2) gives
        // 2.35 rather than the lower result that binary rounding could give. Negative places round
        // to tens, hundreds and so on.
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Manufacturer and model, e.g. "Samsung SM-G991B"; the model alone when it already starts with
     * the manufacturer.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        // An empty manufacturer is a prefix of every model, so only the model is used. For
        // example, manufacturer "abc" with model "ABC 1" gives "ABC 1", and with model "Z2" gives
        // "abc Z2".
        String name = model.toLowerCase(Locale.ROOT).startsWith(manufacturer.toLowerCase(Locale.ROOT)) ? model : manufacturer + " " + model;
        name = name.trim();
        // Only the first letter is raised, so "abc Z2" becomes "Abc Z2".
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without a focused view, the decor view's window token still lets the keyboard be hidden.
        View view = activity.getCurrentFocus() != null ? activity.getCurrentFocus() : activity.getWindow().getDecorView();
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
