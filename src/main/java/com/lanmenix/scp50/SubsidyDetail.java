/*
 * Read-only subsidy record screen. onCreate sets the layout and title, then showDetail copies
 * eight string extras from the launching intent into the matching text views.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.lanmenix.smartandroid.linglongjituan.R;

//补贴明细单，只显示信息
public class SubsidyDetail extends BaseActivity {
    /**
     * Runs after setContentView because the views are looked up here. An extra the sender left out
     * comes back as null, which TextView shows as empty text. Note that the "WalletMoney" extra
     * fills the balance view.
     */
    private void showDetail() {
        Intent intent=getIntent();
        TextView moneyView = findViewById(R.id.subsidy_detail_money);
        TextView walletNameView = findViewById(R.id.subsidy_detail_wallet_name);
        TextView typeView = findViewById(R.id.subsidy_detail_type);
        TextView timeView = findViewById(R.id.subsidy_detail_time);
        TextView balanceView = findViewById(R.id.subsidy_detail_balance);
        TextView statusView = findViewById(R.id.subsidy_detail_status);
        TextView batchView = findViewById(R.id.subsidy_detail_batch);
        TextView epView = findViewById(R.id.subsidy_detail_ep);
        moneyView.setText(intent.getStringExtra("Money"));
        walletNameView.setText(intent.getStringExtra("WalletName"));
        typeView.setText(intent.getStringExtra("TypeName"));
        statusView.setText(intent.getStringExtra("Status"));
        balanceView.setText(intent.getStringExtra("WalletMoney"));
        timeView.setText(intent.getStringExtra("Time"));
        batchView.setText(intent.getStringExtra("BatchNum"));
        epView.setText(intent.getStringExtra("EPName"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subsidy_detail);
        setTitleBar(getString(R.string.subsidy_detail));
        showDetail();
    }
}
