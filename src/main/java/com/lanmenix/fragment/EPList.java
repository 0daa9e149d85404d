/*
 * Shows units in a two-column grid, either all of them or those that match a search key, 15 per
 * request, and downloads card pictures that are newer than the stored version. Nothing loads until
 * search is called; it sets requestName and searchKey, resets page, and starts list request -1.
 * Any other request id is a unit's EPID for its card picture. Each list success appends rows,
 * pushes them onto pendingPics and drains that stack into picture requests. onLoadMore uses page
 * and totalRecords from the last response to decide whether to fetch again.
 */
package com.lanmenix.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;

import app.core.ActivityHelper;
import app.core.RequestBuilder;
import app.device.AppSettings;
import app.ui.EPListAdapter;

import app.listener.ActionListener;
import app.listener.LoadMoreListener;

import com.lanmenix.smartandroid.linglongjituan.R;
import com.lanmenix.widget.LoadableRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

public class EPList extends Fragment implements LoadMoreListener, ActionListener {

    /*
     * 属性
     */
    private ActivityHelper client;

    private ArrayList<HashMap<String, String>> items; //单位列表
    private EPListAdapter adapter; //网格布局适配器
    private Stack<HashMap<String, String>> pendingPics; //待下载卡图

    /**
     * page is the start record number (1, 16, 31). totalRecords is replaced by AllRecSum on each
     * list success.
     */
    private int page = 1, totalRecords = 1; //起始记录号和记录总数
    private String searchKey; //搜索字符
    private String requestName; //SearchEPs 或 GetEPs

    /*
     * 从待下载图栈中取出并下载所有图
     */
    private void downloadPendingPics() {
        // The stack is LIFO, so the rows pushed last start their picture requests first.
        while (!pendingPics.isEmpty()) {
            HashMap<String, String> item = pendingPics.pop();
            String epId = item.get("EPID");
            String picVersion = item.get("PicVersion");
            // A row missing EPID or PicVersion ends the loop, and rows still on the stack wait for
            // the next list success.
            if (epId == null || picVersion == null)
                break;

            int ver = Integer.parseInt(picVersion);
            // The EPID becomes the request id, so it must be numeric. A picture is fetched only
            // when the server version is higher than the stored one, for example 5 against 4.
            if (ver > AppSettings.loadCardPicVersion(epId))
                client.startRequestThread(this, Integer.parseInt(epId));
        }
    }

    /*
     * 搜索关键字，key 为 null 时获取全部单位
     */
    public void search(String key) {
        /* 从第一页开始 */
        page = 1;

        // A null key selects GetEPs. Because page is now 1, the next list success clears items
        // before adding rows.
        if (key != null) {
            requestName = "SearchEPs";
            searchKey = key;
        } else {
            requestName = "GetEPs";
            searchKey = null;
        }

        // Id -1 routes runRequest and onSuccess to the list branch.
        client.startRequestThread(this, -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                         Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        View root = inflater.inflate(R.layout.ep_list, container, false);

        /* 未附加到 Activity 时直接返回 */
        if (activity == null)
            return root;

        // Without an activity, the client, the lists and the adapter stay null.
        client = new ActivityHelper(activity);
        LoadableRecyclerView recyclerView = root.findViewById(R.id.ep_list_items);
        items = new ArrayList<>();
        pendingPics = new Stack<>();

        /* 每行显示两项 */
        GridLayoutManager manager = new GridLayoutManager(activity, 2);
        adapter = new EPListAdapter(activity, items);

        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
        recyclerView.setOnLoadingListener(this);
        
        // The footer starts as finished, since no search has run yet.
        adapter.showLoadFinish();

        return root;
    }

    @Override
    public void onSuccess(int id) {
        if (id == -1) {

            /*
             * 单位列表
             */
            if (page == 1)
                items.clear();
            ArrayList<HashMap<String, String>> newItems = new ArrayList<>();

            /*
             * 获取总记录数，便于查找所有 ep
             */
            String recNum = client.queryField(requestName, "AllRecSum");
            // AllRecSum is read before the rows so onLoadMore can compare it with the advanced
            // page.
            totalRecords = Integer.parseInt(recNum);

            client.queryTable(requestName, newItems);
            items.addAll(newItems);

            /*
             * 卡图下载栈
             */
            pendingPics.addAll(newItems);
            page += 15; //下一页
            // Pictures are requested only after the new rows are in items, so their successes
            // refresh visible entries.
            downloadPendingPics();
        }

        // Picture successes also reach this line, so a downloaded card picture is redrawn.
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean runRequest(int id) {
        String body;
        String name;
        if (id == -1) {
            String accNum = AppSettings.getAccNum();
            String cardAccNum = client.getCardAccNum();

            /* 不带关键字则表示普通查找 */
            if (searchKey == null) {
                // Body choice follows searchKey, and the name follows requestName; search sets
                // both together so they stay paired.
                body = RequestBuilder.getEPs(accNum, cardAccNum, "" + page,
                        "" + 15);
            } else {
                body = RequestBuilder.searchEPs(accNum, cardAccNum, searchKey,
                        "" + page, "" + 15);
            }

            name = requestName;
        } else {
            // A picture request uses the id as the EPID.
            body = RequestBuilder.buildGetCardPic(AppSettings.getAccNum(), id + "");
            name = "GetCardPic";
        }

        return client.sendRequest(name, body);
    }

    @Override
    public void onFailure(int id) {
        // Picture failures are not shown; only a list failure puts the message in the footer.
        if (id == -1)
            adapter.showLoadError(client.getLastMessage());
    }

    @Override
    public void onLoadMore() {
        /*
         * 尚未开始查找时不加载更多
         */
        if (requestName == null) {
            adapter.showLoadFinish();
            return;
        }

        /*
         * 已加载全部记录
         */
        if (page > totalRecords) {
            // With 20 rows, page is 31 after two pages, so 31 > 20 stops. With 16 rows, page is 16
            // after one page, so one more request fetches the last row.
            adapter.showLoadFinish();
            return;
        }

        adapter.showLoading();
        client.startRequestThread(this, -1);
    }
}
