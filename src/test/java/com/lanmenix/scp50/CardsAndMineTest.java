/*
 * Drives the card screens and the me tab through Robolectric the way a user reaches them. Each
 * test logs in through the splash screen (helpers from ScreenTestBase), taps home-grid entries or
 * tabs, follows each started activity with next, and checks both the views and the records in the
 * stub server's state. add seeds that state and stored reads it back, always under a lock on
 * server.state(), the object the tests share with the stub server. Paged lists are tested by
 * scrolling to the end and waiting for the extra rows, with waitUntil and runFor letting the main
 * looper and the server catch up between steps.
 */
package com.lanmenix.scp50;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.ActivityHelper;
import app.core.ObserverHub;
import app.device.AppSettings;

import com.google.android.material.tabs.TabLayout;
import com.lanmenix.fragment.EPList;
import com.lanmenix.smartandroid.linglongjituan.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;

import stubserver.State.Rec;

/** Cards (packages, units, loss, found cards, permissions) and the me tab, reached as a person reaches them. */
public class CardsAndMineTest extends ScreenTestBase {
    /**
     * Base64 text stored as the Pic or Photo field of seeded records; the photo test decodes it
     * and serves it as the picked album image.
     */
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAYAAAAGCAIAAABvrngfAAAAEUlEQVR42mM4YaOBhhhoKwQAfCkqMbNPmf4AAAAASUVORK5CYII=";
    /**
     * Kept in a field so the photo test can pause, stop, restart and resume the same Main around
     * the picker's result.
     */
    private ActivityController<Main> mainController;

    /**
     * Builds Main from the intent the splash login started and selects the tab at this index (0 is
     * home, 2 the me tab in these tests); runFor(100) lets the switch settle before any lookups.
     */
    private Main loginToMain(int tab) {
        mainController = Robolectric.buildActivity(Main.class, shadowOf(logInFromSplash()).getNextStartedActivity()).setup();
        ((TabLayout) mainController.get().findViewById(R.id.main_tabs)).getTabAt(tab).select();
        runFor(100);
        return mainController.get();
    }

    /**
     * Waits until from has started a screen, then builds that screen with follow, so it must be
     * called after the tap that opens it.
     */
    private static Activity next(Activity from) {
        waitUntil(() -> startedScreen(from) != null);
        return follow(from);
    }

    /** Taps the home grid's entry of this name (the grid takes its names from the application context). */
    private static Activity openFromHome(Main main, int name) {
        ((View) withText(main.getWindow().getDecorView(), ActivityHelper.getAppString(name), TextView.class).getParent()).performClick();
        return next(main);
    }

    /**
     * Depth-first search that returns the first view of the given type that is shown and whose
     * text equals text exactly, or null. contentEquals compares against the CharSequence, so
     * styled text still matches; views under a hidden parent are never isShown, so they never
     * match.
     */
    private static View withText(View root, String text, Class<? extends TextView> type) {
        if (type.isInstance(root) && root.isShown() && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        // The instanceof check in the condition ends the loop at once for leaf views.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text, type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /**
     * Builds a fresh row through the adapter (no convertView) rather than reading on-screen
     * children, so rows below the visible area can be checked and always reflect current data.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Leaves out footer views such as the loading row: 15 loaded rows plus one footer count as 15.
     */
    private static int rows(ListView list) {
        return list.getCount() - list.getFooterViewsCount();
    }

    /**
     * Subtracts the one trailing extra item the grid adapter holds, so 16 items count as 15 units.
     */
    private static int rows(RecyclerView grid) {
        return grid.getAdapter().getItemCount() - 1;
    }

    /** The user scrolls to the last row (the loading footer can't be selected) and lets go. */
    private static void scrollToEnd(ListView list) {
        // Selects the last data row because the footer can't be selected; the explicit idle scroll
        // state below, sent to the list acting as its own scroll listener, is what the tests then
        // wait on for the next page.
        list.setSelection(rows(list) - 1);
        runFor(100);
        ((AbsListView.OnScrollListener) list).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /**
     * Scrolls to the last adapter position, footer included, then reports the idle state that
     * makes the grid ask for the next page.
     */
    private static void scrollToEnd(RecyclerView grid) {
        grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
        runFor(100);
        grid.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
    }

    /**
     * Acts on the most recently shown dialog, so it must follow the tap that opened that dialog.
     */
    private static void tapDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    /**
     * Reads one field of the first record of this kind whose key field equals value, under the
     * state lock.
     */
    private String stored(String kind, String key, String value, String field) {
        synchronized (server.state()) {
            return server.state().find(kind, key, value).s(field);
        }
    }

    /**
     * Adds count records built from alternating key/value pairs; a "#" in a value becomes 100 + i
     * for i from 1, so "3#" with count 14 gives 3101 to 3114. Ints go in through String.valueOf,
     * and an odd-length pair list throws ArrayIndexOutOfBoundsException.
     */
    private void add(String kind, int count, Object... keysAndValues) {
        synchronized (server.state()) {
            for (int i = 1; i <= count; i++) {
                Rec rec = new Rec();
                for (int k = 0; k < keysAndValues.length; k += 2) {
                    rec.set((String) keysAndValues[k], String.valueOf(keysAndValues[k + 1]).replace("#", "" + (100 + i)));
                }
                server.state().add(kind, rec);
            }
        }
    }

    /**
     * The account starts with two packages, the first marked default; making the second default
     * must change the server record, local settings and the row marker.
     */
    @Test
    public void cardPackagesListOpenOneAndMakeItDefault() {
        Main main = loginToMain(0);
        CardPackage packages = (CardPackage) openFromHome(main, R.string.card_package);
        ListView list = packages.findViewById(R.id.card_package_list);
        assertEquals(2, rows(list));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.card_package_item_default).getVisibility());
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.card_package_item_default).getVisibility());

