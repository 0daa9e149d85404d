/*
 * Recharge screen that tops up a wallet from a bound bank card or through a payment channel.
 * onCreate builds one list, item: the chosen wallet row at index 0, then the bound cards, a row of
 * Type "3", the channels from getPayTypeFromAggregate, and a row of Type "5". The adapter reports
 * the user's pick through onBankSelected, onChannelSelected and onSelectionCleared, which set
 * chooseCard. The confirm button checks the input, then either verifies the user and runs request
 * 3 or runs request 5 at once. runRequest builds and sends each request, and onSuccess and
 * onFailure handle the results. After a success the activity registers with ObserverHub and
 * finishes when update is called.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.auth.AuthCallback;
import app.core.ActivityHelper;
import app.core.BankIconResolver;
import app.core.ObserverHub;
import app.core.RequestBuilder;
import app.device.AppSettings;
import app.listener.ActionListener;
import app.listener.RechargeListener;
import app.listener.RequestCallback;
import app.ui.DividerDecoration;
import app.ui.RechargeAdapter;

import com.ccb.ccbnetpay.message.CcbPayResultListener;
import com.ccb.ccbnetpay.platform.CcbPayAliPlatform;
import com.ccb.ccbnetpay.platform.CcbPayPlatform;
import com.ccb.ccbnetpay.platform.CcbPayWechatPlatform;
import com.ccb.ccbnetpay.platform.Platform;
import com.ccb.ccbnetpay.util.IPUtil;
import com.lanmenix.smartandroid.linglongjituan.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * <p>银行直接付款Activity</p>
 */
