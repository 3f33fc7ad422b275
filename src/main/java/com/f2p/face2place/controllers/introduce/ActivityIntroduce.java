/*
 * Runs a four-page introduction that only moves forward. onCreate draws the window under the
 * system bars, fills a ViewPager2 with the introduction fragments and turns off swiping, so only
 * next() changes the page. Each page selection adjusts the pager's bottom padding. On the last
 * page, next() stores the introduce flag, opens ActivityLoading and finishes this activity.
 */
package com.f2p.face2place.controllers.introduce;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.blogspot.atifsoftwares.animatoolib.Animatoo;
import com.f2p.face2place.R;
import com.f2p.face2place.classes.UniversalActivity;
import com.f2p.face2place.controllers.ActivityLoading;
import com.f2p.face2place.handlers.adapters.IntroducePagerAdapter;
import com.f2p.face2place.managers.system.AppConfigManager;

import java.util.ArrayList;
import java.util.List;

public class ActivityIntroduce extends UniversalActivity {
    ViewPager2 pager;

    /**
     * The order here fixes the page indices, and both onPageSelected's cases and next()'s
     * last-page test depend on it.
     */
    List<Fragment> list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_introduce);

        if(Build.VERSION.SDK_INT>=28) {
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        pager = findViewById(R.id.viewpager);
        // Padding for page 0 is set here because onPageSelected has no case for it, and paging
        // never goes backwards.
        pager.setPadding(0, 0, 0, DptoPxConvertion(-15));

        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 1:
                        pager.setPadding(0, 0, 0, DptoPxConvertion(-25));
                        break;
                    case 2:
                        pager.setPadding(0, 0, 0, DptoPxConvertion(-10));
                        break;
                    case 3:
                        pager.setPadding(0, 0, 0, DptoPxConvertion(-53));
                        break;
                }
            }
        });

        pager.setUserInputEnabled(false);
        setupCategories(pager);
    }

    private int DptoPxConvertion(int dp) {
        // Rounds by adding 0.5 and then truncating toward zero, so negative input rounds
        // differently: -15 dp at density 2.0 gives -29.5, which becomes -29.
        return (int)(dp * getResources().getDisplayMetrics().density + 0.5);
    }

    private void setupCategories(ViewPager2 viewPager) {
        list.add(new IntroduceFirstFragment());
        list.add(new IntroduceSecondFragment());
        list.add(new IntroduceThirdFragment());
        list.add(new IntroduceFourthFragment());

        viewPager.setAdapter(new IntroducePagerAdapter(this, list));
    }

    public void next(View view) {
        // With four pages the last index is 3, and the flag is stored before leaving.
        if(pager.getCurrentItem() == list.size() - 1) {
            AppConfigManager.getInstance().set().getSettings().getOther().setIntroduce(true);

            startActivity(new Intent(this, ActivityLoading.class));
            Animatoo.animateSlideLeft(this);
            finish();
        } else {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        }
    }

    /**
     * The empty body swallows Back, so the introduction cannot be left before its end.
     */
    @Override
    public void onBackPressed() {

    }

}
