/*
 * Transfers money from an out wallet to an in wallet. The out wallet, and optionally an in wallet,
 * arrive as Bundles; candidate lists come from stored tables. Choosing a new out wallet (request
 * 1) reloads in wallets through category 2, drops the out wallet from them and selects the first.
 * Choosing an in wallet (request 2) only updates the display. Next checks the amount and in
 * wallet, then asks for a fingerprint or a password. Either path stores a password and starts
 * category 3, which fetches a random number before sending the transfer; success opens a result
 * screen and finishes.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.auth.AuthCallback;
import app.device.AppSettings;
import app.listener.ActionListener;
import app.listener.RequestCallback;
import app.core.RequestBuilder;
import app.core.ActivityHelper;

import com.lanmenix.smartandroid.linglongjituan.R;
import com.lanmenix.widget.MoneyEditText;

import java.util.ArrayList;
import java.util.HashMap;

public class WalletTransfer extends BaseActivity
        implements View.OnClickListener, AuthCallback,
                   ActionListener, RequestCallback {
    private TextView inWalletNameView;
    private TextView inMoneyView;
    private TextView inCardNameView;
    /**
     * The card and wallet numbers are cached copies that showSelectedWallets refreshes from
     * inWallet and outWallet.
     */
    private String inCardAccNum;
    private String inWalletNum;
    private TextView outWalletNameView;
    private TextView outCardNameView;
    private TextView outBalanceView;
    private String outCardAccNum;
    private String outWalletNum;
    private MoneyEditText amountEdit;
    private ActivityHelper requester;
    private ArrayList<HashMap<String, String>> inWallets;
    private ArrayList<HashMap<String, String>> outWallets;
    private HashMap<String, String> inWallet;
    private HashMap<String, String> outWallet;
    /**
     * Set by onPasswordInput or onSucceeded just before category 3 starts.
     */
    private String password;
    private String epid;
    /**
     * Captured when Next is clicked, so the transfer sends the amount as it was then.
     */
    private String amountText;

    private void initFromIntent() {
        Intent intent = getIntent();
        epid = intent.getStringExtra("EPID");
        Bundle outWalletBundle = intent.getBundleExtra("outWallet");
        Bundle inWalletBundle = intent.getBundleExtra("inWallet");
        // Without an out wallet the screen finishes and returns before the lists load or the views
        // are filled.
        if (outWalletBundle == null) {
            finish();
            return;
        }
        inWallet = new HashMap<>();
        outWallet = new HashMap<>();
        // Only String values are carried over. getString gives null for keys holding other types.
        // Without an in-wallet bundle the in wallet stays empty until one is chosen.
        if (inWalletBundle != null) {
            for (String s : inWalletBundle.keySet()) {
                inWallet.put(s, inWalletBundle.getString(s));
            }
        }
        for (String s : outWalletBundle.keySet()) {
            outWallet.put(s, outWalletBundle.getString(s));
        }
        outWallets = new ArrayList<>();
        inWallets = new ArrayList<>();
        // The candidate lists start from the stored tables.
        requester.queryTable("GetTransferInWallet", inWallets);
        requester.queryTable("GetTransferOutWallet", outWallets);
        showSelectedWallets();
    }

    private void removeOutWalletFromInList() {
        // Matches by WalletNum and removes only the first match, so the out wallet cannot also be
        // chosen as the in wallet.
        String walletNum = outWallet.get("WalletNum");
        if (walletNum == null) {
            return;
        }
        HashMap<String, String> walletToRemove = null;
        for (HashMap<String, String> map : inWallets) {
            String num = map.get("WalletNum");
            if (walletNum.equals(num)) {
                walletToRemove = map;
                break;
            }
        }
        if (walletToRemove != null) {
            inWallets.remove(walletToRemove);
        }
    }

    private void showSelectedWallets() {
        // Missing keys give null, which TextView shows as empty text.
        inCardNameView.setText(inWallet.get("CardName"));
        inWalletNameView.setText(inWallet.get("WalletName"));
        outCardNameView.setText(outWallet.get("CardName"));
        outWalletNameView.setText(outWallet.get("WalletName"));
        inMoneyView.setText(inWallet.get("WalletMoney"));
        outBalanceView.setText(outWallet.get("WalletMoney"));
        outCardAccNum = outWallet.get("CardAccNum");
        inCardAccNum = inWallet.get("CardAccNum");
        inWalletNum = inWallet.get("WalletNum");
        outWalletNum = outWallet.get("WalletNum");
    }

    @Override
    public void onFailed() {

    }

    @Override
    public void onPasswordInput(String pwd) {
        password = pwd;
        requester.startRequestThread(this, 3);
    }

    @Override
    public void onSucceeded() {
        // A fingerprint success sends the password saved in AppSettings.
        password = AppSettings.getPassword();
        requester.startRequestThread(this, 3);
    }

    @Override
    public void onFailure(int category) {
        requester.dismissProgressDialog();
        // The popup is closed whatever the outcome.
        dismissPopup();
        // Failing to load in wallets clears the list and inWalletNum, so Next refuses until a
        // valid in wallet is chosen.
        if (category == 2) {
            requester.showToast(getString(R.string.no_in_wallet));
            inWallets.clear();
            inWalletNum = null;
            inWalletNameView.setText("");
            inMoneyView.setText("");
            inCardNameView.setText("");
            return;
        }
        requester.showLastMessage();
    }

    @Override
    public void onSuccess(int category) {
        requester.dismissProgressDialog();
        dismissPopup();
        switch (category) {
            case 2:
                // Reloads from the table this request refreshed.
                inWallets.clear();
                requester.queryTable("GetTransferInWallet", inWallets);
                removeOutWalletFromInList();
                if (inWallets.size() == 0) {
                    // With no candidates left, the previously selected in wallet stays selected.
                    requester.showToast(getString(R.string.no_in_wallet));
                } else {
                    inWallet = inWallets.get(0);
                    showSelectedWallets();
                }
                break;
            case 3:
                requester.startSuccessActivity(getString(R.string.transfer_result), getString(R.string.transfer_success));
                finish();
                break;
            default:
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        // The position indexes this screen's own list, as loaded from the same table WalletChoose
        // showed.
        int position = data.getIntExtra("position", 0);
        if (requestCode == 1) {
            // A new out wallet can change which in wallets are allowed, so they are fetched again.
            outWallet = outWallets.get(position);
            showSelectedWallets();
            requester.showProgressDialog();
            requester.startRequestThread(this, 2);
        } else if (requestCode == 2) {
            inWallet = inWallets.get(position);
            showSelectedWallets();
        }
    }

    @Override
    public void onClick(View v) {
        Intent walletChoose;
        switch (v.getId()) {
            case R.id.wallet_transfer_in:
                // With one candidate or none there is nothing to switch to.
                if (inWallets.size() == 0 || inWallets.size() == 1) {
                    requester.showToast(getString(R.string.no_in_wallet));
                    return;
                }
                walletChoose = new Intent(this, WalletChoose.class);
                walletChoose.putExtra("Type", "GetTransferInWallet");
                startActivityForResult(walletChoose, 2);
                break;
            case R.id.wallet_transfer_next:
                amountText = amountEdit.getText().toString();
                // Only emptiness is checked here; the amount text is sent unchanged.
                if (amountText.equals("")) {
                    requester.showToast(getString(R.string.please_input_transfer_money));
                    return;
                }
                if (inWalletNum == null) {
                    requester.showToast(getString(R.string.please_choose_in_wallet));
                    return;
                }
                hideKeyboard();
                // Fingerprint is used only when enabled in settings and the link status is 1;
                // otherwise the password dialog appears.
                if (AppSettings.isPayFingerPrintEnabled()
                    && requester.getLinkStatus() == 1) {
                    showFingerprintDialog(this);
                } else {
                    showPasswordDialog(this);
                }
                break;
            case R.id.wallet_opt_change:
                if (outWallets.size() == 0 || outWallets.size() == 1) {
                    requester.showToast(getString(R.string.no_out_wallet));
                    return;
                }
                walletChoose = new Intent(this, WalletChoose.class);
                walletChoose.putExtra("Type", "GetTransferOutWallet");
                startActivityForResult(walletChoose, 1);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wallet_transfer);
        requester = new ActivityHelper(this);
        setTitleBar(getString(R.string.transfer));
        LinearLayout inWalletLayout = findViewById(R.id.wallet_transfer_in);
        Button nextBtn = findViewById(R.id.wallet_transfer_next);
        TextView optChangeBtn = findViewById(R.id.wallet_opt_change);
        inWalletNameView = findViewById(R.id.wallet_transfer_in_wallet);
        inMoneyView = findViewById(R.id.wallet_transfer_in_money);
        inCardNameView = findViewById(R.id.wallet_transfer_in_card);
        outWalletNameView = findViewById(R.id.wallet_opt_wallet);
        outCardNameView = findViewById(R.id.wallet_opt_card);
        outBalanceView = findViewById(R.id.wallet_opt_balance);
        amountEdit = findViewById(R.id.wallet_opt_money);
        nextBtn.setOnClickListener(this);
        // Hidden, so the out wallet passed in stays the one used.
        optChangeBtn.setVisibility(View.GONE);
        initFromIntent();
    }

    @Override
    public boolean runRequest(int category) {
        String s;
        boolean result;
        switch (category) {
            case 2:
                // Sends the current out wallet number, so the returned in wallets match it.
                s = RequestBuilder.buildGetTransferInWallet(AppSettings.getAccNum(),
                                    epid,
                                    outWalletNum);
                result = requester.sendRequest("GetTransferInWallet", s);
                break;
            case 3:
                s = RequestBuilder.buildGetRandomNumber();
                result = requester.sendRequest("GetRandomNumber", s);
                // The transfer is sent only after a random number is obtained; the result is that
                // of the last request sent.
                if (result) {
                    String randNum = requester.fetchRandomNumber();
                    s = RequestBuilder.walletTransfer(AppSettings.getAccNum(),
                                        epid,
                                        outCardAccNum,
                                        inCardAccNum,
                                        outWalletNum,
                                        inWalletNum,
                                        amountText,
                                        password,
                                        randNum);
                    result = requester.sendRequest("WalletTransfer", s);
                }
                break;
            default:
                result = false;
        }
        return result;
    }

    @Override
    public void onError() {
        // Errors fall back to the password dialog.
        showPasswordDialog(this);
    }
}