public class BankTransfer extends BaseActivity implements ActionListener,
        RequestCallback, View.OnClickListener, AdapterView.OnItemClickListener,
        RechargeListener, CcbPayResultListener, AuthCallback, Observer {
    private RechargeAdapter adapter;
    private ActivityHelper requester;
    /**
     * Bound cards from GetBindedBankCard. The same map objects also become rows of item, so the
     * tags written by setBankCardIcons show up in the list rows too.
     */
    private ArrayList<HashMap<String, String>> bankList;
    private String cardNum;
    private String walletNum;
    private ArrayList<HashMap<String, String>> wallet;
    /**
     * Rows shown by the adapter, told apart by their "Type" value: 1 is the wallet, 2 a bank card
     * and 4 a channel. Once buildItemList has run, index 0 is always the wallet row.
     */
    private ArrayList<HashMap<String, String>> item;
    /**
     * accNum and walletNum come from the selected wallet row. They are null when there is no
     * wallet, and checkPayInput rejects that case.
     */
    private String accNum;
    private String transMoney;
    private String payBankCode;
    private String payWayCode;
    private String epid;
    private String passwordString;
    /**
     * 0 means nothing is chosen. 1 means a bound card, paid through request 3 after verification.
     * 2 means a channel, paid through request 5.
     */
    private int chooseCard = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.recharge);

        RecyclerView listView = findViewById(R.id.recharge_list);
        bankList = new ArrayList<>();
        wallet = new ArrayList<>();
        item = new ArrayList<>();

        adapter = new RechargeAdapter(this, item);
        adapter.setClickListener(this);
        adapter.setChannelListener(this);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(adapter);
        listView.addItemDecoration(new DividerDecoration(this));

        // Stored before loadData because every request in runRequest passes it on.
        epid = getIntent().getStringExtra("EPID");

        loadData();
    }

    /**
     * <p>加载数据</p>
     */
    private void loadData() {
        requester = new ActivityHelper(this);
        setTitleBar(getResources().getString(R.string.recharge));

        // Both lists must be filled before buildItemList, because it reads them.
        requester.queryTable("GetBindedBankCard", bankList);
        requester.queryTable("GetBankTransferWallet", wallet);
        buildItemList();
        adapter.notifyDataSetChanged();
    }

    /**
     * <p>发起龙支付</p>
     *
     * @param url 支付的网址
     */
    private void payByCcb(String url) {
        // setListener routes the result of pay() back to this activity's onSuccess(Map) and
        // onFailed(String).
        CcbPayPlatform platform = new CcbPayPlatform.Builder()
                .setActivity(this)
                .setListener(this)
                .setParams(url)
                .setPayStyle(Platform.PayStyle.APP_OR_H5_PAY)
                .build();
        platform.pay();
    }

    /**
     * <p>发起支付宝</p>
     *
     * @param url 支付的网址
     */
    private void payByAlipay(String url) {
        CcbPayAliPlatform mPayAliPlatform = new CcbPayAliPlatform.Builder()
                .setActivity(this)
                .setListener(this)
                .setParams(url)
                .build();
        mPayAliPlatform.pay();
    }

    /**
     * <p>发起微信</p>
     *
     * @param url 支付的网址
     */
    private void payByWechat(String url) {
        CcbPayWechatPlatform mPayWechatPlatform = new CcbPayWechatPlatform.Builder()
                .setActivity(BankTransfer.this)
                .setListener(this)
                .setParams(url)
                .build();
        mPayWechatPlatform.pay();
    }

    /**
     * 构造充值条目项
     */
    private void buildItemList() {
        // This runs while item is still empty, so selectWallet only inserts the wallet row at
        // index 0. Every later add appends after it in display order.
        selectWallet(0);

        addBankCardItems();

        HashMap<String, String> bankCharge = new HashMap<>();
        bankCharge.put("Type", "3");
        item.add(bankCharge);

        addAggregateItems();

        HashMap<String, String> info = new HashMap<>();
        info.put("Type", "5");
        item.add(info);
    }

    /**
     * <p>获取银行卡列表并添加到条目</p>
     */
    private void addBankCardItems() {
        setBankCardIcons();
        item.addAll(bankList);
    }

    /**
     * <p>获取聚合支付渠道并添加到条目</p>
     */
    private void addAggregateItems() {
        ArrayList<HashMap<String, String>> aggregateItems = new ArrayList<>();
        requester.queryTable("getPayTypeFromAggregate", aggregateItems);

        for (HashMap<String, String> aggregateItem : aggregateItems) {
            // The Type "4" tag lets the adapter draw these rows as payment channels.
            aggregateItem.put("Type", "4");
        }
        item.addAll(aggregateItems);
    }

    /**
     * <p>设置钱包</p>
     *
     * @param index 钱包的索引
     */
    private void selectWallet(int index) {
        // 没有可充值的钱包时显示空的钱包行 (walletNum 为空, 充值时提示选择钱包)
        HashMap<String, String> selectedWallet = wallet.isEmpty() ? new HashMap<String, String>() : wallet.get(index);
        // The Type is written into the wallet entry itself, or into the empty map, so that same
        // map serves as the list row. index must be a valid wallet position; onActivityResult
        // drops negative ones.
        selectedWallet.put("Type", "1");

        // This replaces the previous wallet row. The size check only matters on the first call
        // from buildItemList, when item is empty.
        if (item.size() != 0) {
            item.remove(0);
        }
        item.add(0, selectedWallet);
        // With the empty map both reads give null, so checkPayInput later asks the user to choose
        // a wallet.
        accNum = selectedWallet.get("CardAccNum");
        walletNum = selectedWallet.get("WalletNum");
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSuccess(Map<String, String> resultData) {
        // The payment platforms report success here. Registering with ObserverHub lets update
        // close this screen when the hub notifies, after the success screen is shown.
        ObserverHub.getInstance().addObserver(this);
        requester.startSuccessActivity(getString(R.string.recharge_result),
                getString(R.string.recharge_success));
    }

    @Override
    public void onFailed(String errMsg) {
        // Removes the registration made in payByOtherWay, so a later hub notification does not
        // finish this screen.
        ObserverHub.getInstance().deleteObserver(this);
        requester.showToast(errMsg);
    }

    @Override
    public void onFailed() {
    }

    @Override
    public void onPasswordInput(String password) {
        // Kept in a field because runRequest case 3 reads it when it builds the transfer.
        passwordString = password;
        requester.startRequestThread(this, 3);
    }

    @Override
    public void onSucceeded() {
        // After a successful fingerprint check, the password saved in AppSettings is used instead
        // of a typed one.
        passwordString = AppSettings.getPassword();
        requester.startRequestThread(this, 3);
    }

    @Override
    public void onFailure(int requestType) {
        // Both dialogs are closed first, so no password popup stays open after a failure. Request
        // 1 (card reload) fails quietly; every other request shows the server's last message.
        requester.dismissProgressDialog();
        dismissPopup();

        switch (requestType) {
            case 1: {
                break;
            }
            default:
                requester.showLastMessage();
                break;
        }
    }

    @Override
    public void onSelectionCleared() {
        chooseCard = 0;
    }

    @Override
    public void onChannelSelected(String code, String wayCode) {
        chooseCard = 2;
        payBankCode = code;
        payWayCode = wayCode;
    }

    @Override
    public void onBankSelected(int index) {
        chooseCard = 1;
        // index is a position in bankList, not in item.
        cardNum = bankList.get(index).get("BankCardNum");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.recharge_item_other_group_bind: {
                requester.showProgressDialog();
                requester.startRequestThread(this, 4);
                break;
            }

            case R.id.recharge_item_wallet: {
                // With zero or one wallet there is nothing to choose, so WalletChoose opens only
                // for two or more. The user's pick comes back through onActivityResult with
                // request code 2.
                if (wallet.size() == 0 || wallet.size() == 1) {
                    requester.showToast(getString(R.string.no_recharge_wallet));
                    return;
                }

                Intent intent = new Intent(this, WalletChoose.class);
                intent.putExtra("Type", "GetBankTransferWallet");
                startActivityForResult(intent, 2);
                break;
            }

            case R.id.recharge_item_confirm_btn: {
                hideKeyboard();
                // transMoney must be read before checkPayInput, which tests it.
                transMoney = adapter.getTransMoney();
                if (!checkPayInput()) {
                    return;
                }

                // A bound card first needs the user verified; the flow continues in onSucceeded or
                // onPasswordInput. A channel skips verification and sends request 5 directly.
                if (chooseCard == 1) {
                    verifyAndPay();
                } else {
                    requester.showProgressDialog();
                    requester.startRequestThread(this, 5);
                }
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
     * android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget
     * .AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
        // index is taken as a bankList position.
        cardNum = bankList.get(index).get("BankCardNum");
    }

    /**
     * <p>指纹或密码验证</p>
     */
    private void verifyAndPay() {
        // Fingerprint is used only when the user enabled it, the link status is 1 and the device
        // runs Android 6.0 or later. Otherwise the password popup appears. Both paths lead to
        // request 3.
        if (AppSettings.isPayFingerPrintEnabled() && requester.getLinkStatus() == 1 &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            showFingerprintDialog(this);
        else
            showPasswordDialog(this);
    }

    @Override
    public void onSuccess(int requestType) {
        requester.dismissProgressDialog();

        switch (requestType) {
            case 1: {
                // Request 1 is only sent after SignBankCard returns, so the list is rebuilt with
                // any newly bound card.
                refreshBankCards();
                break;
            }

            case 3: {
                dismissPopup();
                ObserverHub.getInstance().addObserver(this);
                // Saves the card just used, so refreshBankCards picks it as cardNum next time.
                AppSettings.setBankCardNum(cardNum);
                requester.startSuccessActivity(getString(R.string.recharge_result),
                        getString(R.string.recharge_success));

                break;
            }

            case 4: {
                Intent intent = new Intent(this, SignBankCard.class);
                intent.putExtra("EPID", epid);
                startActivityForResult(intent, 1);
                break;
            }

            case 5: {
                // For payBankCode "000011", runRequest has already started a payment platform
                // through payByOtherWay. Only other codes open OtherWayPay here, and both paths
                // register with ObserverHub.
                if (!payBankCode.equals("000011")) {
                    ObserverHub.getInstance().addObserver(this);
                    startActivity(new Intent(this, OtherWayPay.class));
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Coming back from SignBankCard reloads the bound cards with request 1, whatever the
            // result code, because a card may have been bound. onSuccess then calls
            // refreshBankCards.
            case 1: {
                bankList.clear();
                requester.showProgressDialog();
                requester.startRequestThread(this, 1);

                break;
            }

            case 2: {
                if (data == null)
                    return;

                // The default of -1 means no position came back, and the result is ignored.
                int index = data.getIntExtra("position", -1);
                if (index < 0)
                    return;

                selectWallet(index);
                break;
            }

            default:
                break;
        }
    }

    /**
     * <p>刷新银行卡列表</p>
     */
    private void refreshBankCards() {
        bankList.clear();
        requester.queryTable("GetBindedBankCard", bankList);
        // "0" is the value CampusNetBank saves when the saved card is unsigned. In that case the
        // first bound card is used; with no bound cards, cardNum stays "0".
        cardNum = AppSettings.getBankCardNum();
        if (cardNum.equals("0") && !bankList.isEmpty())
            cardNum = bankList.get(0).get("BankCardNum");

        setBankCardIcons();
        ArrayList<HashMap<String, String>> bankRows = new ArrayList<>();
        // Old card rows are found by Type "2" rather than through bankList, because bankList has
        // just been cleared and refilled with new maps.
        for (HashMap<String, String> it : item) {
            String typeStr = it.get("Type");
            if (typeStr == null) {
                continue;
            }

            // parseInt throws if Type is not numeric. Rows without a Type are skipped above.
            int type = Integer.parseInt(typeStr);
            if (type == 2) {
                bankRows.add(it);
            }
        }

        item.removeAll(bankRows);
        // Inserting at index 1 puts the new cards right after the wallet row, where buildItemList
        // first placed them.
        item.addAll(1, bankList);
        adapter.notifyDataSetChanged();
    }

    /**
     * <p>检查充值的输入</p>
     *
     * @return 输入符合要求则返回true，否则返回false
     */
    private boolean checkPayInput() {
        // The checks run in order: payment type, then wallet, then amount. Only the first failure
        // shows a toast.
        if (chooseCard == 0) {
            requester.showToast(getString(R.string.choose_pay_type));
            return false;
        }

        if (walletNum == null) {
            requester.showToast(getString(R.string.choose_recharge_wallet));
            return false;
        }

        // transMoney must not be null, or equals would throw. Only an empty string is rejected;
        // the amount is not checked any further.
        if (transMoney.equals("")) {
            requester.showToast(getString(R.string.input_transfer_money));
            return false;
        }

        return true;
    }

    /**
     * <p>设置银行卡图标</p>
     */
    private void setBankCardIcons() {
        for (HashMap<String, String> card : bankList) {
            String bankKind = card.get("CategoryID");
            String bankType = card.get("BankType");
            // 通过银行信息，获取到对应的银行logo
            card.put("Icon", "" + BankIconResolver.getBankLogo(bankKind, bankType));
            card.put("Type", "2");
        }
    }

    /**
     * <p>发起其它方式充值</p>
     */
    private void payByOtherWay() {
        // 组装放到请求地址后面的数据
        String data = requester.queryField("lanmenixPayByOtherType", "Url");
        // The client IP is appended as a CLIENTIP parameter to the Url field of the
        // lanmenixPayByOtherType response before it goes to a payment platform.
        String ip = "&CLIENTIP=" + IPUtil.getIPAddress();
        data = data + ip;
        ActivityHelper.logDebug(data);
        // Registered before paying so update can close this screen; onFailed(String) removes the
        // registration again.
        ObserverHub.getInstance().addObserver(this);
        // payWayCode picks the platform: "000002" goes to payByWechat, "000001" to payByAlipay,
        // and any other code to payByCcb.
        if (payWayCode.equals("000002")) {
            payByWechat(data);
        } else if (payWayCode.equals("000001")) {
            payByAlipay(data);
        } else {
            payByCcb(data);
        }
    }

    @Override
    public void onError() {
        // When the fingerprint check reports an error, the user falls back to the password popup.
        showPasswordDialog(this);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.util.Observer#update(java.util.Observable,
     * java.lang.Object)
     */
    @Override
    public void update(Observable observable, Object data) {
        // Unregisters before finishing, so the hub keeps no reference to the closed screen. Any
        // notification from the hub triggers this.
        observable.deleteObserver(this);
        finish();
    }

    @Override
    public boolean runRequest(int requestType) {
        String reqStr;
        boolean success;

        switch (requestType) {
            case 1: {
                reqStr = RequestBuilder.buildGetBindedBankCard(AppSettings
                        .getAccNum(), epid);
                success = requester.sendRequest(
                        "GetBindedBankCard", reqStr);
                break;
            }
            case 3: {
                // The transfer needs a fresh random number, so GetRandomNumber is sent first. If
                // it fails, the transfer is not sent and false is returned.
                reqStr = RequestBuilder.buildGetRandomNumber();
                success = requester.sendRequest("GetRandomNumber", reqStr);
                if (!success)
                    break;

                String ranNum = requester.fetchRandomNumber();
                // Reads accNum, cardNum, walletNum, transMoney and passwordString, all set on the
                // UI before this request was started.
                reqStr = RequestBuilder.buildBankTransferRequest(
                        AppSettings.getAccNum(), accNum, epid, cardNum,
                        walletNum, transMoney, passwordString, ranNum);
                success = requester.sendRequest("BankTransfer", reqStr);
                break;
            }
            case 4: {
                reqStr = RequestBuilder.buildSignableBankRequest(
                        AppSettings.getAccNum(), epid);
                success = requester.sendRequest("GetSignableBank", reqStr);
                break;
            }
            case 5: {
                reqStr = RequestBuilder.buildOtherPayRequest(AppSettings
                        .getAccNum(), epid, accNum, walletNum,
                        transMoney, payBankCode, payWayCode);
                success = requester.sendRequest("lanmenixPayByOtherType",
                        reqStr);
                // For "000011", the payment platform starts right here after the request succeeds,
                // instead of OtherWayPay opening in onSuccess.
                if (success && payBankCode.equals("000011")) {
                    payByOtherWay();
                }
                break;
            }
            default:
                // Unknown request types report failure, so onFailure shows the last message.
                success = false;
        }
        return success;
    }
}
