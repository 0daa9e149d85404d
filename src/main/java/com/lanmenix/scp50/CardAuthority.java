/*
 * Shows the consume and door authority pages for one card in a ViewPager, kept in step with a
 * two-button RadioGroup. Both fragments get the same Bundle holding the EPID extra. Checking a
 * radio button moves the pager, and swiping the pager checks the matching button. tabIds must list
 * the button ids in the same order as the fragments given to the adapter.
 */
package com.lanmenix.scp50;

import android.os.Bundle;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lanmenix.fragment.ConsumeAuthorityFragment;
import com.lanmenix.fragment.DoorAuthorityFragment;
import com.lanmenix.smartandroid.linglongjituan.R;

/**
 * <p>卡权限管理</p>
 */
public class CardAuthority extends BaseActivity implements
        ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener {
    private ViewPager pager;
    private RadioGroup tabSelector;
    /**
     * Index i is the button for pager page i: consume at 0, door at 1.
     */
    private int[] tabIds;

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.RadioGroup.OnCheckedChangeListener#onCheckedChanged
     * (android.widget.RadioGroup, int)
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any id other than the first button's moves to page 1.
        if (tabIds[0] == checkedId) {
            pager.setCurrentItem(0);
        } else {
            pager.setCurrentItem(1);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.card_authority);
        setTitleBar(getString(R.string.card_authority));
        pager = findViewById(R.id.card_authority_pager);
        tabSelector = findViewById(R.id.card_authority_selector);

        String epid = getIntent().getStringExtra("EPID");
        Bundle data = new Bundle();
        data.putString("EPID", epid);
        DoorAuthorityFragment doorAuthority = new DoorAuthorityFragment();
        ConsumeAuthorityFragment consumeAuthority = new ConsumeAuthorityFragment();
        doorAuthority.setArguments(data);
        consumeAuthority.setArguments(data);

        // The order of the fragments here fixes the page order: consume first, door second.
        SectionPagerAdapter adapter = new SectionPagerAdapter(
                getSupportFragmentManager(), consumeAuthority, doorAuthority);
        pager.setAdapter(adapter);
        // Filled before the listeners are added, because both listeners read it.
        tabIds = new int[]{R.id.card_authority_consume,
                R.id.card_authority_door};
        pager.addOnPageChangeListener(this);
        tabSelector.setOnCheckedChangeListener(this);
    }

    @Override
    public void onPageSelected(int position) {
        // position indexes tabIds, which holds exactly one id per fragment.
        tabSelector.check(tabIds[position]);
    }

    /**
     * <p>分页适配器</p>
     */
    private class SectionPagerAdapter extends FragmentPagerAdapter {
        /**
         * The fragments are created up front in onCreate, and getItem returns them unchanged.
         */
        private Fragment[] fragment;

        /**
         * <p>传入Fragment构造分页适配器</p>
         *
         * @param manager   Fragment管理器
         * @param fragments Fragment列表
         */
        private SectionPagerAdapter(FragmentManager manager,
                                    Fragment... fragments) {
            super(manager);
            fragment = fragments;
        }

        @Override
        public int getCount() {
            return fragment.length;
        }

        @Override
        public Fragment getItem(int position) {
            return fragment[position];
        }
    }
}
