/*
 * Shows the user's advice entries in a list that loads 15 records per request and fetches pictures
 * for entries that have them. Requests run on helper threads and report back through runRequest,
 * onSuccess and onFailure, where request code -1 means a page request and any other code is the
 * news number whose pictures are wanted. Each resume restarts from the first record; the loading
 * flag keeps a second page request from starting while one is running, and the refreshing flag
 * makes the next arriving page replace the list instead of extending it.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.core.ActivityHelper;
import app.core.RequestBuilder;
import app.device.AppSettings;
import app.listener.ActionListener;
import app.listener.LoadMoreListener;
import app.ui.AdviceAdapter;

import com.lanmenix.smartandroid.linglongjituan.R;
import com.lanmenix.widget.LoadableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

public class Advice extends BaseActivity implements ActionListener, LoadMoreListener, View.OnClickListener {
    private ActivityHelper api;
    private LoadableListView listView;
    private AdviceAdapter adapter;

    /**
     * nextPage is the 1-based start record sent with the next page request, not a page number;
     * totalRecords is the AllRecSum value from the last page received.
     */
    private int nextPage = 1, totalRecords;

    private ArrayList<HashMap<String, String>> items;
    /**
     * Rows of the newest page waiting for a picture check; processPendingNews empties it fully
     * each time.
     */
    private Stack<HashMap<String, String>> pendingNews;

    private boolean loading = false, refreshing = false;

    private void processPendingNews() {
        if (pendingNews.isEmpty()) {
            return;
        }
        HashMap<String, String> row;
        // For each pending row with both NewsNum and PicCount, a nonzero picture count with no
        // locally stored pictures starts a picture request using the news number as request code,
        // while already stored pictures only redraw the list; rows missing either field are
        // skipped.
        while (!pendingNews.isEmpty()) {
            row = pendingNews.pop();
            String number = row.get("NewsNum");
            String picCount = row.get("PicCount");
            if (picCount == null || number == null) {
                continue;
            }
            if (Integer.parseInt(picCount) != 0) {
                if (AppSettings.loadAdvicePics(number).size() == 0) {
                    api.startRequestThread(this, Integer.parseInt(number));
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void refresh() {
        nextPage = 1;
        refreshing = true;
        loading = true;
        api.startRequestThread(this, -1);
    }

    private void appendPage() {
        totalRecords = Integer.parseInt(api.queryField("GetAdvice", "AllRecSum"));
        // Moves the start record forward by one page, giving 1, 16, 31; with AllRecSum 40 it
        // becomes 46 after the third page and onLoadMore stops requesting.
        nextPage += 15;

        ArrayList<HashMap<String, String>> currentPage = new ArrayList<>();
        api.queryTable("GetAdvice", currentPage);

        items.addAll(currentPage);

        adapter.notifyDataSetChanged();

        pendingNews.addAll(currentPage);
        listView.loadFinish();
        processPendingNews();
    }

    @Override
    public void onFailure(int requestCode) {
        // Picture request failures are ignored; a failed page request shows the empty-state
        // message only when nothing is listed yet.
        if (requestCode == -1) {
            loading = false;
            if (items.size() == 0) {
                listView.loadError(getString(R.string.you_not_made_advice));
            } else {
                listView.loadFinish();
            }
        }
    }


    @Override
    public void onSuccess(int requestCode) {
        if (requestCode == -1) {
            // loading is cleared only once the page has arrived
            loading = false;
            if (refreshing) {
                items.clear();
                refreshing = false;
            }
            appendPage();
        } else {
            // A picture request finished, so the adapter redraws to show it.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this, MakeAdvice.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.advice);
        api = new ActivityHelper(this);

        setTitleBar(getString(R.string.my_advice));

        listView = findViewById(R.id.advice_item);

        items = new ArrayList<>();

        adapter = new AdviceAdapter(this, items);

        listView.setAdapter(adapter);

        listView.setOnLoadingListener(this);

        pendingNews = new Stack<>();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public boolean runRequest(int requestCode) {
        boolean result = true;
        String request;
        if (requestCode == -1) {
            request = RequestBuilder.buildPageRequest(AppSettings.getAccNum(), nextPage + "", "15");

            // query next page
            result = api.sendRequest("GetAdvice", request);
        } else {
            request = RequestBuilder.buildPicRequest(AppSettings.getAccNum(), requestCode + "");
            result = api.sendRequest("getNewsPic", request);
        }
        return result;
    }

    @Override
    public void onLoadMore() {
        // A page request is already running, so the load-more indicator is closed instead of
        // starting another.
        if (loading) {
            listView.loadFinish();
            return;
        }
        if (nextPage > totalRecords) {
            listView.loadFinish();
        } else {
            loading = true;
            api.startRequestThread(this, -1);
        }
    }
}
