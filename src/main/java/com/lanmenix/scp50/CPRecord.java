/*
 * Pages through the user's auditing records with GetAuditingRecord, 15 at a time, in a
 * LoadableListView. onResume restarts from offset 0, and onLoadMore asks for the next page until
 * the offset passes the total. Each page's entries are also queued so that newer card pictures are
 * fetched with GetCardPic. Request type -1 means a record page; any other type is an EPID whose
 * picture is fetched.
 */
package com.lanmenix.scp50;

import android.os.Bundle;

import app.core.ActivityHelper;
import app.core.RequestBuilder;
import app.device.AppSettings;
import app.listener.ActionListener;
import app.listener.LoadMoreListener;
import app.ui.RecordAdapter;

import com.lanmenix.smartandroid.linglongjituan.R;
import com.lanmenix.widget.LoadableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

/**
 * <p>加入记录</p>
 */
public class CPRecord extends BaseActivity implements ActionListener, LoadMoreListener {
    private ArrayList<HashMap<String, String>> records;
    private RecordAdapter adapter;
    private ActivityHelper requester;
    private Stack<HashMap<String, String>> picQueue;
    /**
     * Total record count from the last GetAuditingRecord response.
     */
    private int allRecSum;
    /**
     * Offset of the next page to fetch. It grows by 15 after each successful page, and onResume
     * resets it to 0.
     */
    private int page = 0;
    private LoadableListView listView;

    @Override
    public void onLoadMore() {
        // Example: with AllRecSum 40, pages at offsets 0, 15 and 30 load. After the third, page is
        // 45, so further scrolling only ends the loading state.
        if (page > allRecSum) {
            listView.loadFinish();
            return;
        }
        requester.startRequestThread(this, -1);
    }

    /**
     * <p>从图片请求队列中取出图片，并请求</p>
     */
    private void loadPicturesFromStack() {
        while (!picQueue.isEmpty()) {
            HashMap<String, String> item = picQueue.pop();
            String epidStr = item.get("EPID");
            String version = item.get("PicVersion");
            if (version == null || epidStr == null) {
                continue;
            }

            int cardPicVersion = Integer.parseInt(version);
            // A picture is requested only when the record's version is newer than the one saved
            // for that EPID. The EPID becomes the request type, so it must parse as an int, or
            // parseInt throws.
            if (cardPicVersion > AppSettings.loadCardPicVersion(epidStr)) {
                requester.startRequestThread(this, Integer.parseInt(epidStr));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cp_record);
        requester = new ActivityHelper(this);
        setTitleBar(getString(R.string.apply_record));

        listView = findViewById(R.id.cp_record_list);
        records = new ArrayList<>();
        picQueue = new Stack<>();
        adapter = new RecordAdapter(this, records);
        listView.setAdapter(adapter);
        listView.setOnLoadingListener(this);
    }

    @Override
    public void onSuccess(int requestType) {
        switch (requestType) {
            case -1: {
                allRecSum = Integer.parseInt(requester.queryField("GetAuditingRecord",
                        "AllRecSum"));
                page += 15;
                ArrayList<HashMap<String, String>> newRecords = new ArrayList<>();
                requester.queryTable("GetAuditingRecord", newRecords);

                if (page == 15) records.clear();   // 第一页才清空, 加载更多接在后面
                // Only the newest page's entries are checked for pictures. Popping the Stack
                // handles them from the last row to the first.
                picQueue.clear();
                records.addAll(newRecords);
                picQueue.addAll(newRecords);
                loadPicturesFromStack();
                break;
            }

            default:
                break;
        }

        // Picture results fall through to default and only refresh the list.
        adapter.notifyDataSetChanged();
        listView.loadFinish();
    }

    @Override
    public void onFailure(int requestType) {
        switch (requestType) {
            case -1: {
                // A failed page empties the whole list, earlier pages included, and shows the
                // server message inside the list.
                records.clear();
                adapter.notifyDataSetChanged();
                listView.loadError(requester.getLastMessage());
                break;
            }

            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        page = 0;
        requester.startRequestThread(this, -1);
    }

    @Override
    public boolean runRequest(int requestType) {
        String reqStr;
        boolean success;

        if (requestType == -1) {
            reqStr = RequestBuilder.buildRecordRequest(AppSettings.getAccNum(),
                    requester.getCardAccNum(), page + "", "15");
            success = requester.sendRequest("GetAuditingRecord",
                    reqStr);
        } else {
            reqStr = RequestBuilder.buildGetCardPic(AppSettings.getAccNum(), requestType + "");
            success = requester.sendRequest("GetCardPic", reqStr);
        }

        return success;
    }
}
