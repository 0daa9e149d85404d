/*
 * Shows the amounts of a finished payment, read from the stored reply of the request that made it.
 * The request name comes from the intent. A CategoryID other than 2 uses GetOrderByCode, while 2,
 * which is also the default when the extra is absent, picks the name by Type. Both the back arrow
 * and the back key notify ObserverHub of a finish, and onFinish closes the screen when it is
 * called.
 */
package com.lanmenix.scp50;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import app.core.ActivityHelper;
import app.core.ObserverHub;
import app.listener.FinishListener;

import com.lanmenix.smartandroid.linglongjituan.R;

public class PaySuccess extends BaseActivity implements FinishListener, View.OnClickListener {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.pay_success);
    ActivityHelper client = new ActivityHelper(this);
    initTitleBar();

    TextView needTV =	(TextView) findViewById(R.id.pay_success_payable);
    TextView discountTV =  (TextView) findViewById(R.id.pay_success_discount);
    TextView feeTV =  (TextView) findViewById(R.id.pay_success_manager);
    TextView realTV =  (TextView) findViewById(R.id.pay_success_real);
    String method = "GetOrderByCode";
    // For example, Type "2" reads DeductMoney, a missing Type or "3" reads QRPay, and any other
    // value reads OfflineQRPay.
    if (getIntent().getIntExtra("CategoryID", 2) == 2) {
      method = getIntent().getStringExtra("Type");
      if (method == null || method.equals("3")) {
        method = "QRPay";
      } else if (method.equals("2")) {
        method = "DeductMoney";
      } else {
        method = "OfflineQRPay";
      }
    }
    needTV.setText(client.queryField(method, "NeedMoney"));
    discountTV.setText(client.queryField(method, "Discount"));
    feeTV.setText(client.queryField(method, "ManagerFee"));
    realTV.setText(client.queryField(method, "RealMoney"));
  }

  private void initTitleBar() {
    TextView title = (TextView) findViewById(R.id.title_text);
    TextView result = (TextView) findViewById(R.id.result_msg);
    ImageButton ok = (ImageButton) findViewById(R.id.title_back);
    title.setText(R.string.deal_detail);
    result.setText(R.string.pay_success);
    ok.setOnClickListener(this);
  }

  @Override
  public void onFinish() {
    finish();
  }

  @Override
  public void onClick(View v) {
    ObserverHub.getInstance().notifyFinish(this);
  }

  @Override
  public void onBackPressed() {
    // Unlike the back arrow, the back key also runs the default back handling before the hub is
    // notified.
    super.onBackPressed();
    ObserverHub.getInstance().notifyFinish(this);
  }
}
