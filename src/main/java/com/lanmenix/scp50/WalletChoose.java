/*
 * Lists the wallets of the stored table named by the "Type" extra, one row each with card name,
 * wallet name and balance. The tapped row's position is returned with RESULT_OK, and the caller
 * maps it back onto its own list.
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

public class WalletChoose extends BaseActivity implements AdapterView.OnItemClickListener {
    private ActivityHelper requester;
    /**
     * The table name comes from the caller: WalletTransfer passes GetTransferInWallet or
     * GetTransferOutWallet.
     */
    private String walletType;

    private ArrayList<HashMap<String, String>> loadWalletList() {
        ArrayList<HashMap<String, String>> mapArrayList = new ArrayList<>();
        // Rows come from the stored table in its stored order, which the returned position
        // indexes.
        requester.queryTable(walletType, mapArrayList);
        String unit = requester.queryField("AccountLogin", "Unit");
        for (HashMap<String, String> map : mapArrayList) {
            // Every row gets the same unit value; the adapter below binds only the three other
            // keys.
            map.put("Unit", unit);
        }
        return mapArrayList;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wallet_choose);
        requester = new ActivityHelper(this);
        setTitleBar(getString(R.string.choose_wallet));
        walletType = getIntent().getStringExtra("Type");
        ArrayList<HashMap<String, String>> showData = loadWalletList();
        ListView listView = findViewById(R.id.wallet_choose_list);
        // Each key in the first array fills the view id at the same index in the second.
        SimpleAdapter adapter = new SimpleAdapter(this,
                                                  showData,
                                                  R.layout.balance_list_item,
                                                  new String[] {
                                                          "CardName",
                                                          "WalletName",
                                                          "WalletMoney"
                                                  },
                                                  new int[] {
                                                          R.id.balance_list_item_card_name,
                                                          R.id.balance_list_item_wallet_name,
                                                          R.id.balance_list_item_money
                                                  });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        // Only the position is returned; no wallet data goes back to the caller.
        intent.putExtra("position",
                        position);
        setResult(RESULT_OK,
                  intent);
        finish();
    }
}
