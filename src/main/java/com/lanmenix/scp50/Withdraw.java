/*
 * Screen that moves money from a withdrawable wallet to a bound bank card. onCreate reads the
 * GetWalletMoney and GetBindedBankCard tables through ActivityHelper and preselects a wallet and a
 * card. Confirm checks the amount and the card, then verifies the user by fingerprint or password.
 * Either path stores a password and starts runRequest on a request thread, which fetches a random
 * number and sends Withdraw. Success registers this screen with ObserverHub and opens a result
 * page whose later update() finishes the screen; failure shows the last server message.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.auth.AuthCallback;
import app.core.ActivityHelper;
import app.core.BankIconResolver;
import app.core.ObserverHub;
import app.core.RequestBuilder;
import app.device.AppSettings;
import app.listener.ActionListener;
import app.listener.RequestCallback;

import com.lanmenix.smartandroid.linglongjituan.R;
import com.lanmenix.widget.MoneyEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * <p>提现：从可提现钱包（IsWithdraw 为 1）转到绑定的银行卡</p>
 * 钱包和银行卡取自 WalletPresenter 刚请求的 GetWalletMoney 与 GetBindedBankCard。
 */
public class Withdraw extends BaseActivity implements ActionListener, RequestCallback,
        AuthCallback, View.OnClickListener, Observer {
    private ActivityHelper requester;
    /**
     * Kept for the whole screen so that onActivityResult can map a chosen position back to a row.
     */
    private ArrayList<HashMap<String, String>> wallets;
    /**
     * Selected wallet row; runRequest reads CardAccNum and WalletNum from it.
     */
    private HashMap<String, String> wallet;
    /**
     * Full number of the chosen card; it stays null until a card is shown, and confirm refuses to
     * go on while it is null.
     */
    private String cardNum;
    private String epid;
    private String money;
    /**
     * Password sent with Withdraw: either the typed one or, after a fingerprint match, the stored
     * one.
     */
    private String password;
    private MoneyEditText moneyInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.withdraw);
        requester = new ActivityHelper(this);
        setTitleBar(getString(R.string.withdraw_title));

        epid = getIntent().getStringExtra("EPID");
        moneyInput = findViewById(R.id.withdraw_money);
        findViewById(R.id.withdraw_wallet).setOnClickListener(this);
        findViewById(R.id.withdraw_confirm).setOnClickListener(this);

        // 默认第一个可提现钱包
        wallets = new ArrayList<>();
        requester.queryTable("GetWalletMoney", wallets);
        // Only the first row with IsWithdraw 1 is taken; when no row qualifies, no wallet is
        // shown.
        for (HashMap<String, String> item : wallets) {
            if ("1".equals(item.get("IsWithdraw"))) {
                selectWallet(item);
                break;
            }
        }

        // 上次使用的银行卡，没有则用第一张
        ArrayList<HashMap<String, String>> banks = new ArrayList<>();
        requester.queryTable("GetBindedBankCard", banks);
        HashMap<String, String> bank = null;
        // There is no break, so if several rows carry the saved number the last one wins.
        for (HashMap<String, String> item : banks) {
            if (AppSettings.getBankCardNum().equals(item.get("BankCardNum")))
                bank = item;
        }
        // Without a match for the saved number the first card is used, and with no cards nothing
        // is shown.
        if (bank == null && banks.size() != 0)
            bank = banks.get(0);
        if (bank != null)
            showBankCard(bank);
    }

    private void selectWallet(HashMap<String, String> item) {
        wallet = item;
        TextView name = findViewById(R.id.withdraw_wallet_name);
        TextView balance = findViewById(R.id.withdraw_wallet_money);
        name.setText(item.get("CardName") + " " + item.get("WalletName"));
        balance.setText(item.get("WalletMoney"));
    }

    private void showBankCard(HashMap<String, String> bank) {
        cardNum = bank.get("BankCardNum");
        ImageView icon = findViewById(R.id.withdraw_bank_icon);
        TextView name = findViewById(R.id.withdraw_bank_name);
        icon.setImageResource(BankIconResolver.getBankLogo(bank.get("CategoryID"), bank.get("BankType")));
        // Only the last four digits are shown, so a number ending in 1234 appears as the bank type
        // followed by 1234.
        name.setText(bank.get("BankType") + " " + cardNum.substring(cardNum.length() - 4));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.withdraw_wallet: {
                // WalletChoose 列出整张 GetWalletMoney 表，返回的序号对应 wallets
                Intent intent = new Intent(this, WalletChoose.class);
                intent.putExtra("Type", "GetWalletMoney");
                // Request code 1 is the only one onActivityResult accepts.
                startActivityForResult(intent, 1);
                break;
            }

            case R.id.withdraw_confirm: {
                hideKeyboard();
                // Only an empty amount is rejected here.
                money = moneyInput.getText().toString();
                if (money.equals("")) {
                    requester.showToast(getString(R.string.withdraw_input_money));
                    return;
                }
                // A missing card stops here. Otherwise fingerprint is used only when it is enabled
                // in settings, the link status is 1 and the API level is M or later; in every
                // other case the password dialog opens, and both report back through the callbacks
                // below.
                if (cardNum == null) {
                    requester.showToast(getString(R.string.withdraw_no_bank_card));
                    return;
                }
                // 指纹或密码验证
                if (AppSettings.isPayFingerPrintEnabled() && requester.getLinkStatus() == 1 &&
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    showFingerprintDialog(this);
                else
                    showPasswordDialog(this);
                break;
            }

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 1 || data == null)
            return;

        // The -1 default covers a result that carries no position.
        int index = data.getIntExtra("position", -1);
        if (index < 0)
            return;

        HashMap<String, String> item = wallets.get(index);
        // WalletChoose lists every wallet, so a non-withdrawable pick is rejected here and the
        // previous selection stays.
        if (!"1".equals(item.get("IsWithdraw"))) {
            requester.showToast(getString(R.string.withdraw_wallet_invalid));
            return;
        }
        selectWallet(item);
    }

    @Override
    public void onPasswordInput(String pwd) {
        // Called with the typed password; runRequest does not look at the request type it is
        // given.
        password = pwd;
        requester.startRequestThread(this, 1);
    }

    @Override
    public void onSucceeded() {
        // A fingerprint match sends the password stored in AppSettings.
        password = AppSettings.getPassword();
        requester.startRequestThread(this, 1);
    }

    @Override
    public void onFailed() {
        // 单次不匹配，指纹框仍在，可以再试
    }

    @Override
    public void onError() {
        // A fingerprint error, unlike a single mismatch, switches to the password dialog.
        showPasswordDialog(this);
    }

    @Override
    public boolean runRequest(int requestType) {
        // A fresh random number is fetched first and sent along with Withdraw; if that step fails,
        // the withdrawal is never sent.
        String reqStr = RequestBuilder.buildGetRandomNumber();
        if (!requester.sendRequest("GetRandomNumber", reqStr))
            return false;

        String random = requester.fetchRandomNumber();
        reqStr = RequestBuilder.buildWithdraw(AppSettings.getAccNum(), wallet.get("CardAccNum"),
                epid, wallet.get("WalletNum"), cardNum, money, password, random);
        return requester.sendRequest("Withdraw", reqStr);
    }

    @Override
    public void onSuccess(int requestType) {
        dismissPopup();
        // 结果页结束时通过 update 关闭本页
        ObserverHub.getInstance().addObserver(this);
        // The observer is added just before the result page opens, so when that page signals
        // through ObserverHub, update finishes this screen.
        requester.startSuccessActivity(getString(R.string.withdraw_title),
                getString(R.string.withdraw_success));
    }

    @Override
    public void onFailure(int requestType) {
        dismissPopup();
        requester.showLastMessage();
    }

    @Override
    public void update(Observable observable, Object data) {
        // Any notification from the hub ends the screen, whatever the observable or data.
        finish();
    }
}
