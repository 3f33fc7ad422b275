package com.f2p.face2place.handlers.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.List;

/**
 * The introduction pages of ActivityIntroduce.
 */
public class IntroducePagerAdapter extends MainFilterPagerAdapter {

    public IntroducePagerAdapter(FragmentActivity activity, List<Fragment> pages) {
        super(activity);
        for (Fragment page : pages)
            addFragment(page);
    }
}
