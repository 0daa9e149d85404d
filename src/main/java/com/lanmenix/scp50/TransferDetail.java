/*
 * Read-only transfer record screen. onCreate sets the layout and title, then showDetail copies
 * seven string extras from the launching intent into the matching text views.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.lanmenix.smartandroid.linglongjituan.R;

//转账明细，只显示信息
public class TransferDetail extends BaseActivity {
    /**
     * Views are looked up here, so this runs after setContentView. A missing extra shows as empty
     * text. "WalletMoney" fills the balance view, and "AccName" fills the view for the other
     * wallet.
     */
    private void showDetail() {
        Intent intent = getIntent();
        TextView moneyView = findViewById(R.id.transfer_detail_money);
        TextView walletNameView = findViewById(R.id.transfer_detail_wallet_name);
        TextView timeView = findViewById(R.id.transfer_detail_time);
        TextView typeView = findViewById(R.id.transfer_detail_type);
        TextView balanceView = findViewById(R.id.transfer_detail_balance);
        TextView walletOtherView = findViewById(R.id.transfer_detail_wallet_other);
        TextView epView = findViewById(R.id.transfer_detail_ep);
        moneyView.setText(intent.getStringExtra("Money"));
        walletNameView.setText(intent.getStringExtra("WalletName"));
        typeView.setText(intent.getStringExtra("TypeName"));
        balanceView.setText(intent.getStringExtra("WalletMoney"));
        timeView.setText(intent.getStringExtra("Time"));
        walletOtherView.setText(intent.getStringExtra("AccName"));
        epView.setText(intent.getStringExtra("EPName"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transfer_detail);
        setTitleBar(getString(R.string.transfer_detail));
        showDetail();
    }
}
