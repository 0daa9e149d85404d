/*
 * Shows the notice list in pages of 15, loads more when the list asks, and opens the detail screen
 * for a tapped notice. Each request sends the account number, pageIndex as the start and 15 as the
 * count through GetNotice. On success, parseNotices appends this page's raw rows to fetchedList
 * and, for each one, a copy with Content reduced to plain text to messageList, which the
 * SimpleAdapter displays. pageIndex then advances by 15, and onLoadMore compares it with the
 * server's AllRecSum to decide whether another page exists. A tap copies every field of the raw
 * row into the extras for MessageDetail, together with NewsNum and a HasAffix flag.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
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

public class Messages extends BaseActivity implements AdapterView.OnItemClickListener,
        ActionListener, LoadMoreListener {

    private LoadableListView listView;
    private ArrayList<HashMap<String, String>> messageList;
    /**
     * Keeps the raw rows with their HTML. Each raw row yields one row in messageList in the same
     * order, so a tap position indexes this list directly.
     */
    private ArrayList<HashMap<String, String>> fetchedList;
    private ActivityHelper requester;
    private SimpleAdapter adapter;
    /**
     * One-based start of the next page: 1, then 16, 31 and so on after each successful load.
     */
    private int pageIndex = 1;
    /**
     * Set in onItemClick just before openDetail reads it.
     */
    private int selectedPosition;
    private String newsNum;

    // 分析通告
    private void parseNotices() {
        // fetchedList receives the fetched rows. messageList collects the rows shown by the
        // adapter.
        // 只加入本页新取到的行
        int first = fetchedList.size();
        // Rows from index first onward belong to this page; with 15 rows already held, the next
        // page's rows are 15 to 29.
        requester.queryTable("GetNotice", fetchedList);

        for (int i = first; i < fetchedList.size(); i++) {
            HashMap<String, String> messageMap = fetchedList.get(i);
            HashMap<String, String> map = new HashMap<>();

            for (String key : messageMap.keySet()) {
                String value = messageMap.get(key);
                // 通告内容要处理HTML代码
                if (key.equals("Content")) {
                    // Html.fromHtml turns tags and entities into plain text for the list, while
                    // fetchedList keeps the original markup for the detail screen.
                    value = Html.fromHtml(value).toString();
                }
                map.put(key, value);
            }
            messageList.add(map);
        }
        adapter.notifyDataSetChanged();
        listView.loadFinish();
    }

    // Display the message detail.
    // 显示通告详细信息
    private void openDetail(int hasAffix) {
        Intent intent = new Intent(this, MessageDetail.class);
        Bundle bundle = new Bundle();
        // Reads the raw row, so MessageDetail receives the HTML Content and renders it itself.
        HashMap<String, String> map = fetchedList.get(selectedPosition);

        for (String key : map.keySet()) {
            String value = map.get(key);
            // Every field of the row becomes a string extra; MessageDetail reads Title, OptName,
            // Content, OptTime and ShowOptName from these.
            bundle.putString(key, value);
        }
        intent.putExtras(bundle);
        intent.putExtra("HasAffix", hasAffix);
        intent.putExtra("NewsNum", newsNum);
        startActivity(intent);
    }

    @Override
    public void onFailure(int requestId) {
        // The helper's last message is shown in the list's error state rather than in a dialog.
        listView.loadError(requester.getLastMessage());
    }

    @Override
    public void onSuccess(int requestId) {
        parseNotices();
        // Advanced only on success, so a failed page is requested again from the same start.
        pageIndex += 15;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_expanded);
        requester = new ActivityHelper(this);
        setTitleBar(getString(R.string.system_notice));
        listView = findViewById(R.id.message_expanded_list);
        messageList = new ArrayList<>();
        fetchedList = new ArrayList<>();
        adapter = new SimpleAdapter(this, messageList, R.layout.message_expanded_item,
                new String[]{"Title", "Content", "OptTime"},
                new int[]{R.id.message_expanded_item_title,
                        R.id.message_expanded_item_content, R.id.message_expanded_item_time});
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnLoadingListener(this);
        // Loads the first page at once, with pageIndex 1.
        requester.startRequest(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedPosition = position;
        HashMap<String, String> map = fetchedList.get(position);
        newsNum = map.get("NewsNum");

        // 判断是否有附件
        String hasAffixString = map.get("HasAffix");
        // Only "1" counts as having attachments; a missing field means none.
        boolean hasAffix = hasAffixString != null && hasAffixString.equals("1");
        openDetail(hasAffix ? 1 : 0);
    }

    @Override
    public boolean runRequest(int requestId) {
        String params = RequestBuilder.buildGetNotice(AppSettings.getAccNum(),
                "" + pageIndex, "15");
        return requester.sendRequest("GetNotice", params);
    }

    @Override
    public void onLoadMore() {
        // AllRecSum comes from the last GetNotice response. With 40 records, after two pages
        // pageIndex is 31, which is not above 40, so a third page is fetched; after that, 46
        // exceeds 40 and loading stops.
        String sumString = requester.queryField("GetNotice", "AllRecSum");
        int allRecSum = Integer.parseInt(sumString);
        if (allRecSum < pageIndex)
            listView.loadFinish();
        else
            requester.startRequest(this);
    }

}
