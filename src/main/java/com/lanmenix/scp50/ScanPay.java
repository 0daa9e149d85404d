/*
 * Shows a payment form for a scanned payment code and makes the payment. It reads the array Scan
 * passes under "CategoryID" and the card table Scan already fetched. payFields[1] (type) and
 * payFields[4] (mode) then decide everything else: whether the amount is fixed, whether wallet
 * data comes from the GetDeviceInfo or GetOrderByNum response, and which payment request
 * runRequest sends. Confirming goes through a fingerprint or password dialog whose callbacks start
 * request 1; choosing another card re-runs the matching query and refreshes the wallet views.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import app.auth.AuthCallback;
import app.listener.ActionListener;
import app.listener.RequestCallback;
import app.core.ActivityHelper;
import app.core.ObserverHub;
import app.core.RequestBuilder;
import app.device.AppSettings;

import com.lanmenix.popwindow.SimplePopupWindow;
import com.lanmenix.smartandroid.linglongjituan.R;
import com.lanmenix.widget.MoneyEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * 付款页
 */

public class ScanPay extends BaseActivity implements ActionListener, RequestCallback, View.OnClickListener, AuthCallback, AdapterView.OnItemClickListener, Observer {

    private ActivityHelper service;
    /**
     * payFields[4]; "0" selects the device-based flow and any other value the order-based flow;
     * when the type is "2" no branch reads it.
     */
    private String businessMode;
    /**
     * payFields[1]; "2" means an editable amount paid through deductPay, while other values carry
     * a fixed amount.
     */
    private String payType;
    private String[] payFields;
    private TextView walletNameView;
    private TextView balanceView;
    private TextView cardNameView;
    /**
     * Balance text from the last refresh, parsed as a float in onClick; null skips the balance
     * check.
     */
    private String walletBalance;
    private String payAmount;
    /**
     * Indexes both cardList and the table re-queried in refreshCardInfo, so both must list cards
     * in the same order.
     */
    private int selectedCard = 0;
    private ArrayList<HashMap<String, String>> cardList;
    private SimplePopupWindow cardPopup;
    private MoneyEditText moneyEdit;
    /**
     * Set by the password dialog or, after fingerprint auth, from AppSettings; saved back to
     * AppSettings after a successful payment.
     */
    private String password;   // 支付密码

