/*
 * Builds the home page: the unit name from the stored login response, a four-column grid of
 * notices, a card package button and a scan button. Each resume starts two requests: -2 for card
 * package info and -3 for notices. Any positive id is a card's EPID for its picture. A card
 * package success saves the packages, sets the default card and requests pictures that are newer
 * than the stored version. The scan button first checks the camera permission.
 */
package com.lanmenix.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.ActivityHelper;
import app.core.RequestBuilder;
import app.core.WalletPresenter;
import app.device.AppSettings;
import app.ui.MainAdapter;
import app.ui.MainDecoration;

import app.listener.ActionListener;

import com.lanmenix.scp50.Scan;
import com.lanmenix.smartandroid.linglongjituan.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MainPageFragment extends Fragment implements View.OnClickListener, ActionListener {

    /*
     * 属性
     */
    private ActivityHelper client;
    /**
     * Set in onCreate and used for intents, the permission check and the adapters.
     */
    private Activity activity;
    private ArrayList<HashMap<String, String>> notices;
    private MainAdapter noticeAdapter;

    /*
     * 打开扫描
     */
    private void openScanner() {
        Intent intent = new Intent(activity, Scan.class);
        startActivity(intent);
    }

    /*
     * 检查访问摄像头，已授权则打开扫描，否则请求权限
     * Android 6.0 以上需从提示框中点击允许后方才成功
     * Android 6.0 之前版本，不必再检查权限
     */
    private void checkCameraPermissionAndScan() {
        // Before Android 6.0 there is no runtime permission, and the short-circuit keeps
        // checkSelfPermission from being called there. Otherwise a refused check asks for CAMERA
        // with request code 1, and onRequestPermissionsResult handles the answer.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (activity.checkSelfPermission(
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
            /* 开始扫描 */
            openScanner();
            return;
        }

        /* 请求摄像头权限 */
        requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                         Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.main_page, container, false);
        RecyclerView view = root.findViewById(R.id.main_page_recycler_view);
        ImageButton cardBtn = root.findViewById(R.id.main_page_card_package);
        ImageButton scanBtn = root.findViewById(R.id.main_page_scan);

        /*
         * 单位名
         */
        TextView epName = root.findViewById(R.id.main_page_ep_name);
        // client comes from onCreate, which runs before this method, and EPName is read from the
        // stored AccountLogin response.
        epName.setText(client.queryField("AccountLogin", "EPName"));

        cardBtn.setOnClickListener(this);
        scanBtn.setOnClickListener(this);

        GridLayoutManager manager = new GridLayoutManager(getContext(), 4);
        view.setLayoutManager(manager);

        /* 通知消息 */
        notices = new ArrayList<>();
        // The grid first shows the notices already stored from GetNotice; request -3 then
        // refreshes them.
        client.queryTable("GetNotice", notices);
        noticeAdapter = new MainAdapter(activity, notices);
        view.setAdapter(noticeAdapter);
        view.addItemDecoration(new MainDecoration(activity));

        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        client = new ActivityHelper(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both requests run on every resume. Their negative ids cannot clash with the EPIDs used
        // for card pictures.
        client.startRequestThread(this, -2);
        client.startRequestThread(this, -3);
    }

    @Override
    public void onSuccess(int id) {
        // The progress dialog is dismissed for every successful id, picture requests included.
        client.dismissProgressDialog();

        // Positive ids are card pictures, and only the default card's picture refreshes the grid,
        // compared as text against the stored default EPID.
        if (id == -2) {
            /*
             * 卡包数据包
             */
            ArrayList<HashMap<String, String>> cardPackages = new ArrayList<>();
            client.queryTable("GetCardPackageInfo", cardPackages);
            // Packages are saved before the loop, including any that the loop later skips for
            // missing fields.
            AppSettings.saveCardPackages(cardPackages);

            /*
             * 设置默认卡，下载卡图
             */
            for (HashMap<String, String> cardPackage : cardPackages) {
                String def = cardPackage.get("IsDefault");
                String epId = cardPackage.get("EPID");
                String version = cardPackage.get("PicVersion");

                // A package missing a field is skipped; later packages are still checked for
                // default and pictures.
                if (def == null || epId == null || version == null)
                    continue;

                // Every package marked "1" is set in turn, so if several are marked, the last one
                // stays default.
                if (def.equals("1"))
                    AppSettings.setDefaultCard(epId);

                int v = Integer.parseInt(version);
                // For example, PicVersion 4 against a stored 3 requests that card's picture, and
                // the EPID becomes the request id.
                if (v > AppSettings.loadCardPicVersion(epId))
                    client.startRequestThread(this, Integer.parseInt(epId));

                noticeAdapter.notifyDataSetChanged();
            }
        } else if (id == -3) {
            // Clearing first makes the refresh replace the notices instead of appending them.
            notices.clear();
            client.queryTable("GetNotice", notices);
            noticeAdapter.notifyDataSetChanged();
        } else if (("" + id).equals(AppSettings.getDefaultCard()))
            noticeAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean runRequest(int id) {
        String body;
        String name;

        if (id == -3) {
            // Asks for records from the first onward, five at most.
            body = RequestBuilder.buildGetNotice(AppSettings.getAccNum(), "1", "5");
            name = "GetNotice";
        } else if (id == -2) {
            body = RequestBuilder.buildGetCardPackageInfo(AppSettings.getAccNum());
            name = "GetCardPackageInfo";
        } else {
            body = RequestBuilder.buildGetCardPic(AppSettings.getAccNum(), id + "");
            name = "GetCardPic";
        }

        return client.sendRequest(name, body);
    }

    /**
     * Failures of every id are ignored, and the dialog is not dismissed here.
     */
    @Override
    public void onFailure(int id) {

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.main_page_card_package) {
            // Only the card package and scan buttons use this listener, so any other id here means
            // scan.
            new WalletPresenter(activity).beginLoad(5);
        } else
            checkCameraPermissionAndScan();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The request code is not checked. An empty result, as when the request is cancelled,
        // counts as denied and shows a toast.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openScanner();
        } else {
            client.showToast(getString(R.string.camera_permission));
        }
    }
}
