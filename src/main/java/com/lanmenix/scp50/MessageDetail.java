/*
 * Shows one notice passed in the Intent extras and lists the attachments fetched for it from the
 * server. onCreate fills the title, author, HTML content and time from the extras and takes
 * newsNum, then shows a progress dialog and starts a request whose runRequest sends
 * GetBroadcastAffix for that notice. On success, loadAffixes reads the result table into
 * affixList, and showAffixes inflates one row per attachment, tagged with its index. Tapping a row
 * opens BroadcastAffix with that attachment's FileID, name and length.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.ActivityHelper;
import app.core.RequestBuilder;
import app.listener.ActionListener;

import com.lanmenix.smartandroid.linglongjituan.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class MessageDetail extends BaseActivity implements View.OnClickListener, ActionListener {

    private String newsNum;
    private ArrayList<HashMap<String, String>> affixList;
    /**
     * Runs the attachment request and owns the progress dialog; loadAffixes reads the result
     * through a separate helper instance.
     */
    private ActivityHelper requester;

    private void showAffixes(ArrayList<HashMap<String, String>> list) {
        LinearLayout layout = findViewById(R.id.message_detail_affix);
        LayoutInflater inflater;

        // The loop index becomes the row's tag, and onClick uses it to look the row up again in
        // affixList, so the list and the tags must stay in the same order.
        for (int i = 0; i < list.size(); i++) {
            inflater = LayoutInflater.from(this);
            View affixItem = inflater.inflate(R.layout.affix_info, layout, false);
            TextView affixName = affixItem.findViewById(R.id.affix_info_name);
            TextView affixSize = affixItem.findViewById(R.id.affix_info_size);

            HashMap<String, String> map = list.get(i);
            affixName.setText(map.get("AffixName"));
            String sizeString = map.get("AffixLength");
            // A row without AffixLength ends the loop, so neither it nor any later row is added.
            if (sizeString == null) return;

            // AffixLength is read as a byte count; a non-numeric value throws
            // NumberFormatException.
            int size = Integer.parseInt(sizeString);
            affixSize.setText(formatSize(size));
            affixItem.setTag(i);
            affixItem.setOnClickListener(this);
            layout.addView(affixItem);
        }
    }

    private String formatSize(int size) {
        // The pattern ".00" always prints two decimals and drops a leading zero, so 512 bytes
        // print as ".50K".
        DecimalFormat df = new DecimalFormat(".00");
        // Integer division picks the unit: below 1048576 bytes the size is shown in K, otherwise
        // in M. For 3145728 bytes, 3145728 / 1048576 is 3, giving "3.00M"; 2048 bytes give
        // "2.00K".
        if (size / 1048576 == 0) {
            return df.format(size / 1024f) + "K";
        } else {
            return df.format(size / 1048576f) + "M";
        }
    }

    private void showMessageInfo() {
        TextView title = findViewById(R.id.message_detail_title);
        TextView author = findViewById(R.id.message_detail_author);
        TextView content = findViewById(R.id.message_detail_content);
        TextView time = findViewById(R.id.message_detail_time);
        Intent intent = getIntent();

        newsNum = intent.getStringExtra("NewsNum");
        Bundle bundle = intent.getExtras();
        if (bundle == null) return;
        title.setText(bundle.getString("Title"));
        author.setText(bundle.getString("OptName"));
        // Content holds HTML, so it is rendered here rather than shown as raw tags.
        content.setText(Html.fromHtml(bundle.getString("Content")));
        time.setText(bundle.getString("OptTime"));

        String showName = bundle.getString("ShowOptName");
        // The author is hidden only when ShowOptName is present and not "1"; a missing flag keeps
        // the author visible.
        if (showName != null && !showName.equals("1")) {
            author.setVisibility(View.GONE);
        } else {
            author.setVisibility(View.VISIBLE);
        }
    }

    private void loadAffixes() {
        affixList = new ArrayList<>();
        // queryTable fills a freshly created affixList from the GetBroadcastAffix response, so
        // onClick indexes the rows of the latest load.
        new ActivityHelper(this).queryTable("GetBroadcastAffix", affixList);
        showAffixes(affixList);
    }

    @Override
    public void onFailure(int requestId) {
        // On failure only the dialog is closed; no attachments are listed and no message is shown.
        requester.dismissProgressDialog();
    }

    @Override
    public void onSuccess(int requestId) {
        requester.dismissProgressDialog();
        loadAffixes();
    }

    @Override
    public void onClick(View view) {
        // 获得点击的附件序号
        int position = (int)view.getTag();
        HashMap<String, String> map = affixList.get(position);
        // 跳转附件界面
        Intent intent = new Intent(this, BroadcastAffix.class);
        // All three values are passed as strings taken from the response row, including
        // AffixLength.
        intent.putExtra("FileID", map.get("FileID"));
        intent.putExtra("AffixName", map.get("AffixName"));
        intent.putExtra("AffixLength", map.get("AffixLength"));
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_detail);
        setTitleBar(getString(R.string.message_detail));
        // Must run before startRequest, because runRequest reads newsNum.
        showMessageInfo();

        requester = new ActivityHelper(this);
        requester.showProgressDialog();
        requester.startRequest(this);
    }

    @Override
    public boolean runRequest(int requestId) {
        String params = RequestBuilder.buildGetBroadcastAffix(newsNum);
        return requester.sendRequest("GetBroadcastAffix", params);
    }

}
