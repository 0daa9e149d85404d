/*
 * Shows a paged list of door authorities for the unit id from the "EPID" argument, 20 rows per
 * request, and fetches more when the list asks for more. Only one kind of request is made, started
 * without an id. The loading flag stops onLoadMore while a request is running, and nextPage holds
 * the start record of the next page.
 */
package com.lanmenix.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import androidx.fragment.app.Fragment;

import app.core.ActivityHelper;
import app.core.RequestBuilder;
import app.device.AppSettings;

import app.listener.ActionListener;
import app.listener.LoadMoreListener;

import com.lanmenix.smartandroid.linglongjituan.R;
import com.lanmenix.widget.LoadableListView;

import java.util.ArrayList;
import java.util.HashMap;

public class DoorAuthorityFragment extends Fragment implements LoadMoreListener,
        ActionListener {

    private ActivityHelper client;
    private ArrayList<HashMap<String, String>> records;
    private SimpleAdapter adapter;
    private LoadableListView listView;

    /**
     * Start record number of the next request: 1, 21, 41, because pages hold 20 rows.
     */
    private int nextPage = 1;
    private boolean loading = false;
    private String epId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null)
            epId = bundle.getString("EPID");

        records = new ArrayList<>();
        // Each row map's DoorName and Period values fill the name and time views of the item
        // layout.
        adapter = new SimpleAdapter(getContext(), records, R.layout.door_authority_item,
                new String[]{"DoorName", "Period"}, new int[]{R.id.door_authority_item_name,
                R.id.door_authority_item_time});
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                         Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.door_authority, container, false);
        listView = root.findViewById(R.id.door_authority_list);

        listView.setAdapter(adapter);
        listView.setOnLoadingListener(this);

        client = new ActivityHelper(getActivity());
        /* 使用标志，防止重复加载 */
        loading = true;
        client.startRequest(this);

        return root;
    }

    @Override
    public void onSuccess(int id) {
        // Rows are read from the last GetDoorAuthority response straight into the list the adapter
        // shows.
        client.queryTable("GetDoorAuthority", records);
        adapter.notifyDataSetChanged();

        listView.loadFinish();
        // This must match the page size of 20 sent in runRequest.
        nextPage += 20;
        loading = false;
    }

    @Override
    public boolean runRequest(int id) {
        loading = true;

        String body = RequestBuilder.getAuthority(AppSettings.getAccNum(),
                epId, "" + nextPage, "" + 20);
        return client.sendRequest("GetDoorAuthority", body);
    }

    @Override
    public void onLoadMore() {
        /* 正在加载时不重复请求 */
        if (loading)
            return;

        String countString = client.queryField("GetDoorAuthority", "AllRecSum");
        int count = Integer.parseInt(countString);
        // With AllRecSum 35, nextPage is 41 after two pages, so 35 < 41 marks the list finished.
        if (count < nextPage) {
            listView.loadFinish();
            return;
        }

        loading = true;
        client.startRequest(this);
    }

    @Override
    public void onFailure(int id) {
        String message = client.queryField("GetDoorAuthority", "Msg");
        // Clearing the flag after showing the server's Msg lets a later scroll retry the same
        // page.
        listView.loadError(message);

        loading = false;
    }
}
