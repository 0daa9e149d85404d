/*
 * Shows a paged list of consume authorities for the unit id passed in the "EPID" argument, and
 * downloads business photos that are newer than the stored version. Request id -1 is the list
 * request, and any other id is a business number whose photo is wanted. The helper calls
 * runRequest to build and send the body for an id, then calls onSuccess or onFailure with the same
 * id. The loading flag stops onLoadMore while a list request is running, and nextPage holds the
 * start record for the next page. onCreate builds the list and adapter, and onCreateView creates
 * the helper, so both must run before any request.
 */
package com.lanmenix.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.core.ActivityHelper;
import app.core.RequestBuilder;
import app.device.AppSettings;
import app.ui.ConsumeAuthorityAdapter;

import app.listener.ActionListener;
import app.listener.LoadMoreListener;

import com.lanmenix.smartandroid.linglongjituan.R;
import com.lanmenix.widget.LoadableListView;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * 消费权限
 */
public class ConsumeAuthorityFragment extends Fragment implements LoadMoreListener, ActionListener {

    /*
     * 属性
     */
    private ActivityHelper client;
    private ArrayList<HashMap<String, String>> records;
    private ConsumeAuthorityAdapter adapter;
    private LoadableListView listView;

    /**
     * This is a start record number, not a page index: it goes 1, 16, 31 because each request asks
     * for 15 rows.
     */
    private int nextPage = 1;
    private String epId;
    private boolean loading = false; //正在加载时为 true

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // With no arguments epId stays null and goes to the request builder that way.
        if (bundle != null)
            epId = bundle.getString("EPID");

        records = new ArrayList<>();

        // The adapter shares the records list, so rows appended in onSuccess show once it is
        // notified.
        adapter = new ConsumeAuthorityAdapter(getContext(), records);
    }

    /*
     * 下载authority中的商户照片
     */
    private void fetchOutdatedPhotos(ArrayList<HashMap<String, String>> authorities) {
        // An authority missing BusinessNum or PhotoVersion is skipped; later rows on this page are
        // still checked.
        for (HashMap<String, String> authority : authorities) {
            String num = authority.get("BusinessNum");
            String version = authority.get("PhotoVersion");
            if (version == null || num == null)
                continue;

            int v = Integer.parseInt(version);
            // A photo is fetched only when the server version is higher than the stored one:
            // server 3 against stored 2 starts a request, while 2 against 2 does not.
            if (v > AppSettings.loadPhotoVersion(num)) {
                // BusinessNum becomes the request id, so it must be numeric. Id -1 is the list
                // request, which no BusinessNum takes.
                client.startRequestThread(this, Integer.parseInt(num));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                         Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.consume_authority, container, false);

        listView = root.findViewById(R.id.consume_authority_list);
        listView.setAdapter(adapter);
        listView.setOnLoadingListener(this);

        client = new ActivityHelper(getActivity());
        /* 使用标志，防止重复加载 */
        loading = true;
        // Id -1 is the paged authority request. Any other id is a business number for a photo.
        client.startRequestThread(this, -1);

        return root;
    }

    @Override
    public void onSuccess(int id) {
        if (id == -1) {
            ArrayList<HashMap<String, String>> authorities = new ArrayList<>();
            // Rows are read from the last GetConsumeAuthority response into a fresh list, so this
            // page can be scanned for photos before it joins records.
            client.queryTable("GetConsumeAuthority", authorities);

            fetchOutdatedPhotos(authorities);
            records.addAll(authorities);

            adapter.notifyDataSetChanged();

            listView.loadFinish();
            loading = false;
            // This must match the page size of 15 sent in runRequest, so the first success moves
            // nextPage from 1 to 16.
            nextPage += 15;
        } else
            adapter.notifyDataSetChanged();
    }

    @Override
    public boolean runRequest(int id) {
        String body;
        String name;

        if (id == -1) {
            // The flag is set again on the request thread, so a list request started from anywhere
            // still blocks onLoadMore.
            loading = true;
            body = RequestBuilder.getAuthority(AppSettings.getAccNum(), epId,
                    "" + nextPage, "" + 15);
            name = "GetConsumeAuthority";
        } else {
            body = RequestBuilder.getBusinessPhoto(id + "");
            name = "GetBusinessPhoto";
        }

        return client.sendRequest(name, body);
    }

    @Override
    public void onFailure(int id) {
        /* 商户照片失败不影响列表 */
        if (id != -1)
            return;

        String message = client.queryField("GetConsumeAuthority", "Msg");
        // Only the list request gets here, and the footer shows the server's Msg text.
        listView.loadError(message);

        // Clearing the flag lets a later scroll retry the same nextPage.
        loading = false;
    }

    @Override
    public void onLoadMore() {
        /* 正在加载时不重复请求 */
        if (loading)
            return;

        String countString = client.queryField("GetConsumeAuthority", "AllRecSum");
        int count = Integer.parseInt(countString);
        // AllRecSum comes from the last list response. With 30 rows, nextPage is 31 after two
        // pages and 30 < 31 stops. With 31 rows, 31 < 31 is false, so one more request fetches the
        // last row.
        if (count < nextPage) {
            listView.loadFinish();
            return;
        }

        loading = true;
        client.startRequestThread(this, -1);
    }
}
