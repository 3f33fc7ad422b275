/*
 * Shows a two-tab screen of map filters, one tab for people and one for places, over a blurred
 * snapshot of another window. onCreate builds the pager through setupCategories, links the tabs to
 * it, fits the layout under the status bar and configures the blur. The pager listener and the
 * startup check share MapFilterManager.isOpenFriends, so the screen reopens on whichever tab was
 * last selected.
 */
package com.f2p.face2place.controllers.maps.filter;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.viewpager.widget.ViewPager;

import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.DelegateControllers;
import com.f2p.face2place.classes.UniversalActivity;
import com.f2p.face2place.handlers.adapters.CategoriesPagerAdapter;
import com.f2p.face2place.managers.map.MapFilterManager;
import com.google.android.material.tabs.TabLayout;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

public class ActivityMapFilter extends UniversalActivity {

    private TabLayout tabs;
    private BlurView blurView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_filter);


        ViewPager viewPager = findViewById(R.id.viewpager);
        setupCategories(viewPager);
        // setupWithViewPager must run after the adapter is set, because it creates one tab per
        // page; getTabAt(0) and getTabAt(1) below depend on those two tabs existing.
        tabs = findViewById(R.id.sliding_tabs);
        tabs.setupWithViewPager(viewPager);

        blurView = findViewById(R.id.blurView);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        // With these flags the content draws behind the status bar, so the toolbar gets a top
        // padding equal to the inset to keep it visible.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        findViewById(R.id.toolbar).setPadding(0, Components.getTopInset(this), 0,0);

        tabs.getTabAt(0).setCustomView(R.layout.map_filter_selected_user_view);
        tabs.getTabAt(1).setCustomView(R.layout.map_filter_selected_place_view);

        // The blur source is the content view of the tabController window, not of this activity,
        // so the blur shows that screen behind the filters.
        View decorView = DelegateControllers.tabController.getWindow()
                .getDecorView();

        ViewGroup rootView = decorView.findViewById(android.R.id.content);
        Drawable windowBackground = decorView.getBackground();


        // Auto update is off, so the blurred image is not refreshed each frame. The overlay alpha
        // of 240 out of 255 makes the backdrop nearly opaque black.
        blurView.setupWith(rootView)
                .setFrameClearDrawable(windowBackground)
                .setBlurAlgorithm(new RenderScriptBlur(this))
                .setBlurRadius(20f)
                .setBlurAutoUpdate(false)
                .setOverlayColor(Color.argb(240,0,0,0))
                .setHasFixedTransformationMatrix(true);
    }

    private void setupCategories(ViewPager viewPager){
        CategoriesPagerAdapter FragmentPagerAdapter = new CategoriesPagerAdapter(getSupportFragmentManager());
        FragmentPagerAdapter.addFragment(new MapFilterUserFragment(), "");
        FragmentPagerAdapter.addFragment(new MapFilterPlaceFragment(), "");
        viewPager.setAdapter(FragmentPagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int I, float v, int I1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Page 0 is the user tab and page 1 the place tab, so isOpenFriends is true only
                // while the user tab is selected.
                MapFilterManager.isOpenFriends = i == 0;
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // The listener is already attached, so setCurrentItem(1) fires onPageSelected(1) and
        // leaves isOpenFriends false, as it was.
        if(!MapFilterManager.isOpenFriends){
            viewPager.setCurrentItem(1);
        }
    }

    /**
     * Takes a View so it can serve as a click handler; it shares the back path and its fade.
     */
    public void close(View view){
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // super finishes the screen first, then the fade replaces the default exit transition.
        super.onBackPressed();
        Animatoo.animateFade(this);

    }
}
