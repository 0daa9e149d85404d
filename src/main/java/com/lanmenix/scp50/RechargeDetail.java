/*
 * Displays one recharge record, with every field taken from string extras on the launching intent;
 * nothing is fetched. The bank card number is masked, and its row and divider are hidden when the
 * number is missing or too short to mask.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmenix.smartandroid.linglongjituan.R;

public class RechargeDetail extends BaseActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.recharge_detail);
    setTitleBar(getString(R.string.recharge_detail));
    fillDetails();
  }

  private void fillDetails() {
    Intent intent = getIntent();
    TextView money = findViewById(R.id.recharge_detail_money);
    TextView walletName = findViewById(R.id.recharge_detail_wallet_name);
    TextView type = findViewById(R.id.recharge_detail_type);
    TextView time = findViewById(R.id.recharge_detail_time);
    TextView walletMoney = findViewById(R.id.recharge_detail_balance);
    TextView bankName = findViewById(R.id.recharge_detail_bank_name);
    TextView bankCardNum = findViewById(R.id.recharge_detail_bank_card_num);
    TextView tranInterfaceType = findViewById(R.id.recharge_detail_ditch);
    TextView opEP = findViewById(R.id.recharge_detail_ep);

    money.setText(intent.getStringExtra("Money"));
    walletName.setText(intent.getStringExtra("WalletName"));
    type.setText(intent.getStringExtra("TypeName"));
    tranInterfaceType.setText(intent.getStringExtra("TransInterfaceType"));
    bankName.setText(intent.getStringExtra("BankName"));
    walletMoney.setText(intent.getStringExtra("WalletMoney"));
    time.setText(intent.getStringExtra("Time"));
    opEP.setText(intent.getStringExtra("EPName"));

    String cardNum = intent.getStringExtra("BankCardNum");
    // Fewer than four characters cannot supply the first four and last four, so the whole row and
    // its divider line are hidden instead.
    if (cardNum == null || cardNum.length() < 4) {
      LinearLayout bankCardNumArea = findViewById(R.id.recharge_detail_bank_card_num_area);
      ImageView bankCardNumLine = findViewById(R.id.recharge_detail_bank_card_num_line);
      bankCardNumArea.setVisibility(View.GONE);
      bankCardNumLine.setVisibility(View.GONE);
    } else {
      // The first and last four characters are kept with fixed stars between, whatever the length.
      // "1111222233334444" shows as "1111 **** **** 4444", and a four-character "1234" shows as
      // "1234 **** **** 1234".
      String bankCardStar = cardNum.substring(0, 4) + " **** **** "
          + cardNum.substring(cardNum.length() - 4);
      bankCardNum.setText(bankCardStar);
    }
  }
}
