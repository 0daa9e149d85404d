/*
 * Reports a card lost or cancels that report. The card list is read with queryTable under
 * GetAccCardInfo, with no request sent here, and shown through ReportLostAdapter, which calls
 * onReportLostClick with a row position. That click records the card and the status to send, then
 * confirms identity by fingerprint or password dialog. Both paths set password and call
 * startRequest, and runRequest sends GetRandomNumber and then ReportLost. On success this screen
 * registers with ObserverHub and opens a result screen, and any later hub update finishes it.
 */
package com.lanmenix.scp50;

import android.os.Bundle;
import android.widget.ListView;

import app.auth.AuthCallback;
import app.core.ActivityHelper;
import app.core.ObserverHub;
import app.core.RequestBuilder;
import app.device.AppSettings;
import app.ui.ReportLostAdapter;
import app.listener.ActionListener;
import app.listener.RequestCallback;
import app.listener.ReportLostListener;

import com.lanmenix.smartandroid.linglongjituan.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class ReportLost extends BaseActivity
    implements ActionListener, Observer, ReportLostListener,
    AuthCallback, RequestCallback {
  private ArrayList<HashMap<String, String>> cards;
  private ActivityHelper client;
  /**
   * Index into cards of the row clicked last; runRequest reads the card account number from that
   * row.
   */
  private int selectedIndex = 0;
  private String cardStatus;
  private String password;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.report_lost);
    client = new ActivityHelper(this);
    setTitleBar(getString(R.string.report_lost_or_uncoupling));
    cards = new ArrayList<>();
    client.queryTable("GetAccCardInfo", cards);
    ListView listView = findViewById(R.id.report_lost_list);
    listView.setAdapter(
        new ReportLostAdapter(this, cards,
            R.layout.report_lost_item,
            new String[]{
                "CardName", "MainOrVice", "CardType", "CardStatus"
            },
            new int[]{
                R.id.report_lost_item_name,
                R.id.report_lost_item_main,
                R.id.report_lost_item_card_type,
                R.id.report_lost_item_status
            }, this));
  }

  @Override
  public boolean runRequest(int requestCode) {
    String req = RequestBuilder.buildGetRandomNumber();
    boolean isSuccess = client.sendRequest("GetRandomNumber", req);
    if (isSuccess) {
      String rkey = client.fetchRandomNumber();
      req = RequestBuilder.reportLostParams(
          cards.get(selectedIndex).get("CardAccNum"),
          client.queryField("AccountLogin", "EPID"),
          cardStatus, password, rkey);
      isSuccess = client.sendRequest("ReportLost", req);
    }
    return isSuccess;
  }

  @Override
  public void onFailure(int requestCode) {
    client.dismissProgressDialog();
    dismissPopup();
    client.showLastMessage();
  }

  @Override
  public void onSuccess(int requestCode) {
    // Registering before the result screen opens lets a later hub notification reach update and
    // close this screen as well.
    ObserverHub.getInstance().addObserver(this);
    String	content;
    // Status "1" gets the lost title and message, and any other value gets the unlost ones.
    if (cardStatus.equals("1")) {
      content = getString(R.string.report_lost_success);
      client.startSuccessActivity(getString(R.string.report_lost_result), content);
    } else {
      content = getString(R.string.report_unlost_success);
      client.startSuccessActivity(getString(R.string.report_unlost_result),content);
    }
    client.dismissProgressDialog();
    dismissPopup();
  }

  @Override
  public void update(Observable observable, Object o) {
    finish();
  }

  @Override
  public void onReportLostClick(int position) {
    selectedIndex = position;
    cardStatus = cards.get(position).get("CardStatusNum");
    // A row without CardStatusNum is sent as "1".
    if (cardStatus == null) {
      cardStatus = "1";
    }
    if (AppSettings.isPayFingerPrintEnabled()
        && client.getLinkStatus() == 1) {
      showFingerprintDialog(this);
    } else {
      showPasswordDialog(this);
    }
  }

  @Override
  public void onSucceeded() {
    password = AppSettings.getPassword();
    client.startRequest(this);
  }

  @Override
  public void onFailed() {
  }

  /**
   * A fingerprint error falls back to the password dialog.
   */
  @Override
  public void onError() {
    showPasswordDialog(this);
  }

  @Override
  public void onPasswordInput(String password) {
    this.password = password;
    client.startRequest(this);
  }
}
