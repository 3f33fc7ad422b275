package com.f2p.face2place;

import android.app.Activity;

import com.f2p.face2place.classes.DelegateControllers;

import org.junit.Test;

public class MainJobsTest extends AppTestCase {
    @Test
    public void probe() throws Exception {
        Activity a = launchSignedIn("+79990001501");
        Device.settle(3000);
        System.out.println("TOP " + Device.top() + " " + Device.texts(Device.top()));
        System.out.println("MF " + DelegateControllers.mainFragment);
    }
}
