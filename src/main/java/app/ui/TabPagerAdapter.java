/*
 * Pages a fixed list of fragments, where page i shows fragments.get(i) titled titles[i].
 */
package app.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

public class TabPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
    private ArrayList<Fragment> fragments;
    /**
     * Needs at least one entry per fragment, or getPageTitle throws for the later pages.
     */
    private String[] titles;

    public TabPagerAdapter(FragmentManager fm,
                           ArrayList<Fragment> fragments,
                           String[] titles) {
        super(fm);
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }
}
