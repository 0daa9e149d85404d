/*
 * Shows an account's transaction records as month groups in a pinned-header expandable list, with
 * pull-to-refresh, paged loading and a filter screen. Work is keyed by a what code: 1 fetches a
 * page of records, and 2 to 5 fetch one record's detail. runRequest builds the request for a code,
 * and onSuccess or onFailure handles its outcome. Pages arrive through loadDeals, which formats
 * them and appends them to groups and children, the same lists the adapter was given, merging a
 * month split across two pages. A child click stores the chosen record in fields and requests its
 * detail by fee category; a successful detail request opens the matching detail screen with extras
 * from both the record and the response.
 */
package com.lanmenix.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.core.ActivityHelper;
import app.core.RequestBuilder;
import app.device.AppSettings;
import app.listener.ActionListener;
import app.listener.LoadMoreListener;
import app.ui.BindingExpandableAdapter;

import com.lanmenix.scp50.ConsumeDetail;
import com.lanmenix.scp50.DealFilter;
import com.lanmenix.scp50.DealStatistics;
import com.lanmenix.scp50.RechargeDetail;
import com.lanmenix.scp50.SubsidyDetail;
import com.lanmenix.scp50.TransferDetail;
import com.lanmenix.smartandroid.linglongjituan.R;
import com.lanmenix.widget.PinnedHeaderExpandableListView;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.HashMap;

