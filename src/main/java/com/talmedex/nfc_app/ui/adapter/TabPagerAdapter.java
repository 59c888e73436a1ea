/*
 * Feeds fragment pages to a ViewPager. The constructor makes the adapter both the pager's adapter
 * and its page-change listener. addPage records a fragment class name and an int argument, then
 * refreshes the pager. getItem builds each fragment from its class name, and getPageTitle reads a
 * fixed two-entry title array.
 */
package com.talmedex.nfc_app.ui.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.talmedex.nfc_app.R;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

    private Context context;
    private final ViewPager viewPager;
    private String[] titles;
    /**
     * classNames and pageArguments are filled together by addPage, so the same index refers to the
     * same page in both.
     */
    private final List<String> classNames = new ArrayList();
    private final List<Integer> pageArguments = new ArrayList();
    private int selectedPosition = -1;
    private int pendingPosition = -1;

    public TabPagerAdapter(FragmentActivity activity, ViewPager pager) {
        super(activity.getSupportFragmentManager());

        context = activity;

        viewPager = pager;
        // From here on the pager asks this adapter for pages, so addPage must be called before any
        // page can appear.
        viewPager.setAdapter(this);
        viewPager.setOnPageChangeListener(this);

        // Titles are fixed at two, the list string then the settings string, so getPageTitle only
        // covers positions 0 and 1.
        titles = new String[]{context.getString(R.string.str_list), context.getString(R.string.str_settings)};
    }

    @Override
    public Fragment getItem(int position) {

        // FragmentPagerAdapter calls this only when it holds no fragment for the position; the
        // fragment is created by reflection from the class name stored at that index.
        return Fragment.instantiate(context, classNames.get(position), new Bundle());
    }

    @Override
    public int getCount() {
        return classNames.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    public void addPage(Class<?> fragmentClass, int arguments) {
        classNames.add(fragmentClass.getName());
        pageArguments.add(arguments);
        // Without this call the pager would keep using the old count and not show the new page.
        notifyDataSetChanged();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
