// Stand-in for the Facebook SDK's FacebookSdk (com.facebook): only the cache dir, which is the app's cache dir.
package com.facebook;

import android.app.ActivityThread;

import java.io.File;

public final class FacebookSdk {
    private FacebookSdk() {}

    public static File getCacheDir() {
        return ActivityThread.currentApplication().getCacheDir();
    }
}
