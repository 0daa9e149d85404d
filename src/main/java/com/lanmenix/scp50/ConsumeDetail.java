/*
 * Displays one consumption record whose fields all arrive as string extras on the starting intent;
 * nothing is loaded or requested here. showDetails copies each extra into its TextView once,
 * during onCreate.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.lanmenix.smartandroid.linglongjituan.R;

public class ConsumeDetail extends BaseActivity
{
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.consume_detail);
        setTitleBar(getString(R.string.consume_detail));

        showDetails();
    }

	private void showDetails() {
		Intent intent = getIntent();
		
		TextView moneyTxt = findViewById(R.id.consume_detail_money);
		TextView walletNameTxt = findViewById(R.id.consume_detail_wallet_name);
		TextView categoryTxt = findViewById(R.id.consume_detail_type);
		TextView timeTxt = findViewById(R.id.consume_detail_time);
		TextView balanceTxt = findViewById(R.id.consume_detail_balance);
		TextView businessNameTxt = findViewById(R.id.consume_detail_business);
		TextView deviceNameTxt = findViewById(R.id.consume_detail_terminal);
		TextView epNameTxt = findViewById(R.id.consume_detail_ep);

		// Keys must match the ones the sender used; a missing extra gives null, which setText
		// shows as empty text.
		moneyTxt.setText(intent.getStringExtra("Money"));
		walletNameTxt.setText(intent.getStringExtra("WalletName"));
		// Some keys differ from their view names: "TypeName" fills the category view,
		// "WalletMoney" the balance view and "DeviceName" the terminal view.
		categoryTxt.setText(intent.getStringExtra("TypeName"));
		businessNameTxt.setText(intent.getStringExtra("BusinessName"));
		balanceTxt.setText(intent.getStringExtra("WalletMoney"));
		timeTxt.setText(intent.getStringExtra("Time"));
		deviceNameTxt.setText(intent.getStringExtra("DeviceName"));
		epNameTxt.setText(intent.getStringExtra("EPName"));
	}
}
