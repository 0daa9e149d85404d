/*
 * Lists the bank cards bound to a card. The user can unsign one, or bind a new one from the list
 * footer. onResume fetches the bound cards (request 3). Tapping the footer fetches signable banks
 * (request 1) and then opens SignBankCard. Tapping a card checks that it can be cancelled,
 * verifies the user by fingerprint or password, and sends UnsignBankCard (request 2). runRequest
 * builds and sends each request, and onSuccess and onFailure update the screen.
 */
package com.lanmenix.scp50;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import app.auth.AuthCallback;
import app.core.ActivityHelper;
import app.core.BankIconResolver;
import app.core.RequestBuilder;
import app.device.AppSettings;
import app.listener.ActionListener;
import app.listener.RequestCallback;
import app.ui.BankCardAdapter;

import com.lanmenix.smartandroid.linglongjituan.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * <p>一卡通联动银行卡</p>
 */
public class CampusNetBank extends BaseActivity implements
        RequestCallback, AdapterView.OnItemClickListener, ActionListener,
        BankCardAdapter.OnCardActionListener, AuthCallback, DialogInterface.OnClickListener {
    private ActivityHelper requester;
    private ArrayList<HashMap<String, String>> campusBanks;
    private SimpleAdapter cardAdapter;
    /**
     * Card picked in onCardClick; request 2 reads it.
     */
    private String cardNumber;
    /**
     * Password typed by the user or saved in AppSettings; request 2 sends it.
     */
    private String verifyCode;
    private String epid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.campus_net_bank);
        requester = new ActivityHelper(this);
        setTitleBar(getResources().getString(R.string.bank_card));

        ListView listView = findViewById(R.id.campus_net_bank_list);
        campusBanks = new ArrayList<>();
        // The keys Logo, BankType and CardNum map in order onto the three row views.
        // fillCardDisplay fills Logo and CardNum.
        cardAdapter = new BankCardAdapter(this, campusBanks,
                R.layout.bank_card_list_item, new String[]{"Logo", "BankType",
                "CardNum"}, new int[]{R.id.bank_card_list_item_logo,
                R.id.bank_card_list_item_bank_name,
                R.id.bank_card_list_item_num}, this);

        View bankViewContainer = LayoutInflater.from(this).inflate(
                R.layout.campus_add, listView, false);
        // The footer sits after all adapter rows, which is how onItemClick recognises a tap on it.
        listView.addFooterView(bankViewContainer);
        listView.setAdapter(cardAdapter);
        listView.setOnItemClickListener(this);

        epid = getIntent().getStringExtra("EPID");
    }

    /**
     * <p>将银行的信息匹配图片显示</p>
     */
    private void fillCardDisplay() {
        for (int i = 0; i < campusBanks.size(); i++) {
            HashMap<String, String> card = campusBanks.get(i);
            String num = card.get("BankCardNum");
            if (num == null)
                continue;

            // Only the last four characters are shown. A number shorter than four characters would
            // make substring throw.
            card.put("CardNum", num.substring(num.length() - 4));
            // 通过银行信息，获取到对应的银行logo
            String bankKind = card.get("CategoryID");
            String bankType = card.get("BankType");
            card.put("Logo", "" + BankIconResolver.getBankLogo(bankKind, bankType));
        }
    }

    @Override
    public void onPasswordInput(String password) {
        verifyCode = password;
        requester.startRequestThread(this, 2);
    }

    @Override
    public void onSucceeded() {
        verifyCode = AppSettings.getPassword();
        requester.startRequestThread(this, 2);
    }

    @Override
    public void onFailed() {
    }

    @Override
    public void onFailure(int requestType) {
        // Request 3 failing empties the list quietly. Any other failure shows the server message.
        requester.dismissProgressDialog();
        dismissPopup();

        switch (requestType) {
            case 3: {
                campusBanks.clear();
                cardAdapter.notifyDataSetChanged();
                break;
            }
            default:
                requester.showLastMessage();
                break;
        }
    }

    @Override
    public void onSuccess(int requestType) {
        requester.dismissProgressDialog();
        dismissPopup();

        switch (requestType) {
            case 1: {
                Intent intent = new Intent(this, SignBankCard.class);
                intent.putExtra("address", "GetSignableBank");
                intent.putExtra("EPID", epid);
                startActivity(intent);

                break;
            }
            case 2: {
                dismissPopup();
                // If the unsigned card was the one saved for recharges, the saved value is reset
                // to "0". BankTransfer.refreshBankCards treats "0" as no saved card.
                if (AppSettings.getBankCardNum().equals(cardNumber))
                    AppSettings.setBankCardNum("0");
                requester.startSuccessActivity(getString(R.string.unsign_result),
                        getString(R.string.unsign_success));
                break;
            }
            case 3: {
                campusBanks.clear();
                requester.queryTable("GetBindedBankCard",
                        campusBanks);
                fillCardDisplay();
                cardAdapter.notifyDataSetChanged();
                break;
            }
            default:
                break;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.content.DialogInterface.OnClickListener#onClick(android.content
     * .DialogInterface, int)
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any dialog button opens the password popup.
        showPasswordDialog(this);
    }

    @Override
    public void onCardClick(int position) {
        HashMap<String, String> card = campusBanks.get(position);
        // Cards without IsCanCancle are ignored silently. Only cards with "1" can be unsigned;
        // others get a toast.
        String isCancle = card.get("IsCanCancle");
        if (isCancle == null)
            return;

        if (!isCancle.equals("1")) {
            requester.showToast(getString(R.string.sign_not_support));
            return;
        }

        cardNumber = card.get("BankCardNum");
        // Fingerprint is used when enabled and the link status is 1; otherwise the password popup
        // appears. Both paths lead to request 2.
        if (AppSettings.isPayFingerPrintEnabled() && requester.getLinkStatus() == 1)
            showFingerprintDialog(this);
        else
            showPasswordDialog(this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget
     * .AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
        // With no header views, the footer's position equals the adapter count. For example, with
        // 3 cards the footer is at index 3.
        if (index == cardAdapter.getCount()) {
            requester.showProgressDialog();
            requester.startRequestThread(this, 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads each time the screen returns, so cards bound in SignBankCard appear.
        requester.startRequestThread(this, 3);
    }

    @Override
    public boolean runRequest(int requestType) {
        String reqStr;
        boolean success;

        switch (requestType) {
            case 1: {
                reqStr = RequestBuilder.buildSignableBankRequest(
                        AppSettings.getAccNum(), epid);
                success = requester.sendRequest("GetSignableBank", reqStr);
                break;
            }
            case 2: {
                // The unsign needs a fresh random number. If GetRandomNumber fails, UnsignBankCard
                // is not sent.
                reqStr = RequestBuilder.buildGetRandomNumber();
                success = requester.sendRequest("GetRandomNumber", reqStr);
                if (!success)
                    break;

                String randomNum = requester.fetchRandomNumber();
                reqStr = RequestBuilder.buildUnsignRequest(
                        AppSettings.getAccNum(), epid, cardNumber,
                        verifyCode, randomNum);
                success = requester.sendRequest("UnsignBankCard", reqStr);
                break;
            }
            case 3: {
                reqStr = RequestBuilder.buildGetBindedBankCard(
                        AppSettings.getAccNum(), epid);
                success = requester.sendRequest("GetBindedBankCard", reqStr);
                break;
            }
            default:
                success = false;
                break;
        }
        return success;
    }

    @Override
    public void onError() {
        // When the fingerprint check reports an error, the user falls back to the password popup.
        showPasswordDialog(this);
    }
}
