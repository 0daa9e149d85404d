/*
 * Checks the bills screens against the stub server: the bills tab grouped by month, pull to
 * refresh and paging, the type filter, month statistics with its pie chart and dividers, record
 * details, a card's own bill and the card package records. Each test logs in, opens screens by
 * following the activity each one started, waits for requests, then checks texts, icons or the
 * calls the server recorded. Records are added to the server state while holding its lock, since
 * the server answers from other threads. Refresh and chart animation run frame by frame on a moved
 * clock instead of idling the looper.
 */
package com.lanmenix.scp50;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.device.AppSettings;
import app.ui.SplitDecoration;

import com.google.android.material.tabs.TabLayout;
import com.lanmenix.smartandroid.linglongjituan.R;
import com.lanmenix.widget.PinnedHeaderExpandableListView;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stubserver.State.Rec;
import stubserver.StubServer.Call;

/** 账单与统计: 账单页, 筛选, 月账单, 明细, 卡片账单与加入记录 (issue 13). */
public class BillsTest extends ScreenTestBase {
    /**
     * Resource ids that a record's sign icon must have been created from; the first May record
     * shows MINUS and the second shows PLUS.
     */
    private static final int PLUS = 2131230942, MINUS = 2131230943;
    /**
     * The main screen reached after logging in, set by home() and used by each test to follow the
     * screens it starts.
     */
    private Activity main;

    /** zhangsan opens the app and logs in: the home tab. */
    private void home() {
        main = follow(logInFromSplash());
        waitForRequests();
    }

    /** zhangsan logs in and opens the bills tab. */
    private ExpandableListView billsTab() {
        home();
        ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(1).select();
        runFor(500);
        return main.findViewById(R.id.my_deal_list);
    }

    private List<Call> calls(String api) {
        // Calls stay in the order the server got them, so get(1) is the second request to that
        // api.
        return server.calls().stream().filter(call -> call.api.equals(api)).toList();
    }

