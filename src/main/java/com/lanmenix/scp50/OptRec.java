/*
 * Lists the account's operation records, 20 at a time. Two request ids share runRequest. Id 241
 * sends GetOptRec with totalCount 0 to learn the record count, and on its success requestNextPage
 * moves the startNum..endNum window forward and issues id 242 for that range. The result of id 242
 * has its Time split into Date and Time columns and is appended to recordList, which backs the
 * SimpleAdapter. Each load-more starts again with 241, so the count is refreshed before every
 * page.
 */
package com.lanmenix.scp50;

import android.os.Bundle;
import android.widget.SimpleAdapter;

import app.core.ActivityHelper;
import app.core.RequestBuilder;
import app.device.AppSettings;
import app.listener.ActionListener;
import app.listener.LoadMoreListener;

import com.lanmenix.smartandroid.linglongjituan.R;
import com.lanmenix.widget.LoadableListView;

import java.util.ArrayList;
import java.util.HashMap;

// 操作记录列表
public class OptRec extends BaseActivity implements ActionListener, LoadMoreListener {

    private LoadableListView listView;
    private ArrayList<HashMap<String, String>> recordList;
    private SimpleAdapter adapter;
    private ActivityHelper requester; // 业务后台类实例
    /**
     * Holds the first record index of the requested page, set to endNum + 1.
     */
    private int startNum = 0; // 本次请求的起始记录号
    private int endNum = 0; // 本次请求的结束记录号
    private int totalCount = 0; // 记录总数

    private void addRecords() {
        listView.loadFinish();
        ArrayList<HashMap<String, String>> newRecords = new ArrayList<>();
        // New rows go into a fresh list first, so only this page is split before being appended.
        requester.queryTable("GetOptRec", newRecords);

        for (HashMap<String, String> map : newRecords) {
            // 拆分日期和时间
            String timeString = map.get("Time");
            if (timeString == null) continue;
            // A value such as "D T" splits at the space into Date "D" and Time "T". Values without
            // a space, or without Time, are left unchanged and get no Date.
            String[] splits = timeString.split(" ");
            if (splits.length < 2) continue;
            map.put("Date", splits[0]);
            map.put("Time", splits[1]);
        }

        recordList.addAll(newRecords);
        adapter.notifyDataSetChanged();
    }

    private void requestNextPage() {
        startNum = endNum + 1;
        // Past the last record nothing is requested. With totalCount 45 and endNum 20, startNum
        // becomes 21 and endNum 40. The next call gives 41 to 45 after capping, and the call after
        // that gives startNum 46 and stops.
        if (startNum > totalCount) {
            listView.loadFinish();
            return;
        }
        endNum += 20;
        if (endNum > totalCount)
            endNum = totalCount;
        // Id 242 marks a page request, which onSuccess hands to addRecords.
        requester.startRequestThread(this, 242);
    }

    // 请求失败
    @Override
    public void onFailure(int requestId) {
        listView.loadError(requester.getLastMessage());
    }

    // 请求成功
    @Override
    public void onSuccess(int requestId) {
        switch (requestId) {
            case 241:
                String countString = requester.queryField("GetOptRec", "AllRecSum");
                // AllRecSum arrives as text; a missing or non-numeric value throws
                // NumberFormatException.
                totalCount = Integer.parseInt(countString);
                requestNextPage();
                break;
            case 242:
                addRecords();
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.opt_rec);
        requester = new ActivityHelper(this);
        setTitleBar(getString(R.string.opt_record));
        listView = findViewById(R.id.opt_rec_list);
        recordList = new ArrayList<>();
        adapter = new SimpleAdapter(this, recordList, R.layout.opt_rec_item,
                new String[] {"Date", "Time", "CardName", "TypeName",
                        "OptPlace", "EPName"},
                new int[] {R.id.opt_rec_item_date, R.id.opt_rec_item_time,
                        R.id.opt_rec_item_card_name, R.id.opt_rec_item_opt,
                        R.id.opt_rec_item_place, R.id.opt_rec_item_ep});
        listView.setAdapter(adapter);
        listView.setOnLoadingListener(this);
        // Requests the count first; the first page follows from onSuccess.
        requester.startRequestThread(this, 241);
    }

    @Override
    public boolean runRequest(int requestId) {
        // The same parameters serve both ids; for 241, totalCount is always 0 here.
        String params = RequestBuilder.buildGetOptRec(AppSettings.getAccNum(),
                "" + startNum, "" + endNum, "" + totalCount);
        return requester.sendRequest("GetOptRec", params);
    }

    @Override
    public void onLoadMore() {
        // Resetting totalCount sends 0 with the count request. endNum is kept, so the next
        // page continues after the last loaded record.
        totalCount = 0;
        requester.startRequestThread(this, 241);
    }

}