        // Opens the second package, the one not yet default.
        shadowOf(list).performItemClick(1);
        CardDetail detail = (CardDetail) next(packages);
        assertEquals("示例学院", text(detail, R.id.title_text));
        click(detail, R.id.card_detail_opt);
        tapDialog(R.id.option_popup_replace);
        tapDialog(R.id.confirm_dialog_confirm);
        // Waits for exactly one SetDefault request before reading the state, so the check can't
        // run ahead of the server.
        waitUntil(() -> served("SetDefault") == 1);
        synchronized (server.state()) {
            assertEquals("1", server.state().where("package", "AccNum", "10001").get(1).s("IsDefault"));
        }
        assertEquals("2", AppSettings.getDefaultCard());
        // row rebuilds the view from current data, so this shows the marker has moved to the
        // second package.
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.card_package_item_default).getVisibility());
    }

    @Test
    public void applyForAUnitsCardFoundByKeyAndPaging() {
        // Seeds 20 auto-audited units with EPIDs 101 to 120 and names ending in those numbers.
        add("ep", 20, "EPID", "#", "EPName", "测试学院#", "PicVersion", 1, "AutoAudit", 1, "Pic", PNG);
        Main main = loginToMain(0);
        CardPackage packages = (CardPackage) openFromHome(main, R.string.card_package);
        ListView list = packages.findViewById(R.id.card_package_list);
        // Position rows(list) is just past the data rows, the footer entry that opens the unit
        // list.
        shadowOf(list).performItemClick(rows(list));
        AddEpCard mall = (AddEpCard) next(packages);
        RecyclerView all = mall.findViewById(R.id.add_ep_card_eps);
        // The first page holds 15 units; after the scroll there are 21, the 20 seeded plus one
        // already in the state.
        waitUntil(() -> rows(all) == 15);
        scrollToEnd(all);
        waitUntil(() -> rows(all) > 15);
        assertEquals(21, rows(all));

        withText(mall.getWindow().getDecorView(), mall.getString(R.string.lbl_search_hint), TextView.class).performClick();
        SearchEPs search = (SearchEPs) next(mall);
        RecyclerView found = search.findViewById(R.id.search_eps_items);
        EditText key = search.findViewById(R.id.search_eps_condition);
        key.setText("测试学院");
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The key matches only the 20 seeded units, so paging gives 15 and then 20.
        waitUntil(() -> rows(found) == 15);
        scrollToEnd(found);
        waitUntil(() -> rows(found) > 15);
        assertEquals(20, rows(found));
        // A view holder exists only for a laid-out position, so position 19 (unit 120) is scrolled
        // into view before it is looked up.
        found.scrollToPosition(19);
        runFor(100);
        found.findViewHolderForAdapterPosition(19).itemView.performClick();
        ApplyEpCard apply = (ApplyEpCard) next(search);
        assertTrue(text(apply, R.id.apply_ep_card_ep_name).endsWith("测试学院120"));
        withText(apply.getWindow().getDecorView(), apply.getString(R.string.apply_card), Button.class).performClick();
        waitUntil(() -> startedScreen(apply) != null);
        // The success screen receives its message through the Msg extra.
        assertEquals(apply.getString(R.string.apply_card_success), shadowOf(apply).getNextStartedActivity().getStringExtra("Msg"));

        // 卡包中已有新加入的单位
        CardPackage again = (CardPackage) openFromHome(main, R.string.card_package);
        ListView joined = again.findViewById(R.id.card_package_list);
        // The card package list now lists the joined unit as a third row, at index 2.
        waitUntil(() -> rows(joined) == 3);
        assertEquals("测试学院120", text(row(joined, 2), R.id.card_package_item_name));
    }

    @Test
    public void theUnitListAfterASearchAsksForAllUnits() {
        logIn("zhangsan", "123456");
        SearchEPs search = start(SearchEPs.class);
        EditText key = search.findViewById(R.id.search_eps_condition);
        key.setText("示例");
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Lets the keyed search finish, so the GetEPs call counted next can only come from
        // search(null).
        waitForRequests();
        ((EPList) search.getSupportFragmentManager().findFragmentById(R.id.search_eps_items)).search(null);
        waitUntil(() -> served("GetEPs") == 1);
        synchronized (server.state()) {
            // A search with a null key must send GetEPs without any Key parameter.
            assertFalse(server.calls().stream().filter(c -> c.api.equals("GetEPs")).findFirst().get().params.containsKey("Key"));
        }
    }

    @Test
    public void anApplicationScreenLeavesTheHubWhenItIsDestroyed() {
        add("ep", 1, "EPID", "#", "EPName", "测试学院#", "AutoAudit", 1);
        logIn("zhangsan", "123456");
        // The count is taken after login, so only the apply screen's registrations are compared.
        int registered = ObserverHub.getInstance().countObservers();
        ActivityController<ApplyEpCard> controller = Robolectric.buildActivity(ApplyEpCard.class,
                new Intent(RuntimeEnvironment.getApplication(), ApplyEpCard.class)
                        .putExtra("EPID", "101").putExtra("EPName", "测试学院101")).setup();
        ApplyEpCard apply = controller.get();
        withText(apply.getWindow().getDecorView(), apply.getString(R.string.apply_card), Button.class).performClick();
        waitUntil(() -> startedScreen(apply) != null);
        // 成功页在上面时, 系统收回了申请页
        controller.pause().stop().destroy();
        // Destroying the apply screen must remove every observer it registered with the hub.
        assertEquals(registered, ObserverHub.getInstance().countObservers());
    }

    @Test
    public void reportACardLostWithThePasswordAndFoundWithTheFingerprint() {
        Main main = loginToMain(0);
        ReportLost screen = (ReportLost) openFromHome(main, R.string.lost_card);
        ListView list = screen.findViewById(R.id.report_lost_list);
        assertEquals(2, rows(list));
        // Child views exist only after layout, so the looper runs before getChildAt is used.
        runFor(100);
        Button lose = list.getChildAt(0).findViewById(R.id.report_lost_item_btn);
        assertEquals(screen.getString(R.string.report_lost), lose.getText().toString());
        // The first pass uses a wrong password, which must leave status 1 and only show a toast;
        // the second succeeds and opens the result screen that next waits for.
        for (String password : new String[]{"654321", "123456"}) {
            lose.performClick();
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.password_popup_input)).setText(password);
            tapDialog(R.id.password_popup_confirm);
            if (password.equals("654321")) {
                waitUntil(() -> "密码错误".equals(lastToast()));
                assertEquals("1", stored("card", "CardAccNum", "20001", "CardStatusNum"));
            }
        }
        SuccessActivity result = (SuccessActivity) next(screen);
        assertEquals(screen.getString(R.string.report_lost_result), text(result, R.id.success_title));
        assertEquals("2", stored("card", "CardAccNum", "20001", "CardStatusNum"));
        click(result, R.id.success_back);
        // Leaving the result screen also finishes the loss screen beneath it.
        assertTrue(screen.isFinishing());

        // 再进挂失: 该卡显示为挂失, 用指纹解挂
        AppSettings.setPayFingerPrint(true);
        ReportLost again = (ReportLost) openFromHome(main, R.string.lost_card);
        ListView cards = again.findViewById(R.id.report_lost_list);
        runFor(100);
        assertEquals("挂失", text(cards.getChildAt(0), R.id.report_lost_item_status));
        Button unlose = cards.getChildAt(0).findViewById(R.id.report_lost_item_btn);
        assertEquals(again.getString(R.string.report_unlost), unlose.getText().toString());
        unlose.performClick();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertEquals(again.getString(R.string.report_unlost_result), text(next(again), R.id.success_title));
        // Status goes from 2 back to 1 after the unlost.
        assertEquals("1", stored("card", "CardAccNum", "20001", "CardStatusNum"));
    }

    @Test
    public void foundCardNoticesOfTheAccount() {
        // Only the record for account 10001 belongs to the logged-in user; the 10002 record must
        // not appear.
        add("cardpick", 1, "AccNum", "10001", "Time", "2024-05-01 09:00:00", "LocationName", "图书馆", "OptName", "保卫处");
        add("cardpick", 1, "AccNum", "10002", "Time", "2024-05-02 09:00:00", "LocationName", "体育馆", "OptName", "保卫处");
        PickCard screen = (PickCard) openFromHome(loginToMain(0), R.string.pick_card);
        ListView list = screen.findViewById(R.id.pick_card_list);
        waitUntil(() -> rows(list) > 0);
        // Row 0 is the seeded notice and row 1 one already in the state, whose content is built
        // from card_pick_msg, the location name and get.
        assertEquals(2, rows(list));
        assertEquals("2024-05-01 09:00:00", text(row(list, 0), R.id.pick_card_item_time));
        assertEquals(screen.getString(R.string.card_pick_msg) + "图书馆" + screen.getString(R.string.get),
                text(row(list, 0), R.id.pick_card_content));
        assertEquals("2024-04-20 16:30:00", text(row(list, 1), R.id.pick_card_item_time));
    }

    /**
     * Goes home tab, card area more, card detail, then authority, waiting at each step for the
     * next screen.
     */
    private CardAuthority openAuthority() {
        Main main = loginToMain(0);
        click(main, R.id.main_card_area_more);
        CardDetail detail = (CardDetail) next(main);
        click(detail, R.id.card_detail_authority);
        return (CardAuthority) next(detail);
    }

    @Test
    public void cardPermissionsConsumptionWithMerchantPhotosAndDoorsPaged() {
        // Seeds 14 merchants 3101 to 3114 with photos, their 14 consume permissions and 19 door
        // permissions named 门101 to 门119.
        add("business", 14, "EPID", 1, "BusinessNum", "3#", "BusinessName", "窗口#", "PhotoVersion", 1, "Photo", PNG);
        add("consumeauth", 14, "AccNum", "10001", "EPID", 1, "BusinessNum", "3#", "Period", "08:00-20:00");
        add("doorauth", 19, "AccNum", "10001", "EPID", 1, "DoorName", "门#", "Period", "00:00-23:59");
        CardAuthority screen = openAuthority();

        ListView consume = screen.findViewById(R.id.consume_authority_list);
        // Waits for the first page of 15 and for merchant 3113's photo to be stored locally, so
        // row 14's photo can be checked.
        waitUntil(() -> rows(consume) == 15 && AppSettings.loadPhoto("3113") != null);
        assertEquals("第一食堂", text(row(consume, 0), R.id.consume_authority_item_name));
        assertNotNull(((ImageView) row(consume, 14).findViewById(R.id.consume_authority_item_photo)).getDrawable());
        scrollToEnd(consume);
        waitUntil(() -> rows(consume) > 15);
        // One more permission was already in the state, so the second page adds a single row,
        // making 16.
        assertEquals(16, rows(consume));

        click(screen, R.id.card_authority_door);
        ListView doors = screen.findViewById(R.id.door_authority_list);
        waitUntil(() -> rows(doors) == 20);
        scrollToEnd(doors);
        // The second GetDoorAuthority request brings the rest; row 20 is the last seeded door.
        waitUntil(() -> served("GetDoorAuthority") == 2 && rows(doors) > 20);
        assertEquals("门119", text(row(doors, 20), R.id.door_authority_item_name));
    }

    @Test
    public void aMerchantPhotoThatFailsLeavesTheLoadedListAsItIs() throws InterruptedException {
        CardAuthority screen = openAuthority();
        ListView consume = screen.findViewById(R.id.consume_authority_list);
        // Polls with plain sleeps until the list request has been answered.
        while (served("GetConsumeAuthority") == 0) {
            Thread.sleep(10);
        }
        // 列表已到, 照片请求在路上时, 校园超市从服务器上删去: 它的照片请求失败
        synchronized (server.state()) {
            // Runs the main looper by hand, at most 1500 rounds of 10 ms, until both rows are
            // shown, then removes merchant 2002 while the state is still locked so its photo
            // request fails.
            for (int i = 0; i < 1500 && rows(consume) < 2; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            server.state().all("business").remove(server.state().find("business", "BusinessNum", "2002"));
        }
        // Both photo requests must have been answered, one of them failed, before the list is
        // checked.
        waitUntil(() -> served("GetBusinessPhoto") == 2);
        assertEquals(2, rows(consume));
        // The failed photo must leave the loaded rows alone and the loading footer hidden.
        assertEquals(View.GONE, consume.findViewById(R.id.loadable_list_footer_content).getVisibility());
    }

    @Test
    public void meTabShowsNameAndPhotoAndAChangedPhotoGoesForReview() {
        Main main = loginToMain(2);
        assertEquals("张三", text(main, R.id.mine_name));
        // The photo drawable is the account photo the server holds, 8 pixels wide.
        assertEquals(8, ((ImageView) main.findViewById(R.id.min_photo)).getDrawable().getIntrinsicWidth());

        click(main, R.id.min_photo);
        tapDialog(R.id.image_picker_popup_album);
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, shadowOf(main).getNextStartedActivity().getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The content resolver returns the decoded bytes for the picked URI, standing in for the
        // album.
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(picked,
                () -> new ByteArrayInputStream(Base64.decode(PNG, Base64.DEFAULT)));
        // Stopping Main before delivering the result and restarting it afterwards follows the
        // order the system uses when returning from the picker.
        mainController.pause().stop();
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        mainController.restart().resume();
        assertEquals(main.getString(R.string.picture_is_pending), text(next(main), R.id.success_msg));
        // The new photo is stored as pending rather than replacing the account photo.
        assertFalse(stored("account", "AccNum", "10001", "PendingPhoto").isEmpty());
    }

    @Test
    public void meTabAccountDetailAndPagedOperationRecords() {
        // Seeds 25 records whose Time ends in 101 to 125, so the newest one, ending in 125, is
        // listed first.
        add("optrec", 25, "AccNum", "10001", "Time", "2024-03-# 10:00:00", "TypeName", "补卡", "EPID", 1);
        Main main = loginToMain(2);
        click(main, R.id.mine_detail_btn);
        View detail = next(main).getWindow().getDecorView();
        for (String shown : new String[]{"张三", "计算机学院", "110***********234"}) {
            // The detail screen shows the name, the college and the masked ID number.
            assertNotNull(shown, withText(detail, shown, TextView.class));
        }

        click(main, R.id.mine_opt);
        ListView list = next(main).findViewById(R.id.opt_rec_list);
        waitUntil(() -> rows(list) == 20);
        assertEquals("2024-03-125", text(row(list, 0), R.id.opt_rec_item_date));
        assertEquals("示例大学", text(row(list, 0), R.id.opt_rec_item_ep));
        scrollToEnd(list);
        waitUntil(() -> rows(list) > 20);
        // First page 20, second page 7: the 5 remaining seeded records plus 2 already in the
        // state.
        assertEquals(27, rows(list));
        assertEquals("2020-09-01", text(row(list, 26), R.id.opt_rec_item_date));
        assertEquals("09:00:00", text(row(list, 26), R.id.opt_rec_item_time));
    }

    @Test
    public void logoutReturnsToLoginOnce() {
        Main main = loginToMain(2);
        click(main, R.id.mine_quit);
        waitUntil(() -> served("Logout") == 1);
        // The logout dialog must have closed before the started screens are checked.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Login", startedScreen(main));
        shadowOf(main).getNextStartedActivity();
        // Taking the Login intent leaves no other started screen, so logout started Login exactly
        // once.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(main.isFinishing());
        assertFalse(AppSettings.isLoggedIn());
    }
}
