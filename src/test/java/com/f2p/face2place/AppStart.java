/*
 * Starts the backend on the port given by the f2p.port property, 0 when unset, points the app at
 * it through f2p.backend and launches the app once. After settling for f2p.settle milliseconds,
 * 3000 by default, it prints the top screen's class and visible texts and saves a screenshot. The
 * server is stopped in finally, even when the launch fails.
 */
package com.f2p.face2place;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import backend.BackendServer;

/**
 * The start (README): the backend stand-in on 127.0.0.1, the app pointed at it, and the launch
 * Android does: App, then the launcher intent to ActivityLoading. Prints the screen it settles
 * on and saves it as target/start-screen.png (drawn with -Drobolectric.graphicsMode=NATIVE). Run with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        BackendServer server = BackendServer.start(Integer.getInteger("f2p.port", 0));
        System.setProperty("f2p.backend", server.getBaseUrl());
        try {
            Activity top = Device.launch();
            Device.settle(Long.getLong("f2p.settle", 3000));
            // The loading screen may have moved on to another activity while settling, so the top
            // activity is read again.
            top = Device.top();
            System.out.println("Screen: " + top.getClass().getName());
            for (String text : Device.texts(top))
                System.out.println("  " + text.replace('\n', ' '));
            File png = Device.screenshot(top, new File("target/start-screen.png"));
            System.out.println("Saved: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}
