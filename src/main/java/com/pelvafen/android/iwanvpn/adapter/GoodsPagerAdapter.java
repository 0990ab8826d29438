/*
 * Feeds a two-tab pager with AppsFragment pages, one page per title.
 */
package com.pelvafen.android.iwanvpn.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.pelvafen.android.iwanvpn.ui.slideshow.AppsFragment;

/**
 * 白名单页面的两页：已选择应用、全部应用
 */
public class GoodsPagerAdapter extends FragmentPagerAdapter {
    private final String[] mTitleArray;

    public GoodsPagerAdapter(FragmentManager fm, String[] titleArray) {
        // With this behaviour only the visible page reaches onResume, which is where AppsFragment
        // reloads its list, so switching tabs refreshes the page shown.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mTitleArray = titleArray;
    }

    @Override
    public Fragment getItem(int position) {
        // Position 0 shows only selected apps; every other position shows all apps.
        return AppsFragment.newInstance(position == 0);
    }

    @Override
    public int getCount() {
        // The page count comes from the titles array, so it must hold one title per page.
        return mTitleArray.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitleArray[position];
    }
}
