package com.f2p.face2place.handlers.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Titled pages of a ViewPager whose tabs are a SmartTabLayout.
 */
public class CategoriesPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private final List<Long> ids = new ArrayList<>();

    public CategoriesPagerAdapter(FragmentManager manager) {
        super(manager);
    }

    public void addFragment(Fragment fragment, String title) {
        ids.add((long) fragments.size());
        fragments.add(fragment);
        titles.add(title);
    }

    /**
     * Swaps the pages (the main tab changed) and binds the tabs again.
     */
    public void move(SmartTabLayout tabLayout, ViewPager viewPager) {
        Collections.reverse(fragments);
        Collections.reverse(titles);
        Collections.reverse(ids);
        notifyDataSetChanged();
        tabLayout.setViewPager(viewPager);
        viewPager.setCurrentItem(0, false);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public long getItemId(int position) {
        return ids.get(position);
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        int index = fragments.indexOf(object);
        return index < 0 ? POSITION_NONE : index;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
