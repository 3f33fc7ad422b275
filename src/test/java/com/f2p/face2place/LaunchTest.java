/*
 * Checks the first launch of an app with no signed-in user under Robolectric: the top activity is
 * the introduce pager, on its first of four pages. Device.reset after each test keeps one launch
 * from leaking into the next.
 */
package com.f2p.face2place;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.viewpager2.widget.ViewPager2;

import com.f2p.face2place.controllers.introduce.ActivityIntroduce;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @After
    public void tearDown() {
        Device.reset();
    }

    @Test
    public void newUserLandsOnTheFirstIntroducePage() {
        Activity top = Device.launch();
        assertTrue(String.valueOf(top), top instanceof ActivityIntroduce);
        ViewPager2 pager = top.findViewById(R.id.viewpager);
        assertEquals(0, pager.getCurrentItem());
        // The adapter's count fixes how many introduce pages exist, so adding or removing a page
        // must change this number.
        assertEquals(4, pager.getAdapter().getItemCount());
    }
}
