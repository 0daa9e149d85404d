/*
 * Hosts the three main tabs in a ViewPager and swaps each tab's icon between selected and normal
 * as the selection changes. On creation it warns about account expiry using the held GetAccInfo
 * result and starts a version check (request 1). On each resume it may start one login status
 * check (request 2), and it notifies ObserverHub. A status other than "1" logs the user out to
 * Login. Back must be pressed twice within 2.5 seconds to close the screen.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.listener.ActionListener;
import app.core.ActivityHelper;
import app.core.ObserverHub;
import app.core.RequestBuilder;
import app.core.UpdateChecker;
import app.device.AppSettings;
import app.ui.TabPagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.lanmenix.fragment.DealFragment;
import com.lanmenix.fragment.MainPageFragment;
import com.lanmenix.fragment.MineFragment;
import com.lanmenix.smartandroid.linglongjituan.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class Main extends BaseActivity implements TabLayout.OnTabSelectedListener, ActionListener {

    private ActivityHelper request;
    /**
     * Holds the time of the last back press that did not close the screen. Starting at 0 means the
     * first press always opens a new window.
     */
    private long lastBackTime = 0;

    /**
     * Expects DisableDate as year, month and day separated by '-'. The month is reduced by one
     * because Calendar months start at 0. Any parse or index error is caught and only printed, so
     * a bad date shows no toast.
     */
    private void checkAccountExpiry() {
        try {
            ActivityHelper activityHelper = new ActivityHelper(this);
            String validDate = activityHelper.queryField("GetAccInfo", "DisableDate");
            if (validDate != null && (!validDate.equals(""))) {
                String[] date = validDate.split("-");
                final int year = Integer.parseInt(date[0]), month = Integer.parseInt(date[1]) - 1, day = Integer.parseInt(date[2]);
                Calendar disableCalendar = Calendar.getInstance(Locale.CHINA);
                disableCalendar.set(Calendar.YEAR, year);
                disableCalendar.set(Calendar.MONTH, month);
                disableCalendar.set(Calendar.DAY_OF_MONTH, day);
                int daysLeft = daysUntil(disableCalendar);

                String msg = null;
                // 1 to 30 days left shows the count, 0 or fewer shows the expired message, and
                // more than 30 shows nothing.
                if (daysLeft > 0 && daysLeft <= 30) {
                    msg = getString(R.string.your_account_has)
                            + daysLeft + getString(R.string.day_to_expire);
                } else if (daysLeft <= 0) {
                    msg = getString(R.string.account_has_expire);
                }

                if (msg != null) {
                    activityHelper.showToast(msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only when a login status time is stored, it is not "0", and the check flag is on. The
     * flag is cleared at once, so repeated resumes send at most one check until the flag is
     * enabled again.
     */
    private void checkLoginStatusIfNeeded() {
        String loginStatusTime = AppSettings.getLoginStatusTime();
        if (loginStatusTime != null && (!loginStatusTime.equals("0")) && AppSettings.isLoginCheckEnabled()) {
            request.startRequestThread(this, 2);
            AppSettings.setLoginCheckEnabled(false);
        }
    }

    /**
     * A year more than one ahead, or any year behind, counts 365 days per year of difference and
     * ignores the day. For example, two years ahead gives 730 and one year behind gives -365. The
     * same year or the next year uses day-of-year arithmetic: from day 360 of a 365-day year to
     * day 5 of the next gives 365 + 5 - 360 = 10.
     */
    private int daysUntil(Calendar c) {
        int disabledYear = c.get(Calendar.YEAR);
        Calendar nowCal = Calendar.getInstance();
        int nowYear = nowCal.get(Calendar.YEAR);
        if (disabledYear - nowYear > 1)
            return (disabledYear - nowYear) * 365;
        else if (disabledYear - nowYear < 0)
            return (disabledYear - nowYear) * 365;
        else {
            return (disabledYear - nowYear) * nowCal.getActualMaximum(Calendar.DAY_OF_YEAR)
                    + c.get(Calendar.DAY_OF_YEAR) - nowCal.get(Calendar.DAY_OF_YEAR);
        }
    }

    private void setupPages(ViewPager viewPager) {
        ArrayList<Fragment> pages = new ArrayList<>();
        pages.add(new MainPageFragment());
        pages.add(new DealFragment());
        pages.add(new MineFragment());
        // The titles follow the page order, and the icon arrays below are indexed by the same tab
        // positions.
        String[] fragmentTitles = new String[]{"首页", "账单", "我的"};
        TabPagerAdapter adapter = new TabPagerAdapter(this.getSupportFragmentManager(), pages, fragmentTitles);
        viewPager.setAdapter(adapter);
    }

    /**
     * 选中的底部工具栏的图标
     */
    int[] selectedIcons = new int[]{R.drawable.tab_home_selected, R.drawable.tab_bill_selected, R.drawable.tab_my_selected};
    /**
     * 正常状态下底部工具栏的图标
     */
    int[] normalIcons = new int[]{R.drawable.tab_home_normal, R.drawable.tab_bill_normal, R.drawable.tab_my_normal};

    /**
     * Tab 0 starts with its selected icon because the pager opens on the first page. The select
     * and unselect callbacks keep the icons in step after that.
     */
    private void setTabIcons(TabLayout tabLayout) {
        int tabCount = tabLayout.getTabCount();  //获取tab 数量

        for (int i = 0; i < tabCount; i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i); //获得每个tab
            if (tab != null) {
                if (i == 0) {
                    tab.setIcon(selectedIcons[i]);
                } else {
                    tab.setIcon(normalIcons[i]);
                }
            }
        }
    }

    private boolean isBackPressedRecently() {
        // A first press, or one more than 2500 ms after the last, records the time and returns
        // false. A second press within 2500 ms returns true.
        if (System.currentTimeMillis() - lastBackTime > 2500) {
            lastBackTime = System.currentTimeMillis();
            return false;
        }
        return true;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        final int tabPosition = tab.getPosition();
        tab.setIcon(selectedIcons[tabPosition]);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public boolean runRequest(int requestCode) {
        String paramData;
        // Any code other than 1 is treated as the login status request.
        if (requestCode == 1) {
            paramData = RequestBuilder.buildGetVersionInfo();
            return request.sendRequest("GetVersionInfo", paramData);
        } else {
            paramData = RequestBuilder.buildGetLoginStatus(AppSettings.getAccNum());
            return request.sendRequest("GetLoginStatus", paramData);
        }
    }

    /**
     * Failures of both requests are ignored.
     */
    @Override
    public void onFailure(int requestCode) {
    }

    @Override
    public void onSuccess(int requestCode) {
        if (requestCode == 1) {
            UpdateChecker updateChecker = new UpdateChecker(this);
            updateChecker.checkUpdate();
        } else {
            String accStatus = request.queryField("GetLoginStatus", "Status");
            // Any status except "1" clears the logged-in flag and replaces this screen with Login.
            if (!accStatus.equals("1")) {
                AppSettings.setLoggedIn(false);
                Intent intent = new Intent(this, Login.class);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with code 100 and RESULT_OK rebuilds the activity, which recreates the pages.
        if (resultCode == RESULT_OK && requestCode == 100) {
            recreate();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        TabLayout tabLayout = findViewById(R.id.main_tabs);
        ViewPager viewPager = findViewById(R.id.main_pages);
        setupPages(viewPager);

        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(this);

        setTabIcons(tabLayout);

        // request is created after the tabs but before the version request that uses it.
        // checkAccountExpiry builds its own helper.
        request = new ActivityHelper(this);

        checkAccountExpiry();

        request.startRequestThread(this, 1);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is consumed on key-up in both cases: the first press shows the toast, and a second
        // press within the window finishes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isBackPressedRecently())
                finish();
            else
                request.showToast(getResources().getString(R.string.quit_by_click_again));
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkLoginStatusIfNeeded();
        // Notifies ObserverHub with no data on every resume. FindPwdBySMS registers itself there,
        // and its update() finishes it whatever the data.
        ObserverHub.getInstance().notifyChange(null);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        final int tabPosition = tab.getPosition();
        tab.setIcon(normalIcons[tabPosition]);
    }
}