    /** Each month shown and the number of its records. */
    private static List<String> months(ExpandableListView list) {
        List<String> found = new ArrayList<>();
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            // Each group is a map whose "Month" entry is joined with its child count, for example
            // "2024-05 3".
            found.add(((Map<?, ?>) list.getExpandableListAdapter().getGroup(i)).get("Month") + " "
                    + list.getExpandableListAdapter().getChildrenCount(i));
        }
        return found;
    }

    /** The view of a record, scrolled into sight. */
    private static View record(ExpandableListView list, int month, int index) {
        // Packed child position becomes a flat list position; setSelection scrolls that row to the
        // top and idling lays it out, so the child index is the flat position minus the first
        // visible position.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(month, index));
        list.setSelection(flat);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    private static void tap(ExpandableListView list, View row) {
        int flat = list.getPositionForView(row);
        list.performItemClick(row, flat, list.getItemIdAtPosition(flat));
        waitForRequests();
    }

    private static int icon(View row, int id) {
        ImageView icon = row.findViewById(id);
        // Answers the drawable resource id the icon was created from, compared with PLUS, MINUS or
        // a drawable id.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }


    /** A finger drags across the view from y to y + dy, slowly. */
    private static void drag(View view, float y, float dy) {
        // Twenty MOVE events 50 ms apart carry the finger dy in equal steps; drag(refresh, 150,
        // 400) moves it 20 px per step down to 550, and a negative dy moves it up to scroll a list
        // towards its end.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        for (int i = 1; i <= 20; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, MotionEvent.ACTION_MOVE, 100, y + dy * i / 20, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 100, y + dy, 0));
        // The UP at 1100 ms is followed by a second of frames so the fling or refresh animation
        // plays out.
        frames(1000);
    }

    /** Animates frame by frame: the refresh layout re-posts its scroller at once, so idle() would never end. */
    private static void frames(long millis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // 1000 ms gives 63 frames of 16 ms; after each clock step only tasks already due run.
        for (long t = 0; t < millis; t += 16) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            // At most 50 tasks per frame, so a task that re-posts itself at once cannot keep one
            // frame running forever; a zero next time means nothing is queued.
            for (int i = 0; i < 50 && !looper.getNextScheduledTaskTime().isZero()
                    && looper.getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis(); i++) {
                looper.runOneTask();
            }
        }
    }

    /** Animates until the condition holds (answers from the worker threads arrive meanwhile). */
    private static void animateUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 1500 rounds of one frame plus 10 ms of real sleep, so answers from worker threads
        // can reach the looper; the assertion fails if the condition never held.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            frames(16);
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void billsTabGroupsByMonthWithSignIconsRefreshesAndLoadsTheNextPage() throws Exception {
        ExpandableListView list = billsTab();
        // A first page of 15 records: 3 + 3 + 9.
        assertEquals(List.of("2024-05 3", "2024-04 3", "2024-03 9"), months(list));
        View first = record(list, 0, 0);
        assertEquals(List.of("03日", "12:05:10", "消费", "示例大学", "-12.50"), texts(first));
        assertEquals(MINUS, icon(first, R.id.my_deal_child_item_icon));
        assertEquals(PLUS, icon(record(list, 0, 1), R.id.my_deal_child_item_icon));

        // A June record is added before the pull so the refreshed first page starts with a new
        // month.
        synchronized (server.state()) {
            server.state().add("deal", new Rec().set("AccNum", "10001").set("CardAccNum", "20001").set("EPID", "1")
                    .set("PayRecNum", "900100").set("Time", "2024-06-01 08:00:00").set("FeeCategory", "1")
                    .set("TypeName", "消费").set("Money", "-3.00").set("WalletNum", "1").set("WalletName", "电子钱包"));
        }
        // The list must be at its top for the pull to reach the refresh layout.
        list.setSelection(0);
        PtrFrameLayout refresh = main.findViewById(R.id.my_deal_refresh_layout);
        drag(refresh, 150, 400);
        // The second GetDealRec is the refresh; waiting for the layout to stop refreshing keeps
        // the list from being read mid-update.
        animateUntil(() -> calls("GetDealRec").size() == 2 && !refresh.isRefreshing());
        frames(1000);
        // Still 15 records (1 + 3 + 3 + 8): the new June record pushes one March record out of the
        // first page.
        assertEquals(List.of("2024-06 1", "2024-05 3", "2024-04 3", "2024-03 8"), months(list));

        // Drags up from near the bottom until a third request is made, at most five tries.
        for (int i = 0; i < 5 && calls("GetDealRec").size() < 3; i++) {
            drag(list, list.getHeight() - 20, 40 - list.getHeight());
            waitForRequests();
        }
        // The next page starts at 16, after the 15 already shown; its records bring March to 10
        // and add February.
        assertEquals("16", calls("GetDealRec").get(2).p("StartNum"));
        assertEquals(List.of("2024-06 1", "2024-05 3", "2024-04 3", "2024-03 10", "2024-02 1"), months(list));
    }

    // 筛选: DealFilter 返回类型, 账单按它重新加载
    @Test
    public void filterReloadsTheBillsWithTheChosenType() {
        ExpandableListView list = billsTab();
        click(main, R.id.my_deal_filter);
        // The request intent is kept before follow takes the filter screen, so its result can be
        // handed back to main by hand.
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        Activity filter = follow(main);
        assertEquals(DealFilter.class, filter.getClass());
        click(filter, R.id.my_deal_filter_transfer);
        assertTrue(filter.isFinishing());
        // Robolectric does not deliver results between activities on its own; receiveResult passes
        // the filter's code and intent to main.
        shadowOf(main).receiveResult(request, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        waitForRequests();
        // The second GetDealRec is the reload, carrying the chosen TypeNum.
        assertEquals("-5", calls("GetDealRec").get(1).p("TypeNum"));
        assertEquals(List.of("2024-04 1"), months(list));
        assertEquals(List.of("20日", "10:00:00", "转账", "示例大学", "-30.00"), texts(record(list, 0, 0)));
    }

    // 月账单: 各类合计, 消费画成饼图, 每个钱包一行
    @Test
    @Config(qualifiers = "h1200dp")
    public void monthStatisticsDrawTheSumsAsAPieAndListEachWallet() {
        ExpandableListView list = billsTab();
        // Tapping the header row of group 0 (May) opens that month's statistics.
        tap(list, list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(0))));
        Activity statistics = follow(main);
        waitForRequests();
        runFor(100);
        // The month is sent as two-digit year and month, "2405" for 2024-05.
        assertEquals("2405", calls("GetDealSum").get(0).p("Month"));
        assertEquals(List.of("05", "2024"), shown(statistics, R.id.deal_statistics_month, R.id.deal_statistics_year));
        RecyclerView rows = statistics.findViewById(R.id.deal_statistics_list);
        List<List<String>> shown = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            shown.add(texts(rows.getChildAt(i)));
        }
        // Each group starts with its heading row and total, then one row per item; the wallet
        // group's heading has an empty amount.
        assertEquals(List.of(List.of("消费", "-21.50"), List.of("第一食堂", "-12.50"), List.of("学院餐厅", "-9.00"),
                List.of("充值", "50.00"), List.of("中国工商银行", "50.00"),
                List.of("钱包统计", ""), List.of("电子钱包", "37.50"), List.of("电子钱包", "-9.00")), shown);
        assertEquals(R.drawable.icbc, icon(rows.getChildAt(4), R.id.statistics_item_icon));

        View chart = statistics.findViewById(R.id.statistics_item_chart);
        // 画布记下各段弧 (起点, 角度, 画笔); 画笔是同一支, 所以它的颜色在画的那一刻记下
        List<Integer> paintColors = new ArrayList<>();
        // The canvas records arcs through its shadow; the colour is copied here because every arc
        // uses the same Paint object.
        Canvas canvas = new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawArc(RectF oval, float start, float sweep, boolean useCenter, Paint paint) {
                paintColors.add(paint.getColor());
                super.drawArc(oval, start, sweep, useCenter, paint);
            }
        };
        chart.draw(canvas);
        List<String> arcs = new ArrayList<>();
        for (int i = 0; i < shadowOf(canvas).getArcPaintHistoryCount(); i++) {
            ShadowCanvas.ArcPaintHistoryEvent arc = shadowOf(canvas).getDrawnArc(i);
            arcs.add(paintColors.get(i) + " " + arc.startAngle + " " + arc.sweepAngle);
        }
        int[] colors = statistics.getResources().getIntArray(R.array.chart_colors);
        // 第一食堂 -12.50 从 3 点钟方向顺时针画 209.3 度, 学院餐厅 -9.00 是其余部分; 每段多画 1 度盖住接缝
        assertEquals(List.of(colors[0] + " 0.0 210.3", colors[1] + " 209.3 151.7", colors[0] + " 360.0 2.0"), arcs);
    }

    // 月账单往下翻过第一行后, 整条分隔线仍画在每组的首行 (消费, 充值, 钱包统计) 之上, 不画在组内行之上
    @Test
    public void monthStatisticsDividersStayOnTheGroupsWhenScrolled() throws Exception {
        ExpandableListView list = billsTab();
        tap(list, list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(0))));
        Activity statistics = follow(main);
        waitForRequests();
        RecyclerView rows = statistics.findViewById(R.id.deal_statistics_list);
        // Scrolling by the second row's top moves the first row out of view; the later assertion
        // checks this happened.
        rows.scrollBy(0, rows.getChildAt(1).getTop());
        runFor(100);
        // 分隔线是一张图: 画它时记下它的位置
        Field field = SplitDecoration.class.getDeclaredField("divider");
        field.setAccessible(true);
        Drawable divider = (Drawable) field.get(rows.getItemDecorationAt(0));
        List<Integer> lineBottoms = new ArrayList<>();
        Canvas canvas = new Canvas(Bitmap.createBitmap(rows.getWidth(), rows.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                // Only full-width divider bounds are recorded; at draw time the bounds hold where
                // that line is placed.
                if (divider.getBounds().width() == rows.getWidth()) {
                    lineBottoms.add(divider.getBounds().bottom);
                }
                super.drawBitmap(bitmap, left, top, paint);
            }
        };
        rows.draw(canvas);
        // Confirms the first row is really scrolled off, otherwise the test would not cover the
        // scrolled case.
        assertTrue(rows.getChildAdapterPosition(rows.getChildAt(0)) > 0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Rows of view type 2 are the ones expected to carry a full line at their top; the
            // row's texts name any row that fails.
            boolean groupStart = rows.getAdapter().getItemViewType(rows.getChildAdapterPosition(row)) == 2;
            assertEquals(texts(row).toString(), groupStart, lineBottoms.contains(row.getTop()));
        }
    }

    // 明细: 消费, 充值, 补助, 转账各开其明细页, 显示服务器给的字段
    @Test
    public void eachKindOfRecordOpensItsDetailWithTheServersFields() {
        ExpandableListView list = billsTab();
        // Each tap starts a detail screen; following it before the next tap keeps each detail
        // screen matched to its record.
        tap(list, record(list, 0, 0));
        Activity consume = follow(main);
        assertEquals(List.of("-12.50", "电子钱包", "消费", "2024-05-03 12:05:10", "100.00", "第一食堂", "一食堂1号机", "示例大学"),
                shown(consume, R.id.consume_detail_money, R.id.consume_detail_wallet_name, R.id.consume_detail_type,
                        R.id.consume_detail_time, R.id.consume_detail_balance, R.id.consume_detail_business,
                        R.id.consume_detail_terminal, R.id.consume_detail_ep));
        tap(list, record(list, 0, 1));
        Activity recharge = follow(main);
        assertEquals(List.of("+50.00", "112.50", "中国工商银行", "6222 **** **** 3445", "银行卡充值"),
                shown(recharge, R.id.recharge_detail_money, R.id.recharge_detail_balance, R.id.recharge_detail_bank_name,
                        R.id.recharge_detail_bank_card_num, R.id.recharge_detail_ditch));
        tap(list, record(list, 1, 0));
        Activity subsidy = follow(main);
        assertEquals(List.of("+20.00", "补助钱包", "2024-04-28 08:00:00", "已领取", "202404"),
                shown(subsidy, R.id.subsidy_detail_money, R.id.subsidy_detail_wallet_name, R.id.subsidy_detail_time,
                        R.id.subsidy_detail_status, R.id.subsidy_detail_batch));
        tap(list, record(list, 1, 1));
        Activity transfer = follow(main);
        assertEquals(List.of("-30.00", "转账", "62.50", "李四"), shown(transfer, R.id.transfer_detail_money,
                R.id.transfer_detail_type, R.id.transfer_detail_balance, R.id.transfer_detail_wallet_other));
        // Every detail api got the record number of the row that was tapped, in tap order.
        assertEquals(List.of("900001", "900002", "900003", "900005"), Stream.of("GetConsumptionDetail", "GetRechargeDetail",
                "GetSubsidyDetail", "GetTransferDetail").map(api -> calls(api).get(0).p("PayRecNum")).toList());
    }

    // 卡片账单: 首页卡片 -> 卡详情 -> 账单, 只有这张卡 (单位) 的记录
    @Test
    public void cardBillListsOnlyThatUnitsRecords() {
        home();
        click(main, R.id.main_card_area_more);
        Activity card = follow(main);
        click(card, R.id.card_detail_bill);
        Activity bill = follow(card);
        waitForRequests();
        // The card's bill is the second GetDealRec recorded, and it asks only for that card's
        // EPID.
        assertEquals("1", calls("GetDealRec").get(1).p("EPID"));
        ExpandableListView list = bill.findViewById(R.id.my_deal_list);
        assertEquals(List.of("2024-05 2", "2024-04 3", "2024-03 10"), months(list));
    }

    // 加入记录: 卡包 -> 加入记录, 第二页接在第一页后面
    @Test
    public void cardPackageRecordsPageOnByAppending() {
        synchronized (server.state()) {
            // Sixteen extra records for the card package, so the list has more than one page.
            for (int i = 0; i < 16; i++) {
                server.state().add("apply", new Rec().set("AccNum", "10001").set("CardAccNum", "20001").set("EPID", "3")
                        .set("TypeName", "申请加卡").set("Status", "待审核").set("ApplyTime", "2023-08-" + (10 + i) + " 09:00:00"));
            }
        }
        home();
        RecyclerView home = main.findViewById(R.id.main_page_recycler_view);
        for (int i = 0; i < home.getChildCount(); i++) {
            // 生活服务的名字取自应用的资源
            if (texts(home.getChildAt(i)).equals(List.of(main.getApplication().getString(R.string.card_package)))) {
                home.getChildAt(i).performClick();
            }
        }
        Activity cardPackage = follow(main);
        click(cardPackage, R.id.card_package_record);
        Activity records = follow(cardPackage);
        waitForRequests();
        ListView list = records.findViewById(R.id.cp_record_list);
        // The adapter holds one row more than the records; 15 records come on the first page.
        assertEquals(15, list.getAdapter().getCount() - 1);
        for (int i = 0; i < 5 && calls("GetAuditingRecord").size() < 2; i++) {
            drag(list, list.getHeight() - 20, 40 - list.getHeight());
            waitForRequests();
        }
        // The second page starts at 15; adding its rows gives 17 records, appended after the first
        // page.
        assertEquals("15", calls("GetAuditingRecord").get(1).p("StartNum"));
        assertEquals(17, list.getAdapter().getCount() - 1);
        assertEquals(List.of("示例学院", "申请加卡", "2023-09-05 11:00:00", "已通过"),
                texts(list.getAdapter().getView(0, null, list)).subList(0, 4));
    }

    // 卡片账单: 第一页没取到 (没有网络), 网络恢复后拉到底部, 列表重新取第一页
    @Test
    public void cardBillAsksForTheFirstPageAgainWhenTheFailedListIsPulled() {
        logIn("zhangsan", "123456");
        // Nothing answers at port 1 on this address, so the first request fails and records no
        // call.
        AppSettings.setServerAddress("http://127.0.0.1:1/app");   // 没有网络
        Activity bill = start(EpBill.class, new Intent(RuntimeEnvironment.getApplication(), EpBill.class).putExtra("EPID", "1"));
        waitForRequests();
        PinnedHeaderExpandableListView list = bill.findViewById(R.id.my_deal_list);
        // With the first page failed the list has no months.
        assertEquals(List.of(), months(list));
        AppSettings.setServerAddress(server.address());
        // Called directly as if the finger lifted at the end of the list.
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);   // 手指离开底部
        waitForRequests();
        // The retry is the first call the server saw, and it asks for the first page again instead
        // of the next one.
        assertEquals("1", calls("GetDealRec").get(0).p("StartNum"));
        assertEquals(List.of("2024-05 2", "2024-04 3", "2024-03 10"), months(list));
    }

    /** The month's statistics screen, its rows laid out; returns the pie chart. */
    private static View monthChart(String month) {
        // Opens the statistics screen straight from an intent with the extras it reads, for the
        // given month.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DealStatistics.class)
                .putExtra("EPID", "0").putExtra("Month", month).putExtra("CardAccNum", "10001").putExtra("AccType", "1");
        Activity statistics = start(DealStatistics.class, intent);
        waitForRequests();
        // Running 100 ms lets the rows and chart be laid out before the chart is returned.
        runFor(100);
        return statistics.findViewById(R.id.statistics_item_chart);
    }

    /**
     * Adds one consumption record with a business name to the server state, under its lock.
     */
    private void addDeal(String payRecNum, String time, String business, String money) {
        synchronized (server.state()) {
            server.state().add("deal", new Rec().set("AccNum", "10001").set("CardAccNum", "20001").set("EPID", "1")
                    .set("PayRecNum", payRecNum).set("Time", time).set("FeeCategory", "1").set("TypeName", "消费")
                    .set("Money", money).set("WalletNum", "1").set("WalletName", "电子钱包").set("BusinessName", business));
        }
    }

    // 饼图: 重画时各标签位置不变; 各项都是零时也能画 (最后一项画满一圈)
    @Test
    @Config(qualifiers = "h1200dp")
    public void pieChartDrawsTheSameLabelsEachTimeAndDrawsAMonthOfZeroSums() {
        // July has three sums of 1, 30 and 1; August has two sums of zero.
        addDeal("900201", "2024-07-03 08:00:00", "校园超市", "-1.00");
        addDeal("900202", "2024-07-02 08:00:00", "第一食堂", "-30.00");
        addDeal("900203", "2024-07-01 08:00:00", "学院餐厅", "-1.00");
        addDeal("900204", "2024-08-02 08:00:00", "校园超市", "0.00");
        addDeal("900205", "2024-08-01 08:00:00", "第一食堂", "0.00");
        logIn("zhangsan", "123456");
        View chart = monthChart("2024-07");
        List<String> labels = new ArrayList<>();
        // drawText is overridden to record each label and its position without drawing it.
        Canvas canvas = new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                labels.add(text + " " + x + " " + y);
            }
        };
        chart.draw(canvas);
        List<String> first = new ArrayList<>(labels);
        labels.clear();
        chart.draw(canvas);
        assertEquals(6, first.size());
        // Drawing the same chart twice must place the six labels exactly the same.
        assertEquals(first, labels);

        View zero = monthChart("2024-08");
        Canvas zeroCanvas = new Canvas(Bitmap.createBitmap(zero.getWidth(), zero.getHeight(), Bitmap.Config.ARGB_8888));
        zero.draw(zeroCanvas);
        List<String> arcs = new ArrayList<>();
        for (int i = 0; i < shadowOf(zeroCanvas).getArcPaintHistoryCount(); i++) {
            arcs.add(shadowOf(zeroCanvas).getDrawnArc(i).startAngle + " " + shadowOf(zeroCanvas).getDrawnArc(i).sweepAngle);
        }
        // With both sums zero the first item sweeps 0 plus the 1 degree overlap, the last item a
        // full circle plus 1, followed by the 2 degree arc at 360.
        assertEquals(List.of("0.0 1.0", "0.0 361.0", "360.0 2.0"), arcs);
    }

    private static List<String> shown(Activity screen, int... ids) {
        List<String> found = new ArrayList<>();
        for (int id : ids) {
            // Texts of the given views, in the order of the ids.
            found.add(((TextView) screen.findViewById(id)).getText().toString());
        }
        return found;
    }
}
