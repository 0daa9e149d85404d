/*
 * Makes a wallet-to-wallet transfer for a scanned transfer code. The code's fields arrive from
 * Scan under "Msg": fields 4 and 9 are sent with the transfer and fields 6 and 7 are displayed,
 * while the user's own wallets come from the GetQRTransferWallet response Scan already fetched.
 * The user may pick another wallet through WalletChoose, then enters an amount and confirms with a
 * password. That starts request 1, a random-number request followed by QRTransfer; on success it
 * registers with the hub and opens a result screen.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.listener.ActionListener;
import app.listener.RequestCallback;
import app.core.ActivityHelper;
import app.core.ImageLoader;
import app.core.ObserverHub;
import app.core.RequestBuilder;
import app.device.AppSettings;

import com.lanmenix.smartandroid.linglongjituan.R;
import com.lanmenix.widget.CircleImage;
import com.lanmenix.widget.MoneyEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * 扫描在线钱包转账码付款
 */
public class ScanTransfer extends BaseActivity implements ActionListener, RequestCallback, View.OnClickListener, Observer {

    private ActivityHelper service;
    private MoneyEditText moneyEdit;    // 转账金额输入框
    /**
     * msg[9], sent with the transfer request.
     */
    private String sourceNo;
    /**
     * msg[4]; also the key of the photo Scan cached.
     */
    private String sourceCardNo;
    private String cardAccNum;  // 要转账的卡号
    private String walletNum;   // 要转账的钱包号
    private TextView cardNameView;  // 转账的卡名
    private TextView walletNameView;    // 转账的钱包名
    private TextView balanceView;   // 钱包余额
    /**
     * Rows of the GetQRTransferWallet response; selectWallet copies one row into cardAccNum,
     * walletNum and the views.
     */
    private ArrayList<HashMap<String, String>> walletList;
    private String password;   // 支付密码
    private String transferAmount;  // 要转账的金额
    /**
     * EPID from the stored login response, used when the wallet list is fetched again.
     */
    private String epId;

    @Override
    public void update(Observable observable, Object o) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_transfer);

        service = new ActivityHelper(this);

        setTitleBar(getString(R.string.transfer));
        TextView walletName = (TextView) findViewById(R.id.scan_transfer_acc);
        CircleImage userPhoto = (CircleImage) findViewById(R.id.scan_transfer_pic);
        TextView cardName = (TextView) findViewById(R.id.scan_transfer_per);
        moneyEdit = (MoneyEditText) findViewById(R.id.wallet_opt_money);
        Button next = (Button) findViewById(R.id.scan_transfer_next);
        TextView change = (TextView) findViewById(R.id.wallet_opt_change);
        cardNameView = (TextView) findViewById(R.id.wallet_opt_card);
        walletNameView = (TextView) findViewById(R.id.wallet_opt_wallet);
        balanceView = (TextView) findViewById(R.id.wallet_opt_balance);
        next.setOnClickListener(this);
        change.setOnClickListener(this);

        walletList = new ArrayList<>();
        epId = service.queryField("AccountLogin", "EPID");

        String[] msg = getIntent().getStringArrayExtra("Msg");
        // Without the extra the views stay empty and no wallet is selected, leaving cardAccNum and
        // walletNum null.
        if(msg == null) return;
        sourceCardNo = msg[4];
        sourceNo = msg[9];

        String sourceWallet = msg[6];
        String sourceCard = msg[7];
        walletName.setText(sourceWallet);
        cardName.setText(sourceCard);

        service.queryTable("GetQRTransferWallet",walletList);

        ImageLoader.loadImage(userPhoto, AppSettings.getUserPhoto(sourceCardNo));
        // An empty list leaves nothing selected.
        if (walletList.size() > 0)
            selectWallet(0);// 默认选择第一个钱包
    }

    /**
     * Only checks that an amount was entered; the password dialog's onPasswordInput then starts
     * request 1.
     */
    private void submitTransfer() {
        transferAmount = moneyEdit.getText().toString();
        if(transferAmount.equals("")) {
            service.showToast(getString(R.string.input_pay_money));
            return;
        }
        hideKeyboard();
        showPasswordDialog(this);
    }

    private void selectWallet(int position) {
        HashMap<String, String> data = walletList.get(position);
        cardAccNum = data.get("CardAccNum");
        walletNum = data.get("WalletNum");
        cardNameView.setText(data.get("CardName"));
        walletNameView.setText(data.get("WalletName"));
        balanceView.setText(data.get("WalletMoney"));
    }

    @Override
    public void onPasswordInput(String pass) {
        password = pass;
        service.startRequestThread(this, 1);
    }

    @Override
    public void onFailure(int requestType) {
        dismissPopup();
        service.dismissProgressDialog();
        service.showLastMessage();
    }

    @Override
    public void onSuccess(int requestType) {
        service.dismissProgressDialog();
        switch (requestType)
        {
            case 1: // 钱包转账
            {
                dismissPopup();
                ObserverHub.getInstance().addObserver(this);
                service.startSuccessActivity(getString(R.string.transfer_result), getString(R.string.transfer_success));
                break;
            }
            case 2: // 获取在线钱包转账二维码的钱包选择
            {
                walletList.clear();
                service.queryTable("GetQRTransferWallet",walletList);
                // With zero or one wallet there is nothing to choose between, so a toast is shown
                // instead of WalletChoose.
                if(walletList.size() ==0 || walletList.size() == 1) {
                    service.showToast(getString(R.string.no_wallet_transfer));
                    return;
                }
                Intent intent = new Intent(this, WalletChoose.class);
                intent.putExtra("Type","GetQRTransferWallet");
                startActivityForResult(intent, 2);
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with no data or a missing or negative "position" keeps the current wallet;
        // otherwise that index selects from walletList.
        if(data==null) return;
        int index = data.getIntExtra("position",-1);
        if(index<0) return;
        selectWallet(index);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.scan_transfer_next: {
                submitTransfer();
                break;
            }
            case R.id.wallet_opt_change: {
                // The wallet list is fetched again first; onSuccess case 2 then opens the chooser.
                service.showProgressDialog();
                service.startRequestThread(this, 2);
            }
        }
    }

    @Override
    public boolean runRequest(int requestType) {
        boolean success;
        String request;
        switch (requestType) {
            case 1: // 钱包转账
            {
                request = RequestBuilder.buildGetRandomNumber();
                success = service.sendRequest("GetRandomNumber", request);
                if (success) {
                    request = RequestBuilder.buildQrTransfer(AppSettings.getAccNum(), cardAccNum, walletNum, sourceCardNo,
                            sourceNo, password, transferAmount, service.fetchRandomNumber());
                    success = service.sendRequest("QRTransfer", request);
                }
                break;
            }
            case 2: // 获取在线钱包转账二维码的钱包选择
            {
                request = RequestBuilder.buildGetQrTransferWallet(AppSettings.getAccNum(), epId);
                success = service.sendRequest("GetQRTransferWallet", request);
                break;
            }
            default:
            {
                success = false;
            }
        }
        return success;
    }
}
