/*
 * Lists card pickup notices for the logged-in account. onCreate binds an empty record list to the
 * list view and starts the request, and runRequest sends GetCardPickNotice with the account
 * number. onSuccess copies the reply table into that same list, rewrites each location into a full
 * message and refreshes the adapter. On failure the last server message appears in the list's
 * error state.
 */
package com.lanmenix.scp50;

import android.os.Bundle;
import android.widget.SimpleAdapter;

import app.core.ActivityHelper;
import app.core.RequestBuilder;
import app.device.AppSettings;
import app.listener.ActionListener;

import com.lanmenix.smartandroid.linglongjituan.R;
import com.lanmenix.widget.LoadableListView;

import java.util.ArrayList;
import java.util.HashMap;

public class PickCard extends BaseActivity implements ActionListener {
  private ArrayList<HashMap<String, String>> records;
  private LoadableListView listView;
  private SimpleAdapter adapter;
  private ActivityHelper client;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.pick_card);
    client = new ActivityHelper(this);
    listView = (LoadableListView) findViewById(R.id.pick_card_list);
    records = new ArrayList<>();
    String[] from = new String[]{
        "Time", "CardName", "PersonID", "LocationName", "OptName"
    };
    int[] to = new int[]{
        R.id.pick_card_item_time, R.id.pick_card_name,
        R.id.pick_card_id, R.id.pick_card_content, R.id.pick_card_opt
    };
    adapter = new SimpleAdapter(this, records,
        R.layout.pick_card_item, from, to);
    setTitleBar(getString(R.string.pick_card));
    listView.setAdapter(adapter);
    client.startRequest(this);
  }

  @Override
  public boolean runRequest(int requestCode) {
    String req = RequestBuilder.buildGetCardPickNotice(AppSettings.getAccNum());
    return client.sendRequest("GetCardPickNotice", req);
  }

  @Override
  public void onFailure(int requestCode) {
    listView.loadError(client.getLastMessage());
  }

  @Override
  public void onSuccess(int requestCode) {
    String locationName;
    // This fills the list the adapter already holds, and the list object is never replaced, so the
    // adapter must be notified afterwards.
    client.queryTable("GetCardPickNotice", records);
    for (HashMap<String, String> map : records) {
      locationName = map.get("LocationName");
      // For example, location "Hall A" becomes the card_pick_msg text, then "Hall A", then the get
      // text; a row with no location gets the literal text "null" in the middle.
      map.put("LocationName", getString(R.string.card_pick_msg)
          + locationName + getString(R.string.get));
    }
    adapter.notifyDataSetChanged();
    listView.loadFinish();
  }
}