    @Override
    public void update(Observable observable, Object o) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_pay);
        service = new ActivityHelper(this);
        payFields = getIntent().getStringArrayExtra("CategoryID");
        setTitleBar(getString(R.string.pay));

        TextView business = (TextView) findViewById(R.id.scan_pay_business);
        moneyEdit = (MoneyEditText) findViewById(R.id.wallet_opt_money);
        Button next = (Button) findViewById(R.id.scan_pay_next);
        TextView change = (TextView) findViewById(R.id.wallet_opt_change);
        TextView prompt = (TextView) findViewById(R.id.wallet_opt_prompt);
        walletNameView = (TextView) findViewById(R.id.wallet_opt_wallet);
        balanceView = (TextView) findViewById(R.id.wallet_opt_balance);
        cardNameView = (TextView) findViewById(R.id.wallet_opt_card);

        cardList = new ArrayList<>();
        // Scan's GetAccCardInfo request filled this table before this screen opened.
        service.queryTable("GetAccCardInfo", cardList);
        prompt.setText(R.string.consume_money);

        change.setOnClickListener(this);
        payType = payFields[1];
        businessMode = payFields[4];
        String tag = "GetDeviceInfo";
        if (!payType.equals("2")) {
            // Mode "0" takes the amount text from field 10; otherwise field 5 is in hundredths,
            // e.g. "1250" becomes 12.5f and then "12.5". The field is then locked.
            payAmount = businessMode.equals("0") ? payFields[10] : "" + Float.parseFloat(payFields[5]) / 100f;
            moneyEdit.setText(payAmount);
            moneyEdit.setEnabled(false);
            if (!businessMode.equals("0")) {
                tag = "GetOrderByNum";
            }
        }
        // The business name comes from whichever response Scan fetched for this mode.
        business.setText(service.queryField(tag, "BusinessName"));
        next.setOnClickListener(this);
        refreshCardInfo();
    }

    @Override
    public void onFailure(int requestType) {
        service.showLastMessage();
        service.dismissProgressDialog();
        dismissPopup();
    }

    @Override
    public void onSuccess(int requestType) {
        service.dismissProgressDialog();
        dismissPopup();
        switch (requestType) {
            case 1: // 支付
            {
                ObserverHub.getInstance().addObserver(this);
                Intent intent = new Intent(this, PaySuccess.class);
                intent.putExtra("CategoryID", 2);
                // Type 3 in mode "0" is reported as type "0"; every other case passes the type
                // field through.
                if(payType.equals("3") && businessMode.equals("0"))
                {
                    intent.putExtra("Type", "0");
                }
                else {
                    intent.putExtra("Type", payType);
                }
                startActivity(intent);
                // Saving after success gives the fingerprint path in onSucceeded a password to
                // reuse.
                AppSettings.setPassword(password);
                break;
            }
            case 2:  // 查询订单
            case 3:  // 查询设备
            {
                // Cases 2 and 3 follow a card change; the re-query replaced the stored response,
                // so the views are read again.
                refreshCardInfo();
                break;
            }
        }
    }

    @Override
    public boolean runRequest(int requestType) {
        boolean success = false;
        String request;
        // Taken before the switch so every request uses the card selected at that moment.
        String accNum = cardList.get(selectedCard).get("CardAccNum");
        switch (requestType) {
            case 1:   // 支付
            {
                request = RequestBuilder.buildGetRandomNumber();
                success = service.sendRequest("GetRandomNumber", request);
                if (success) {
                    String random = service.queryField("GetRandomNumber", "Random");
                    // A fresh random number is fetched first and passed to every payment variant:
                    // type "2" uses deductPay, mode "0" uses offlinePay, and anything else uses
                    // qrPay.
                    if (payType.equals("2")) {
                        success = deductPay(random, accNum);
                    } else if (businessMode.equals("0")) {
                        success = offlinePay(random, accNum);
                    } else {
                        success = qrPay(random,accNum);
                    }
                }
                break;
            }
            case 2:  // 查询订单
            {
                String orderNum = payFields[4];
                request = RequestBuilder.buildGetOrderByNum(AppSettings.getAccNum(), orderNum, accNum);
                success = service.sendRequest("GetOrderByNum", request);
                break;
            }
            case 3:  // 查询设备
            {
                // Same field choice Scan makes for its first device query.
                String tradeLimit = payType.equals("2") ? payFields[4] : payFields[9];
                String deviceNum = payType.equals("2") ? payFields[6] : payFields[5];
                request = RequestBuilder.buildGetDeviceInfo(AppSettings.getAccNum(), deviceNum, tradeLimit, accNum);
                success = service.sendRequest("GetDeviceInfo", request);
                break;
            }
        }
        return success;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Lists the cards by CardName; the choice arrives in onItemClick.
            case R.id.wallet_opt_change: {
                cardPopup = new SimplePopupWindow(this, getString(R.string.choose_card),R.layout.question_item, cardList, new String[] {"CardName"}, new int[]{R.id.pop_window_item_text}, this);
                cardPopup.show();
                break;
            }
            // Any other registered view is the next button.
            default: {
                payAmount = moneyEdit.getText().toString();
                if(payAmount.equals("")) {
                    service.showToast(getString(R.string.input_pay_money));
                    break;
                }
                // Example: balance "10.00" and amount "12.5" compare 10.0 < 12.5, so payment is
                // blocked; a balance that was never loaded skips this check.
                if (walletBalance != null) {
                    if (Float.parseFloat(walletBalance) < Float.parseFloat(payAmount)) {
                        service.showToast(getString(R.string.wallet_balance_insufficient));
                        break;
                    }
                }
                hideKeyboard();
                // Fingerprint is offered only when it is enabled in settings and link status is 1;
                // otherwise the password dialog is shown.
                if (AppSettings.isPayFingerPrintEnabled() && service.getLinkStatus() == 1) {
                    showFingerprintDialog(this);
                } else {
                    showPasswordDialog(this);
                }
                break;
            }
        }
    }

    @Override
    public void onPasswordInput(String pass) {
        password = pass;
        service.startRequestThread(this, 1);
    }

    @Override
    public void onError() {
        // A fingerprint error falls back to password entry.
        showPasswordDialog(this);
    }

    @Override
    public void onFailed() {

    }

    @Override
    public void onSucceeded() {
        // Fingerprint success reuses the password saved after an earlier successful payment.
        password = AppSettings.getPassword();
        service.startRequestThread(this, 1);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedCard = position;
        cardPopup.dismiss();
        service.showProgressDialog();
        // Same condition refreshCardInfo uses, so the response re-queried here is the one the
        // refresh reads.
        if(payType.equals("2") || businessMode.equals("0")) {
            service.startRequestThread(this, 3);
        }else {
            service.startRequestThread(this, 2);
        }
    }

    /**
     * Uses fields from the scanned code, including the fixed amount in field 10 rather than the
     * edit text.
     */
    private boolean offlinePay(String random, String accNum) {
        String businessName = payFields[6];
        String deviceNum = payFields[5];
        String deviceName = payFields[11];
        String amount = payFields[10];
        String moreLimit = payFields[8];
        String curLimit = payFields[9];
        String request = RequestBuilder.buildOfflineQrPay(accNum, businessName, deviceNum, deviceName, amount, moreLimit, curLimit, password, random);
        return service.sendRequest("OfflineQRPay", request);
    }

    private boolean qrPay(String random, String accNum) {
        // In this branch the mode value is field 4, which Scan sent as the order number.
        String request = RequestBuilder.buildQrPay(AppSettings.getAccNum(), businessMode, accNum, password, random);
        return service.sendRequest("QRPay", request);
    }

    private boolean deductPay(String random, String accNum) {
        // Unlike the other variants, the amount here is the user-entered payAmount.
        String request = RequestBuilder.buildDeductMoney(AppSettings.getAccNum(), payFields[6], accNum, payFields[4], payAmount, payFields[7], password, random, payFields[8]);
        return service.sendRequest("DeductMoney", request);
    }

    /**
     * Re-queries the card table instead of using cardList and shows the selected card's name. It
     * reads the wallet name and balance from the device or order response, chosen by the same rule
     * as onItemClick, and keeps the balance for the check in onClick.
     */
    private void refreshCardInfo() {
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        service.queryTable("GetAccCardInfo", list);
        HashMap<String, String> data = list.get(selectedCard);
        cardNameView.setText(data.get("CardName"));

        String balance;
        if(payType.equals("2") || businessMode.equals("0")) {
            walletNameView.setText(service.queryField("GetDeviceInfo", "WalletName"));
            balance = service.queryField("GetDeviceInfo", "WalletMoney");
        }
        else {
            walletNameView.setText(service.queryField("GetOrderByNum", "WalletName"));
            balance = service.queryField("GetOrderByNum", "WalletMoney");
        }
        walletBalance = balance;
        balanceView.setText(balance);
    }
}
