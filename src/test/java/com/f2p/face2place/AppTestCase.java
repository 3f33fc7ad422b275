/*
 * Shares one backend server across every test in the JVM and resets the app after each test, so
 * the next launch starts fresh. The @After step first stops everything that runs on its own:
 * screens, polling, network watching, location and the socket. It then clears static flags and
 * lists, nulls each listed singleton's instance field by reflection, and empties the file cache.
 * The helpers talk to the server with plain OkHttp form posts, apart from the app's own
 * Connection, and launchSignedIn joins registration to a saved account before launching.
 */
package com.f2p.face2place;

import android.app.Activity;

import com.f2p.face2place.classes.App;
import com.f2p.face2place.classes.AutoUpdate;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.SocketConnection;
import com.f2p.face2place.classes.UniversalFragment;
import com.f2p.face2place.managers.AuthorizationManager;
import com.f2p.face2place.managers.LocationManager;
import com.f2p.face2place.managers.profile.AccountsManager;
import com.f2p.face2place.managers.system.AppConfigManager;
import com.f2p.face2place.managers.system.CacheManager;
import com.f2p.face2place.managers.system.NetworkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import backend.BackendServer;
import backend.State;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Base of the job tests: the backend stand-in runs in-process and the app is pointed at it;
 * the app's static state is put back after each test (the next test's App starts clean).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * Static, so it is started by the first test and reused by later ones; it is never stopped
     * here.
     */
    protected static BackendServer server;

    @Before
    public void startServer() {
        if (server == null)
            server = BackendServer.start(0);
        // Set before every test so the app launched in it is pointed at this server.
        System.setProperty("f2p.backend", server.getBaseUrl());
    }

    @After
    public void resetApp() throws Exception {
        // the screens leave and the polling stops, as when the app goes away, so no timer runs on
        if (DelegateControllers.tabController != null)
            for (java.util.Stack<UniversalFragment> stack : DelegateControllers.tabController.mStacks.values())
                for (UniversalFragment f : stack)
                    try {
                        // A RuntimeException from one fragment is ignored so the other fragments
                        // and the rest of the reset still run.
                        f.active(false);
                    } catch (RuntimeException ignored) {
                    }
        AutoUpdate.Stop();
        NetworkManager.getInstance().stop();
        // Checked through the raw field, so getInstance is called only on an instance that already
        // exists; SocketConnection below is handled the same way.
        if (field(LocationManager.class, "instance").get(null) != null)
            LocationManager.getInstance().stop_check_location();
        Device.reset();
        if (field(SocketConnection.class, "instance").get(null) != null)
            SocketConnection.getInstance().disconnect();
        DelegateControllers.clear();
        // These flags are static and would otherwise carry a started, paused or loading state into
        // the next test.
        AutoUpdate.isStarted = false;
        AutoUpdate.isPaused = false;
        AutoUpdate.isLoading = false;
        AuthorizationManager.isInAuthorize = false;
        App.getActivitys().clear();
        // Each named class must have a static field called instance; field throws if it is missing
        // or not static, which fails the test.
        for (String name : new String[]{"classes.Connection", "classes.SocketConnection", "classes.UrlCacher",
                "managers.system.AppConfigManager", "managers.checkin.CheckinStorageManager", "managers.LocationManager",
                "managers.system.NetworkManager", "managers.system.ContactsManager", "managers.system.GeocoderManager",
                "managers.system.ImagePickerManager", "managers.system.MediaPlayerManager"})
            field(Class.forName("com.f2p.face2place." + name), "instance").set(null, null);
        // Only the cache's contents are removed; the directory itself stays.
        delete(new File(CacheManager.fileDir));
    }

    /** A private field of the object, as the app holds it. */
    @SuppressWarnings("unchecked")
    protected static <T> T fieldValue(Object owner, String name) {
        try {
            // Looks on the runtime class only, so a field declared in a superclass is not found
            // and ends in IllegalStateException.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        // Guards the set(null, null) calls, which work only on static fields.
        if (!Modifier.isStatic(f.getModifiers()))
            throw new IllegalStateException(name);
        return f;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children) {
                delete(child);
                // Children are emptied first because File.delete fails on a non-empty directory.
                child.delete();
            }
    }

    /** Signs a phone in at the backend (ask a code, send it back) and returns the token. */
    protected static String register(String phone) throws Exception {
        // The first call makes the server issue a code; State.lastCode reads it from server state,
        // and the second call exchanges it for a token.
        post("/auth", "auth_type", "f2p", "u_data", phone);
        return new org.json.JSONObject(post("/auth", "auth_type", "f2p", "u_data", phone, "code", State.lastCode(phone))).getString("token");
    }

    /** A POST to the backend, as the app's Connection sends it; returns the reply body. */
    protected static String post(String path, String... fields) throws Exception {
        FormBody.Builder body = new FormBody.Builder();
        // fields are name, value pairs; an odd count throws ArrayIndexOutOfBoundsException at the
        // last name.
        for (int i = 0; i < fields.length; i += 2)
            body.add(fields[i], fields[i + 1]);
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(server.getBaseUrl() + path).post(body.build()).build()).execute()) {
            return r.body().string();
        }
    }

    /** Launches the app as a returning user of this phone (the account is saved as sign-in saves it). */
    protected static Activity launchSignedIn(String phone) throws Exception {
        String token = register(phone);
        // Marks the intro as seen, so the launch is that of a returning user.
        AppConfigManager.getInstance().set().getSettings().getOther().setIntroduce(true);
        AccountsManager.saveNewAccount(token);
        return Device.launch();
    }
}
