/*
 * Shows the account's deal records as month groups with their records beneath, loaded page by page
 * from the GetDealRec service. reloadDeals resets pageStart and both lists, then starts flag 1.
 * runRequest sends that page, and onSuccess passes it to onDataLoaded, which formats months and
 * icons, merges the page into groups and children, and advances pageStart. onLoadMore repeats flag
 * 1 until pageStart passes the reported AllRecSum, while the loading field keeps one list request
 * at a time. Tapping a month opens DealStatistics; tapping a record stores it, asks one of four
 * detail services by its FeeCategory, and openDetail then starts the matching detail screen.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import app.ui.BindingExpandableAdapter;
import app.core.ActivityHelper;
import app.core.RequestBuilder;
import app.device.AppSettings;
import app.listener.ActionListener;
import app.listener.LoadMoreListener;

import com.lanmenix.smartandroid.linglongjituan.R;
import com.lanmenix.widget.PinnedHeaderExpandableListView;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.HashMap;

public class EpBill extends BaseActivity implements ActionListener, ExpandableListView.OnGroupClickListener,
        ExpandableListView.OnChildClickListener,
        LoadMoreListener, PtrHandler, PinnedHeaderExpandableListView.OnHeaderUpdateListener {
    private PinnedHeaderExpandableListView listView;
    private PtrClassicFrameLayout refreshLayout;
    private ActivityHelper requester;
    /**
     * The record last tapped in onChildClick. putCommonExtras reads its Day, Time, Money, TypeName
     * and EPName once a detail response has arrived.
     */
    private HashMap<String, String> selectedItem;
    /**
     * Set while a list request is in flight, so onLoadMore does not start a second one. Success and
     * failure both clear it.
     */
    private boolean loading;
    /**
     * "0" means the user's own account: onGroupClick then sends the app account number with
     * AccType 1, and any other value is sent as CardAccNum with AccType 2. onCreate falls back to
     * "0" when the EPID extra is null or empty.
     */
    private String epId = "0";
    /**
     * Record number of the tapped record, passed to every detail request for flags 2 to 5.
     */
    private String payRecNum;
    /**
     * Month of the tapped record's group, already in yyyy-MM form, joined with the day in
     * putCommonExtras.
     */
    private String selectedMonth;
    private BindingExpandableAdapter adapter;
    /**
     * Month rows shown by the adapter; children holds one record list at the same index as each
     * group. initAdapter hands both lists to the adapter, so they are cleared and added to in
     * place, never replaced.
     */
    private ArrayList<HashMap<String, String>> groups;
    private ArrayList<ArrayList<HashMap<String, String>>> children;
    /**
     * 1-based start index of the next page. Each response advances it by 15, the page size sent in
     * runRequest.
     */
    private int pageStart = 1;

    //将月份格式化为yyyy-MM，并按金额正负设置图标。
    private void formatRecords(ArrayList<HashMap<String, String>> groups,
                               ArrayList<ArrayList<HashMap<String, String>>> children) {
        // children must have an entry for every group index, or children.get throws.
        for (int i = 0; i < groups.size(); i++) {
            ArrayList<HashMap<String, String>> monthRecords = children.get(i);
            String monthStr = groups.get(i).get("Month");
            if (monthStr == null) {
                continue;
            }
            // The month string must have at least six characters, or substring throws. A group
            // with no Month is skipped together with its records, which then get no Icon.
            monthStr = monthStr.substring(0, 4) + "-" + monthStr.substring(4, 6);
            groups.get(i).put("Month", monthStr);
            for (int j = 0; j < monthRecords.size(); j++) {
                HashMap<String, String> item = monthRecords.get(j);
                String amount = item.get("Money");
                if (amount != null && !amount.startsWith("-")) {
                    //为正时显示加号图标
                    item.put("Icon", "" + R.drawable.green_add);
                } else {
                    //为负或为空时显示减号图标
                    item.put("Icon", "" + R.drawable.red_minus);
                }
            }
        }
    }

    //1为账单列表请求，其余为各类明细请求
    @Override
    public void onSuccess(int flag) {
        switch (flag) {
            case 1:
                onDataLoaded();
                // refreshComplete comes after onDataLoaded because onDataLoaded checks
                // isRefreshing to decide whether to drop the old rows first.
                refreshLayout.refreshComplete();
                loading = false;
                break;
            default:
                // Flags 2 to 5 are detail responses, which openDetail reads back from requester.
                openDetail(flag);
                break;
        }
    }

    private void onDataLoaded() {
        if (refreshLayout.isRefreshing()) {
            //如果要刷新，清除所有列表数据
            groups.clear();
            children.clear();
        }
        // These locals shadow the fields. The page is parsed into fresh lists and then merged, so
        // a page whose first month continues the last shown month joins that group instead of
        // repeating it.
        ArrayList<HashMap<String, String>> groups = new ArrayList<>();
        ArrayList<ArrayList<HashMap<String, String>>> children = new ArrayList<>();
        requester.queryRows("GetDealRec", groups);
        requester.queryNestedTables("GetDealRec", children);
        // A page with no groups or no record lists leaves the shown data untouched but still ends
        // the loading footer.
        if (groups.size() != 0 && children.size() != 0) {
            formatRecords(groups, children);
            mergeRecords(groups, children);
            //通知ExpandableListView数据改变
            adapter.notifyDataSetChanged();
            //默认展开所有分组
            for (int i = 0; i < this.groups.size(); i++) {
                listView.expandGroup(i);
            }
        }
        listView.loadFinish();
        listView.setHeaderVisibility(true);
        // This advances even for an empty page, so onLoadMore stops once pageStart passes AllRecSum.
        pageStart += 15;
    }

    private void openDetail(int flag) {
        Intent intent = new Intent();
        // Common extras are added before the class is set. For a flag outside 2 to 5 the method
        // returns without starting anything.
        putCommonExtras(intent);
        switch (flag) {
            case 2:
                intent.setClass(this, ConsumeDetail.class);
                putConsumptionExtras(intent);
                break;
            case 3:
                intent.setClass(this, RechargeDetail.class);
                putRechargeExtras(intent);
                break;
            case 4:
                intent.setClass(this, SubsidyDetail.class);
                putSubsidyExtras(intent);
                break;
            case 5:
                intent.setClass(this, TransferDetail.class);
                putTransferExtras(intent);
                break;
            default:
                return;
        }
        startActivity(intent);
    }



    @Override
    public void onFailure(int flag) {
        // Flag 1 ends the refresh and shows the error in the list footer. Clearing loading lets
        // onLoadMore try again. Detail requests only show the message.
        requester.dismissProgressDialog();
        if (flag == 1) {
            refreshLayout.refreshComplete();
            listView.loadError(requester.getLastMessage());
            loading = false;
        } else {
            requester.showLastMessage();
        }
    }

    /**
     * Compares the Month of the last shown group with the first incoming group. It returns false
     * when either list is empty or either Month is null, and it must run before the new groups are
     * appended.
     */
    private boolean isSameMonthAsLast(ArrayList<HashMap<String, String>> groups) {
        if (this.groups.size() == 0 || groups.size() == 0) {
            return false;
        }
        String month = this.groups.get(this.groups.size() - 1).get("Month");
        String newMonth = groups.get(0).get("Month");
        if (month != null && newMonth != null) {
            return month.equals(newMonth);
        }
        return false;
    }

    @Override
    public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long l) {
        Intent intent = new Intent(EpBill.this, DealStatistics.class);
        intent.putExtra("EPID", epId);
        intent.putExtra("Month", groups.get(groupPosition).get("Month"));
        if (epId.equals("0")) {
            intent.putExtra("CardAccNum", AppSettings.getAccNum());
            intent.putExtra("AccType", "1");
        } else {
            intent.putExtra("CardAccNum", epId);
            intent.putExtra("AccType", "2");
        }
        intent.putExtra("Month", groups.get(groupPosition).get("Month"));
        // Uses request code 6. onActivityResult reloads on any result that carries data, whatever
        // the code.
        startActivityForResult(intent, 6);
        return true;
    }

    //点击明细时按费用类别请求详情
    @Override
    public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l) {
        ArrayList<HashMap<String, String>> groupChildren = children.get(groupPosition);
        HashMap<String, String> selectedItem = groupChildren.get(childPosition);
        // Stored before the request, because runRequest and openDetail read the selection later,
        // in the callbacks.
        this.selectedItem = selectedItem;
        String feeCategory = selectedItem.get("FeeCategory");
        selectedMonth = groups.get(groupPosition).get("Month");
        payRecNum = selectedItem.get("PayRecNum");
        // A record without FeeCategory stays selected but sends no request; the click is still
        // consumed.
        if (feeCategory == null) {
            return true;
        }
        requestByFeeCategory(feeCategory);
        return true;
    }

    private void requestByFeeCategory(String category) {
        int categoryInt;
        // Maps FeeCategory "1" to "4" through an index 0 to 3 onto request flags 2 to 5
        // (consumption, recharge, subsidy, transfer). Any other category sends nothing.
        switch (category) {
            case "1":
                categoryInt = 0;
                break;
            case "2":
                categoryInt = 1;
                break;
            case "3":
                categoryInt = 2;
                break;
            case "4":
                categoryInt = 3;
                break;
            default:
                categoryInt = -1;
                break;
        }
        switch (categoryInt) {
            case 0:
                requester.startRequestThread(this, 2);
                break;
            case 1:
                requester.startRequestThread(this, 3);
                break;
            case 2:
                requester.startRequestThread(this, 4);
                break;
            case 3:
                requester.startRequestThread(this, 5);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ep_bill);
        requester = new ActivityHelper(this);
        setTitleBar(getString(R.string.bill_page));
        listView = findViewById(R.id.my_deal_list);
        refreshLayout = findViewById(R.id.my_deal_refresh_layout);
        refreshLayout.setPtrHandler(this);
        // initAdapter must run before reloadDeals, which clears the lists it creates and notifies
        // its adapter.
        initAdapter();
        listView.setOnLoadingListener(this);
        epId = getIntent().getStringExtra("EPID");
        if (epId == null || epId.equals("")) {
            epId = "0";
        }
        reloadDeals();
    }

    //新数据的第一个月与已有的最后一个月相同时，把其明细合并到最后一组
    private void mergeRecords(ArrayList<HashMap<String, String>> groupsToAdd,
                              ArrayList<ArrayList<HashMap<String, String>>> childrenToAdd) {
        // appendRecords runs first so the month check sees only the shown groups. Example: shown
        // groups end with month M and the page has groups M and N with record lists a and b. Only
        // N is appended, a is added to the end of M's records, and b becomes N's list.
        boolean sameMonth = appendRecords(groupsToAdd);
        for (int i = 0; i < childrenToAdd.size(); i++) {
            if (i == 0 && sameMonth) {
                children.get(children.size() - 1).addAll(childrenToAdd.get(0));
            } else {
                children.add(childrenToAdd.get(i));
            }
        }
    }

    private boolean appendRecords(ArrayList<HashMap<String, String>> groups) {
        // n is 1 when the page's first group repeats the last shown month, so that group is
        // skipped.
        int n = isSameMonthAsLast(groups) ? 1 : 0;
        for (int i = n; i < groups.size(); i++) {
            this.groups.add(groups.get(i));
        }
        return n == 1;
    }

    private void initAdapter() {
        groups = new ArrayList<>();
        children = new ArrayList<>();
        adapter = new BindingExpandableAdapter(
                this,
                groups,
                R.layout.my_deal_group_item,
                new String[]{"Month"},
                new int[]{R.id.my_deal_group_item_month},
                children,
                R.layout.my_deal_child_item,
                new String[]{"Day", "Time", "Icon",
                        "TypeName", "EPName", "Money"},
                new int[]{R.id.my_deal_child_item_day,
                        R.id.my_deal_child_item_time,
                        R.id.my_deal_child_item_icon,
                        R.id.my_deal_child_item_type,
                        R.id.my_deal_child_item_ep,
                        R.id.my_deal_child_item_money}
        );
        listView.setAdapter(adapter);
        listView.setOnGroupClickListener(this);
        listView.setOnChildClickListener(this);
        listView.setOnHeaderUpdateListener(this);
        // The pinned month header stays hidden until onDataLoaded has handled the first page.
        listView.setHeaderVisibility(false);
    }

    private void reloadDeals() {
        // Starts again from the first record. Clearing and notifying first empties the list on
        // screen while the request runs.
        pageStart = 1;
        groups.clear();
        children.clear();
        adapter.notifyDataSetChanged();
        listView.showFooterView();
        requester.startRequestThread(this, 1);
    }

    private void putCommonExtras(Intent intent) {
        String day = selectedItem.get("Day");
        //没有日期时不处理
        if (day == null) {
            return;
        }
        // Removes every occurrence of Day's last character, not only the last position; for
        // example, a Day of "07d" gives "07". The result is sent as "month-day time". With no Day,
        // no common extras are added at all.
        String dayStr = "" + day.charAt(day.length() - 1);
        dayStr = day.replace(dayStr, "");
        String time = selectedMonth + "-" + dayStr;
        intent.putExtra("Time", time + " " + selectedItem.get("Time"));
        intent.putExtra("Money", selectedItem.get("Money"));
        intent.putExtra("TypeName", selectedItem.get("TypeName"));
        intent.putExtra("EPName", selectedItem.get("EPName"));
    }

    /**
     * Like the other put*Extras builders, this reads fields from the detail response held by
     * requester, so it must run only after that request succeeded, as openDetail does.
     */
    private void putTransferExtras(Intent intent) {
        String walletName = requester.queryField("GetTransferDetail", "WalletName");
        String walletMoney = requester.queryField("GetTransferDetail", "WalletMoney");
        String accName = requester.queryField("GetTransferDetail", "AccName");
        intent.putExtra("WalletName", walletName);
        intent.putExtra("WalletMoney", walletMoney);
        intent.putExtra("AccName", accName);
    }

    private void putSubsidyExtras(Intent intent) {
        String walletName = requester.queryField("GetSubsidyDetail", "WalletName");
        String walletMoney = requester.queryField("GetSubsidyDetail", "WalletMoney");
        String batchNum = requester.queryField("GetSubsidyDetail", "BatchNum");
        String status = requester.queryField("GetSubsidyDetail", "Status");
        intent.putExtra("WalletName", walletName);
        intent.putExtra("WalletMoney", walletMoney);
        intent.putExtra("BatchNum", batchNum);
        intent.putExtra("Status", status);
    }

    private void putRechargeExtras(Intent intent) {
        String walletName = requester.queryField("GetRechargeDetail", "WalletName");
        String walletMoney = requester.queryField("GetRechargeDetail", "WalletMoney");
        String bankName = requester.queryField("GetRechargeDetail", "BankName");
        String bankCardNum = requester.queryField("GetRechargeDetail", "BankCardNum");
        String transInterfaceType = requester.queryField("GetRechargeDetail",
                "TransInterfaceType");
        intent.putExtra("WalletName", walletName);
        intent.putExtra("WalletMoney", walletMoney);
        intent.putExtra("BankName", bankName);
        intent.putExtra("BankCardNum", bankCardNum);
        intent.putExtra("TransInterfaceType", transInterfaceType);
    }

    private void putConsumptionExtras(Intent intent) {
        String walletName = requester.queryField("GetConsumptionDetail", "WalletName");
        String walletMoney = requester.queryField("GetConsumptionDetail", "WalletMoney");
        String deviceName = requester.queryField("GetConsumptionDetail", "DeviceName");
        String businessName = requester.queryField("GetConsumptionDetail", "BusinessName");
        intent.putExtra("WalletName", walletName);
        intent.putExtra("WalletMoney", walletMoney);
        intent.putExtra("DeviceName", deviceName);
        intent.putExtra("BusinessName", businessName);
    }

    @Override
    public boolean runRequest(int flag) {
        switch (flag) {
            case 2:
                return requester.sendRequest("GetConsumptionDetail", RequestBuilder.buildDetailRequest(payRecNum));
            case 3:
                return requester.sendRequest("GetRechargeDetail", RequestBuilder.buildDetailRequest(payRecNum));
            case 4:
                return requester.sendRequest("GetSubsidyDetail", RequestBuilder.buildDetailRequest(payRecNum));
            case 5:
                return requester.sendRequest("GetTransferDetail", RequestBuilder.buildDetailRequest(payRecNum));
            case 1:
                // Set here as well, because reloadDeals starts the first page without going
                // through onLoadMore.
                loading = true;
                // The page request sends pageStart as the start index and 15 as the page size; the
                // other fixed arguments are passed as given.
                String accNum = AppSettings.getAccNum();
                return requester.sendRequest("GetDealRec", RequestBuilder.buildDealRecRequest(accNum, "0", epId,
                        "0", "-1", pageStart + "", "15"));
            default:
                return false;
        }
    }

    @Override
    public void updatePinnedHeader(View focusedChild, int firstVisibleGroupPos) {
        // With no groups there is nothing to show; otherwise firstVisibleGroupPos indexes groups
        // directly.
        if (groups == null || groups.size() == 0) {
            return;
        }
        TextView monthView = focusedChild.findViewById(R.id.my_deal_group_item_month);
        monthView.setText(groups.get(firstVisibleGroupPos).get("Month"));
    }

    @Override
    public View getPinnedHeader() {
        // The decor root is passed only so the inflated layout gets layout parameters.
        // attachToRoot is false, and the width is then set to match the parent.
        View monthItem = LayoutInflater.from(this)
                .inflate(R.layout.my_deal_group_item,
                        (ViewGroup) getWindow().getDecorView().getRootView(), false);
        monthItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return monthItem;
    }

    @Override
    public void onLoadMore() {
        if (loading) {
            return;
        }
        // Uses the total from the last GetDealRec response; without one (the first page failed)
        // the page is asked for again. With 30 records, pageStart is 31 after two pages, so the
        // next call stops.
        String recordCount = requester.queryField("GetDealRec", "AllRecSum");
        // A non-numeric AllRecSum makes parseInt throw NumberFormatException.
        if (recordCount != null && !recordCount.isEmpty() && Integer.parseInt(recordCount) < pageStart) {
            listView.loadFinish();
            return;
        }
        loading = true;
        requester.startRequestThread(this, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning without data, for example by Back, keeps the list as it is. Any result with
        // data hides the header and reloads from the first page.
        if (data == null) {
            return;
        }
        listView.setHeaderVisibility(false);
        reloadDeals();
    }

    @Override
    public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
        // A pull-down reloads from page one; onDataLoaded then sees isRefreshing and clears the
        // lists again before adding the new page.
        reloadDeals();
    }

    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout ptrFrameLayout,
                                     View content, View header) {
        // Pull-to-refresh starts only when the library's default check finds the list content can
        // be pulled down.
        return PtrDefaultHandler.checkContentCanBePulledDown(ptrFrameLayout, content, header);
    }
}
