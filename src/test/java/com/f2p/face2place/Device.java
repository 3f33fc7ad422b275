package com.f2p.face2place;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.media.Image;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The device's part under Robolectric: starts the activities the app asks for, runs the main
 * looper in step with real time (timers, network callbacks), and reads or saves the screen.
 */
public final class Device {
    private static final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    private static Application watched;

    static {
        // only this machine: the app's connectivity probes name outside hosts, they go to a closed local port
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if ("127.0.0.1".equals(uri.getHost()) || "localhost".equals(uri.getHost()))
                    return Collections.singletonList(Proxy.NO_PROXY);
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    private Device() {
    }

    /** Starts the launcher activity as the home screen does. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // a device has an id; Robolectric's settings start without one
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "f2p0test0device");
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    /** Starts an activity for the intent, then whatever it starts, until the screen settles. */
    public static Activity start(Intent intent) {
        open(intent);
        settle(1500);
        return top();
    }

    @SuppressWarnings("unchecked")
    private static void open(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        if (watched != app) {
            watched = app;
            // an activity that leaves the screen loses window focus first, as on a device
            app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                public void onActivityPrePaused(Activity a) { a.onWindowFocusChanged(false); }
                public void onActivityCreated(Activity a, Bundle b) { }
                public void onActivityStarted(Activity a) { }
                public void onActivityResumed(Activity a) { }
                public void onActivityPaused(Activity a) { }
                public void onActivityStopped(Activity a) { }
                public void onActivitySaveInstanceState(Activity a, Bundle b) { }
                public void onActivityDestroyed(Activity a) { }
            });
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            started.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper for about the given real time, starting the activities asked for. */
    public static void settle(long millis) {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + millis;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (System.currentTimeMillis() < end) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(25));
            // one message at a time, and the activities asked for start between them, as on a device
            for (int n = 0; n < 1000; n++) {
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    open(next);
                    end = Math.max(end, System.currentTimeMillis() + 500);
                } else if (looper.isIdle()) {
                    break;
                } else {
                    looper.runOneTask();
                }
            }
            for (ActivityController<? extends Activity> c : new ArrayList<>(started)) {
                if (c.get().isFinishing() && !c.get().isDestroyed()) {
                    c.pause().stop().destroy();
                    started.remove(c);
                }
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Settles until the condition holds; false when the time runs out first. */
    public static boolean settleUntil(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            settle(200);
        }
        return true;
    }

    /** The newest activity that is not finishing. */
    public static Activity top() {
        for (int i = started.size() - 1; i >= 0; i--)
            if (!started.get(i).get().isFinishing())
                return started.get(i).get();
        return null;
    }

    /** The system builds the activity again from its saved state, as after turning the device. */
    public static Activity recreate(Activity activity) {
        for (ActivityController<? extends Activity> c : started)
            if (c.get() == activity) return c.recreate().get();
        throw new IllegalArgumentException(String.valueOf(activity));
    }

    /** Ends every activity this device started. */
    public static void reset() {
        for (ActivityController<? extends Activity> c : started)
            if (!c.get().isDestroyed())
                c.pause().stop().destroy();
        started.clear();
    }

    /** The texts that are shown on the activity's screen, top to bottom in view order. */
    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts shown under the view, in view order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    /** The shown text views under the root whose text is the text, in view order. */
    public static List<View> find(View root, String text) {
        List<View> out = new ArrayList<>();
        find(root, text, out);
        return out;
    }

    private static void find(View view, String text, List<View> out) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            out.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                find(((ViewGroup) view).getChildAt(i), text, out);
    }

    /** Taps the last shown view with the text (or the row holding it), then lets the app work. */
    public static void tap(Activity activity, String text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    public static void tap(View root, String text) {
        List<View> found = find(root, text);
        for (int i = found.size() - 1; i >= 0; i--)
            for (View v = found.get(i); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
                if (v.hasOnClickListeners()) {
                    v.performClick();
                    settle(1500);
                    return;
                }
        throw new AssertionError("nothing to tap: " + text + " in " + texts(root));
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** A camera frame (YUV, luma plane only) holding the text as a QR code, or blank; closing it sets closed[0]. */
    public static ImageProxy qrFrame(String text, boolean[] closed) throws Exception {
        int size = 400;
        BitMatrix qr = text == null ? null : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        ByteBuffer y = ByteBuffer.allocateDirect(size * size);
        for (int r = 0; r < size; r++) for (int c = 0; c < size; c++) y.put((byte) (qr != null && qr.get(c, r) ? 0 : 255));
        y.rewind();
        Image.Plane plane = new Image.Plane() {
            @Override public int getRowStride() { return size; }
            @Override public int getPixelStride() { return 1; }
            @Override public ByteBuffer getBuffer() { return y; }
        };
        Image image = new Image() {
            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return size; }
            @Override public int getHeight() { return size; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Image.Plane[] getPlanes() { return new Image.Plane[]{plane}; }
            @Override public void close() { }
        };
        Object info = java.lang.reflect.Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[]{ImageInfo.class},
                (o, m, a) -> m.getReturnType() == int.class ? (Object) 0 : m.getReturnType() == long.class ? (Object) 0L : null);
        return (ImageProxy) java.lang.reflect.Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[]{ImageProxy.class}, (o, m, a) -> {
            switch (m.getName()) {
                case "getImage": return image;
                case "getImageInfo": return info;
                case "getWidth": case "getHeight": return size;
                case "close": closed[0] = true; return null;
                default: return m.getReturnType() == int.class ? (Object) 0 : null;
            }
        });
    }

    /** Saves the activity's screen as a PNG (needs Robolectric's native graphics). */
    public static File screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return file;
    }
}