public class DealFragment extends Fragment implements ActionListener, ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener,
        LoadMoreListener, View.OnClickListener, PtrHandler, PinnedHeaderExpandableListView.OnHeaderUpdateListener {
    private LayoutInflater inflater;
    private ViewGroup container;
    private Context context;
    private ActivityHelper requester;
    private PtrClassicFrameLayout refreshLayout;
    private PinnedHeaderExpandableListView listView;
    private TextView errorView;
    private View rootView;
    private BindingExpandableAdapter adapter;
    /**
     * Each group map holds one month; children holds that month's record maps at the same index.
     * Both lists are created once in setupAdapter and handed to the adapter, so they are only
     * cleared and appended to, never reassigned.
     */
    private ArrayList<HashMap<String, String>> groups;
    private ArrayList<ArrayList<HashMap<String, String>>> children;
    private HashMap<String, String> selectedItem;
    /**
     * Type filter sent with every page request and passed to the statistics screen; it starts at
     * -1 and is replaced by the TypeNum returned from the filter screen.
     */
    private String typeNum = "-1";
    private int pageIndex = 1;
    /**
     * A value of 0 makes group clicks count records for the whole account rather than for one
     * card.
     */
    private String epId = "0";
    private String walletType;
    private String selectedMonth;
    private String payRecNum;
    /**
     * True while a page request is in flight. reloadDeals and onLoadMore set it, and onSuccess or
     * onFailure for code 1 clear it, so onLoadMore cannot start a second page request.
     */
    private boolean loading;

    /**
     * Rewrites each group's Month from six characters yyyyMM to yyyy-MM and gives every child an
     * Icon holding a drawable id as text, chosen by the sign of Money, for the adapter to bind. A
     * Month shorter than six characters makes substring throw; a null Month or Money returns at
     * once, leaving later groups and children unprocessed.
     */
    private void formatRecords(ArrayList<HashMap<String, String>> groups, ArrayList<ArrayList<HashMap<String, String>>> children) {
        for (int i = 0; i < groups.size(); i++) {
            ArrayList<HashMap<String, String>> child = children.get(i);
            String month = groups.get(i).get("Month");
            if (month == null) return;
            month = month.substring(0,4) + "-" + month.substring(4,6);
            groups.get(i).put("Month", month);
            for (int j = 0; j < child.size(); j++) {
                HashMap<String, String> record = child.get(j);
                String money = record.get("Money");
                if (money == null) return;
                String icon;
                if (money.startsWith("-")) {
                    // 负号，显示减号
                    icon = "" + R.drawable.red_minus;
                } else {
                    // 没负号，显示加号
                    icon = "" + R.drawable.green_add;
                }
                record.put("Icon", icon);
            }
        }
    }

    private void loadDeals() {
        // This clears only during pull-to-refresh. onSuccess therefore calls loadDeals
        // before refreshComplete, so isRefreshing is still true here.
        if (refreshLayout.isRefreshing()) {
            groups.clear();
            children.clear();
        }
        // These locals shadow the fields; they receive only the newest response, which
        // appendGroups then merges into the fields.
        ArrayList<HashMap<String, String>> groups = new ArrayList<>();
        ArrayList<ArrayList<HashMap<String, String>>> children = new ArrayList<>();
        requester.queryRows("GetDealRec", groups);
        requester.queryNestedTables("GetDealRec", children);
        // 消费流水记录不为空时才合并数据
        if (groups.size() != 0 && children.size() != 0) {
            // 格式化年与月之间的"-"
            formatRecords(groups, children);
            // Formatting must come first: existing groups already hold yyyy-MM months, so
            // isSameMonthAsLast would never match an unformatted month and a split month would
            // appear twice.
            appendGroups(groups, children);
            adapter.notifyDataSetChanged();
            // 展开所有月的组别
            for (int i = 0; i < this.groups.size(); i++) {
                // Every group is expanded, earlier ones included; onGroupClick returns true, so
                // users cannot collapse them.
                listView.expandGroup(i);
            }
        }
        // 加载结束
        listView.loadFinish();
        // 加载完流水数据后，让悬浮头部可见
        listView.setHeaderVisibility(true);
        // pageIndex is the start offset sent with each page request, not a page number; it
        // advances by the page size of 15 requested in runRequest, giving 1, 16, 31.
        // onLoadMore compares it against AllRecSum to decide whether another page exists.
        this.pageIndex += 15;
    }

    /**
     * Codes 2 to 5 choose the consume, recharge, subsidy or transfer screen, and the matching put
     * method copies fields from that detail response. The record's own extras are added first from
     * selectedItem; any other code, or a null context, returns without starting anything.
     */
    private void openDetail(int what) {
        Intent intent = new Intent();
        putDealExtras(intent);
        if (context == null) return;
        switch (what) {
            case 2:
                intent.setClass(context, ConsumeDetail.class);
                putConsumeExtras(intent);
                break;
            case 3:
                intent.setClass(context, RechargeDetail.class);
                putRechargeExtras(intent);
                break;
            case 4:
                intent.setClass(context, SubsidyDetail.class);
                putSubsidyExtras(intent);
                break;
            case 5:
                intent.setClass(context, TransferDetail.class);
                putTransferExtras(intent);
                break;
            default:
                return;
        }
        startActivity(intent);
    }

    /**
     * Tells appendRecords whether a new page continues the month the list ends with: if the list
     * ends with month M and the page starts with M, the result is true. An empty list on either
     * side or a null last Month gives false.
     */
    private boolean isSameMonthAsLast(ArrayList<HashMap<String, String>> groups) {
        // 防止越界
        if (this.groups.size() == 0 || groups.size() == 0) return false;
        // 新增流水的第一个月和已有的最后一个月是否相同
        String lastMonth = this.groups.get(this.groups.size() - 1).get("Month");
        String currMonth = groups.get(0).get("Month");
        if (lastMonth == null) return false;
        return lastMonth.equals(currMonth);
    }

    /**
     * Maps the record's FeeCategory 1, 2, 3, 4 to detail request codes 2, 3, 4, 5 in two steps
     * through an index 0 to 3; any other value leaves type at -1 and sends nothing.
     */
    private void routeByFeeCategory(String feeCategory) {
        int type = -1;
        switch (feeCategory) {
            case "1": type = 0; break;
            case "2": type = 1; break;
            case "3": type = 2; break;
            case "4": type = 3; break;
        }
        switch (type) {
            case 0: requester.startRequestThread(this, 2); break;
            case 1: requester.startRequestThread(this, 3); break;
            case 2: requester.startRequestThread(this, 4); break;
            case 3: requester.startRequestThread(this, 5); break;
        }

    }

    /**
     * Restarts paging from offset 1 with empty lists; used on first view creation, on
     * pull-to-refresh and after filtering. The adapter is notified at once so the list does not
     * show rows that were just cleared. loading is raised before the request so onLoadMore stays
     * idle until the first page returns.
     */
    private void reloadDeals() {
        pageIndex = 1;
        groups.clear();
        children.clear();
        adapter.notifyDataSetChanged();
        listView.showFooterView();
        // 发送请求
        loading = true;
        requester.startRequestThread(this, 1);
    }

    /**
     * Reads fields from the last GetConsumptionDetail response, which onSuccess has just received
     * for code 2.
     */
    private void putConsumeExtras(Intent intent) {
        String walletName = requester.queryField("GetConsumptionDetail", "WalletName");
        String walletMoney = requester.queryField("GetConsumptionDetail", "WalletMoney");
        String deviceName = requester.queryField("GetConsumptionDetail", "DeviceName");
        String bizName = requester.queryField("GetConsumptionDetail", "BusinessName");
        intent.putExtra("WalletName", walletName);
        intent.putExtra("WalletMoney", walletMoney);
        intent.putExtra("DeviceName", deviceName);
        intent.putExtra("BusinessName", bizName);
    }

    /**
     * Builds the full date from the stored group Month and the record's Day. Day loses its last
     * character through a replace that removes every occurrence of that character. For example,
     * Month yyyy-MM and Day 21x give yyyy-MM-21, followed by a space and the record's Time. A null
     * Day returns before any extras are added, but openDetail still opens the screen.
     */
    private void putDealExtras(Intent intent) {
        String day = selectedItem.get("Day");
        if (day == null) return;
        String suffix = String.valueOf(day.charAt(day.length() - 1));
        day = day.replace(suffix, "");
        String time = selectedMonth + "-" + day;
        intent.putExtra("Time", time + " " + selectedItem.get("Time"));
        intent.putExtra("Money", selectedItem.get("Money"));
        intent.putExtra("TypeName", selectedItem.get("TypeName"));
        intent.putExtra("EPName", selectedItem.get("EPName"));
    }

    /**
     * Key arrays and view-id arrays pair up by position, so Month fills the group month view and
     * the six child keys fill the six child views in the same order. Changing one array needs the
     * same change in its partner.
     */
    private void setupAdapter() {
        groups = new ArrayList<>();
        children = new ArrayList<>();
        adapter = new BindingExpandableAdapter(
                context,
                groups,
                R.layout.my_deal_group_item,
                new String[]{"Month"},
                new int[]{R.id.my_deal_group_item_month},
                children,
                R.layout.my_deal_child_item,
                new String[]{"Day", "Time", "Icon", "TypeName", "EPName", "Money"},
                new int[]{R.id.my_deal_child_item_day, R.id.my_deal_child_item_time, R.id.my_deal_child_item_icon,
                        R.id.my_deal_child_item_type, R.id.my_deal_child_item_ep, R.id.my_deal_child_item_money}
        );
        listView.setAdapter(adapter);
        listView.setOnGroupClickListener(this);
        listView.setOnChildClickListener(this);
        listView.setOnHeaderUpdateListener(this);
        // 没有流水数据，则不显示悬浮头部
        listView.setHeaderVisibility(false);
    }

    /**
     * Reads the last GetRechargeDetail response for code 3; the channel value is passed on under
     * the key TransInterfaceType.
     */
    private void putRechargeExtras(Intent intent) {
        String walletName = requester.queryField("GetRechargeDetail", "WalletName");
        String walletMoney = requester.queryField("GetRechargeDetail", "WalletMoney");
        String bankName = requester.queryField("GetRechargeDetail", "BankName");
        String bankCardNum = requester.queryField("GetRechargeDetail", "BankCardNum");
        String transChannel = requester.queryField("GetRechargeDetail", "TransInterfaceType");
        intent.putExtra("WalletName", walletName);
        intent.putExtra("WalletMoney", walletMoney);
        intent.putExtra("BankName", bankName);
        intent.putExtra("BankCardNum", bankCardNum);
        intent.putExtra("TransInterfaceType", transChannel);
    }

    /**
     * Reads the last GetSubsidyDetail response for code 4.
     */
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

    /**
     * Reads the last GetTransferDetail response for code 5.
     */
    private void putTransferExtras(Intent intent) {
        String walletName = requester.queryField("GetTransferDetail", "WalletName");
        String walletMoney = requester.queryField("GetTransferDetail", "WalletMoney");
        String accName = requester.queryField("GetTransferDetail", "AccName");
        intent.putExtra("WalletName", walletName);
        intent.putExtra("WalletMoney", walletMoney);
        intent.putExtra("AccName", accName);
    }

    /**
     * Appends a page's child lists in step with appendRecords. When the page's first month equals
     * the current last month, its children join the last existing child list instead of forming a
     * new one. For example, existing months A, B and a page B, C end as A, B, C with both B lists
     * joined, which keeps groups and children the same length.
     */
    private void appendGroups(ArrayList<HashMap<String, String>> groups, ArrayList<ArrayList<HashMap<String, String>>> children) {
        // appendRecords must run first, because it compares against the last group before adding
        // the new ones; its result alone decides the merge.
        boolean merge = appendRecords(groups);
        for (int i = 0; i < children.size(); i++) {
            if (i == 0 && merge) {
                // 向原组别的子项目数组中增加子项目
                this.children.get(this.children.size() - 1).addAll(children.get(0));
            } else {
                // 添加新组别的子项目数组
                this.children.add(children.get(i));
            }
        }
    }

    /**
     * Adds the page's groups to the field, skipping the first one when it repeats the last
     * existing month, and reports whether it skipped.
     */
    private boolean appendRecords(ArrayList<HashMap<String, String>> groups) {
        int start = 0;
        boolean merge = isSameMonthAsLast(groups);
        // 完全新增月，全部流水都会保存。新增流水的第一个月和已有的最后一个月不同
        // 发生合并，第一条数据不保存
        if (merge) start++;
        // 若发生了合并，此处不保存第一个月流水数据
        for (int i = start; i < groups.size(); i++) {
            this.groups.add(groups.get(i));
        }
        return merge;
    }

    @Override
    public void onFailure(int what) {
        requester.dismissProgressDialog();
        // A code 1 failure replaces the list with the error text and ends the refresh and loading
        // state so later refreshes and pages can run. A detail failure just shows the message and
        // keeps the list.
        if (what == 1) {
            errorView.setVisibility(View.VISIBLE);
            errorView.setText(requester.getLastMessage());
            refreshLayout.refreshComplete();
            listView.setVisibility(View.GONE);
            loading = false;
        } else {
            requester.showLastMessage();
        }
    }

    /**
     * Only request code 7, the filter screen opened in onClick, is handled; a result with no data,
     * or one from the statistics screen with code 6, changes nothing. The header is hidden because
     * the reload empties the lists.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) return;
        switch (requestCode) {
            case 7:
                // 筛选消息界面
                listView.setHeaderVisibility(false);
                String typeNum = data.getStringExtra("TypeNum");
                if (typeNum != null) this.typeNum = typeNum;
                // 更新
                reloadDeals();
                break;
        }
    }

    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        // Tests the list itself, not the passed content view, so a pull starts a refresh only when
        // the list is scrolled to its top.
        return PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header);
    }

    @Override
    public View getPinnedHeader() {
        // The group row layout is inflated unattached to serve as the floating month header;
        // updatePinnedHeader later fills in its month text.
        View headerView = inflater.inflate(R.layout.my_deal_group_item, container, false);
        headerView.setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )
        );
        return headerView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        requester = new ActivityHelper(getActivity());
    }

    @Override
    public void onSuccess(int what) {
        // Code 1 delivers a page of records; every other code is a detail request and goes to
        // openDetail.
        if (what == 1) {
            errorView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            loadDeals();
            refreshLayout.refreshComplete();
            loading = false;
        } else {
            openDetail(what);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built and the first page requested only once; later calls return the cached
        // view without reloading.
        if (rootView == null) {
            this.inflater = inflater;
            this.container = container;
            rootView = inflater.inflate(R.layout.my_deal, container,false);
            listView = rootView.findViewById(R.id.my_deal_list);
            errorView = rootView.findViewById(R.id.my_deal_error);
            TextView filterView = rootView.findViewById(R.id.my_deal_filter);
            refreshLayout = rootView.findViewById(R.id.my_deal_refresh_layout);
            refreshLayout.setPtrHandler(this);
            filterView.setOnClickListener(this);
            setupAdapter();
            listView.setOnLoadingListener(this);
            // Set before reloadDeals because runRequest sends walletType with the page request.
            walletType = "0";
            reloadDeals();
        }
        return rootView;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // These are kept in fields because the detail request is asynchronous; runRequest and
        // openDetail read them later in onSuccess.
        selectedItem = children.get(groupPosition).get(childPosition);
        String feeCategory = selectedItem.get("FeeCategory");
        selectedMonth = groups.get(groupPosition).get("Month");
        payRecNum = selectedItem.get("PayRecNum");
        // A record without FeeCategory sends no request; the click is still consumed by returning
        // true.
        if (feeCategory == null) return true;
        routeByFeeCategory(feeCategory);
        return true;
    }

    @Override
    public void onClick(View v) {
        // Request code 7 is the code onActivityResult checks for the filter result.
        startActivityForResult(new Intent(context, DealFilter.class), 7);
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Opens the month's statistics with the current card scope and type filter; the click
        // never toggles the group.
        Intent intent = new Intent(context, DealStatistics.class);
        intent.putExtra("EPID", epId);
        intent.putExtra("Month", groups.get(groupPosition).get("Month"));
        // 有消费卡号，则只统计某张卡流水。否则统计所有卡的流水
        if (epId.equals("0")) {
            // 统计所有消费卡
            intent.putExtra("CardAccNum", AppSettings.getAccNum());
            intent.putExtra("AccType", "1");
        } else {
            // 统计指定消费卡
            intent.putExtra("CardAccNum", epId);
            intent.putExtra("AccType", "2");
        }
        intent.putExtra("TypeNum", typeNum);
        intent.putExtra("Month", groups.get(groupPosition).get("Month"));
        startActivityForResult(intent, 6);
        // 返回true，每个组别不展开；返回false，每个组别可展开
        return true;
    }

    @Override
    public void onRefreshBegin(PtrFrameLayout frame) {
        reloadDeals();
    }

    @Override
    public boolean runRequest(int what) {
        // The business name is sent with the request and also keys later queryRows and queryField
        // lookups; for example, code 2 sends payRecNum as GetConsumptionDetail. Code 1 asks for 15
        // records starting at pageIndex. Unknown codes return false without sending.
        String bizDetail = "GetDealRec";
        String request;
        switch (what) {
            case 1:
                request = RequestBuilder.buildDealRecRequest(AppSettings.getAccNum(), "0", epId, walletType, typeNum, "" + pageIndex, "15");
                break;
            case 2:
                request = RequestBuilder.buildDetailRequest(payRecNum);
                bizDetail = "GetConsumptionDetail";
                break;
            case 3:
                request = RequestBuilder.buildDetailRequest(payRecNum);
                bizDetail = "GetRechargeDetail";
                break;
            case 4:
                request = RequestBuilder.buildDetailRequest(payRecNum);
                bizDetail = "GetSubsidyDetail";
                break;
            case 5:
                request = RequestBuilder.buildDetailRequest(payRecNum);
                bizDetail = "GetTransferDetail";
                break;
            default:
                return false;
        }
        return requester.sendRequest(bizDetail, request);
    }

    @Override
    public void updatePinnedHeader(View headerView, int firstVisibleGroupPos) {
        // Nothing is shown before the first page arrives; firstVisibleGroupPos must fall within
        // groups.
        if (groups == null || groups.size() == 0) return;
        TextView monthView = headerView.findViewById(R.id.my_deal_group_item_month);
        HashMap<String, String> item = groups.get(firstVisibleGroupPos);
        monthView.setText(item.get("Month"));
    }

    @Override
    public void onLoadMore() {
        // 正在加载更多数据，不允许加载更多
        if (loading) return;
        // AllRecSum from the last page response decides whether more exists. With 40 records, the
        // first page moves pageIndex to 16 and later loads move it to 31 and 46. At 46 the check
        // finds 40 < 46 and stops, after offsets 1, 16 and 31. A missing or non-numeric AllRecSum
        // makes parseInt throw.
        int allSum = Integer.parseInt(requester.queryField("GetDealRec", "AllRecSum"));
        // 流水记录总数，小于当前流水动态ListView中的消息条数时，停止加载消息
        if (allSum < pageIndex) {
            listView.loadFinish();
            return;
        }
        // 正在加载流水，不允许再次加载流水
        loading = true;
        // 请求下一页流水
        requester.startRequestThread(this, 1);
    }
}
