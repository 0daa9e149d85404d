/*
 * Lists the wallet balances held in the helper's GetWalletMoney table, one list item per row. A
 * SimpleAdapter copies each row's CardName, WalletName, WalletMoney and Unit values into the
 * matching text views of the item layout, pairing keys and view ids by position in the two arrays.
 */
package com.lanmenix.scp50;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import app.core.ActivityHelper;

import com.lanmenix.smartandroid.linglongjituan.R;

import java.util.ArrayList;
import java.util.HashMap;

public class Balance extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.balance);

        ActivityHelper api = new ActivityHelper(this);

        setTitleBar(getString(R.string.wallet_balance));

        ListView walletList = (ListView)findViewById(R.id.balance_list);

        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        api.queryTable("GetWalletMoney", rows);

        SimpleAdapter adapter = new SimpleAdapter(this, rows, R.layout.balance_list_item,
                new String[] { "CardName" , "WalletName", "WalletMoney", "Unit" },
                new int[] {R.id.balance_list_item_card_name, R.id.balance_list_item_wallet_name, R.id.balance_list_item_money, R.id.balance_list_item_unit});

        walletList.setAdapter(adapter);
    }
}
