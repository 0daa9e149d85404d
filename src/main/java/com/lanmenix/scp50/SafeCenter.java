/*
 * Shows a menu of security settings and opens the one chosen. buildItems makes one row per entry,
 * each with display text under itemKey and a type code under itemType. onItemClick maps the type
 * code, not the row position, to the activity to start, so codes and screens stay matched even
 * when a row is left out.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import app.core.ActivityHelper;

import com.lanmenix.smartandroid.linglongjituan.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SafeCenter extends BaseActivity implements AdapterView.OnItemClickListener {
  private ArrayList<HashMap<String, String>> items;
  private ActivityHelper client;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.safe_center);
    client = new ActivityHelper(this);
    setTitleBar(getString(R.string.safe_center));
    ListView listView = findViewById(R.id.safe_center_list);
    items = new ArrayList<>();
    buildItems();
    listView.setAdapter(new SimpleAdapter(this,
      items, R.layout.safe_center_item,
      new String[]{"itemKey"}, new int[]{R.id.safe_center_item_text}));
    listView.setOnItemClickListener(this);
  }

  private void buildItems() {
    HashMap<String, String> map = new HashMap<>();
    map.put("itemKey", getString(R.string.modify_password));
    map.put("itemType", "1");
    items.add(map);
    map = new HashMap<>();
    map.put("itemKey", getString(R.string.security_setting));
    map.put("itemType", "2");
    items.add(map);
    // The payment row is left out when link status is -1, which moves the unlock row up to
    // position 2; because clicks read itemType, that row still opens UnlockSetting.
    if (client.getLinkStatus() != -1) {
      map = new HashMap<>();
      map.put("itemKey", getString(R.string.pay_setting));
      map.put("itemType", "3");
      items.add(map);
    }
    map = new HashMap<>();
    map.put("itemKey", getString(R.string.unlock_setting));
    map.put("itemType", "4");
    items.add(map);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view,
          int position, long id) {
    Intent intent;
    String flag = items.get(position).get("itemType");
    // A row without a type, or with a code not listed below, starts nothing.
    if (flag == null) {
      return;
    }

    switch (flag) {
      case "1":
        intent = new Intent(this, ModifyPassword.class);
        break;
      case "2":
        intent = new Intent(this, PasswordProtect.class);
        break;
      case "3":
        intent = new Intent(this,PaySetting.class);
        break;
      case "4":
        intent = new Intent(this, UnlockSetting.class);
        break;
      default:
        return;
    }
    startActivity(intent);
  }
}
