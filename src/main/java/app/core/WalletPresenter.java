/*
 * Runs the network requests behind each wallet menu entry, then opens the matching screen.
 * beginLoad shows a progress dialog and hands this object to api.startRequestThread. runRequest
 * performs the requests for the type, and onSuccess or onFailure closes the dialog and navigates.
 * Types 1, 2, 6 and 7 send epid, so startWithEpid must set it first. outWallet and inWallet are
 * filled during runRequest type 6 and read back in onSuccess type 6.
 */
package app.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanmenix.scp50.Balance;
import com.lanmenix.scp50.BankTransfer;
import com.lanmenix.scp50.PickCard;
import com.lanmenix.scp50.ReportLost;
import com.lanmenix.scp50.VirtualCard;
import com.lanmenix.scp50.WalletTransfer;
import com.lanmenix.scp50.WaterController;
import com.lanmenix.scp50.Web;
import com.lanmenix.scp50.Withdraw;

import java.util.ArrayList;
import java.util.HashMap;

import app.device.AppSettings;
import app.listener.ActionListener;

public class WalletPresenter implements ActionListener {
    private Activity activity;
    private ActivityHelper api;
    private String epid;
    /**
     * Set only by findTransferWallet, and stays null until a type 6 request succeeds.
     */
    private HashMap<String, String> outWallet;
    private HashMap<String, String> inWallet;


    public WalletPresenter(Activity activity){
        this.activity = activity;
        api = new ActivityHelper(activity);
    }

    // picks the first transfer-out wallet for which a transfer-in wallet exists
    private boolean findTransferWallet(){
        String address;
        boolean remitSuccess = false;
        ArrayList<HashMap<String, String>> list = new ArrayList<>();
        api.queryTable("GetTransferOutWallet", list);
        // Each outgoing wallet gets its own GetTransferInWallet request in list order, and an
        // empty list returns false. The kept inWallet is the first row of the successful reply,
        // which must hold at least one row.
        for(HashMap<String, String> wallet : list){
            String walletNum = wallet.get("WalletNum");
            address = RequestBuilder.buildGetTransferInWallet(AppSettings.getAccNum(), epid, walletNum);
            remitSuccess = api.sendRequest("GetTransferInWallet", address);
            if(remitSuccess){
                outWallet = wallet;
                ArrayList<HashMap<String, String>> inList = new ArrayList<>();
                api.queryTable("GetTransferInWallet", inList);
                inWallet = inList.get(0);
                break;
            }
        }
        return remitSuccess;
    }

    /**
     * Reads the GetWalletMoney rows stored by the type 7 request. The result is true as soon as
     * any wallet has IsWithdraw "1", and a missing or other value counts as not withdrawable.
     */
    private boolean hasWithdrawableWallet(){
        boolean result = false;
        ArrayList<HashMap<String, String>> wallets = new ArrayList<>();
        api.queryTable("GetWalletMoney", wallets);
        for(HashMap<String, String> wallet: wallets){
            String status = wallet.get("IsWithdraw");
            if(status != null && status.equals("1")){
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Each map is flattened into a Bundle of strings under "outWallet" and "inWallet". Both maps
     * must be non-null, which a successful type 6 request ensures.
     */
    private void openWalletTransfer(){
        Intent intent = new Intent(activity, WalletTransfer.class);
        intent.putExtra("EPID", epid);

        Bundle bundle = new Bundle();
        for(String key : outWallet.keySet()){
            bundle.putString(key, outWallet.get(key));
        }
        intent.putExtra("outWallet", bundle);

        bundle = new Bundle();
        for(String key : inWallet.keySet()){
            bundle.putString(key, inWallet.get(key));
        }
        intent.putExtra("inWallet", bundle);

        activity.startActivity(intent);
    }

    public void beginLoad(int requestType){
        api.showProgressDialog();
        api.startRequestThread(this, requestType);
    }

    @Override
    public void onFailure(int choice) {
        api.dismissProgressDialog();
        // A failed type 5 still opens VirtualCard, with Status false, instead of showing the
        // error. Every other type shows the last message.
        if (choice == 5) {
            Intent intent = new Intent(activity, VirtualCard.class);
            intent.putExtra("Status", false);
            activity.startActivity(intent);
            return;
        }
        api.showLastMessage();
    }

    public void startWithEpid(int requestType, String epid){
        this.epid = epid;
        beginLoad(requestType);
    }

    @Override
    public void onSuccess(int requestType) {
        api.dismissProgressDialog();
        Intent intent;
        // Most cases build an intent and reach the single startActivity at the end. Cases 6,
        // 100001 and 100002 start their own screen and return, and unknown types open nothing.
        switch (requestType) {
            case 1:
                intent = new Intent(activity, Balance.class);
                break;
            case 2:
                intent = new Intent(activity, BankTransfer.class);
                intent.putExtra("EPID", epid);
                break;
            case 3:
                intent = new Intent(activity, ReportLost.class);
                break;
            case 4:
                intent = new Intent(activity, PickCard.class);
                break;
            case 5:
                intent = new Intent(activity, VirtualCard.class);
                intent.putExtra("Status", true);
                break;
            case 6:
                openWalletTransfer();
                return;
            case 7:
                // Even after type 7 succeeds, no screen opens unless some wallet allows
                // withdrawal; a toast appears instead.
                if (!hasWithdrawableWallet()) {
                    api.showToast("无可提现钱包");
                    return;
                }
                intent = new Intent(activity, Withdraw.class);
                intent.putExtra("EPID", epid);
                break;
            case 8:{
                intent = new Intent(activity, Web.class);
                // Url comes from the GetH5Url reply stored during runRequest.
                String url = api.queryField("GetH5Url", "Url");
                intent.putExtra("Url", url);
                break;
            }
            case 100001:
            case 100002:{
                intent = new Intent(activity, WaterController.class);
                intent.putExtra("Type", requestType);
                String url = api.queryField("GetH5Url", "Url");
                intent.putExtra("Url", url);
                activity.startActivity(intent);
                return;
            }
            default:
                return;
        }
        activity.startActivity(intent);
    }

    @Override
    public boolean runRequest(int requestType) {
        String address;
        String body;
        String fbsj;

        switch (requestType) {
            case 1:
                address = RequestBuilder.buildGetWalletMoney(AppSettings.getAccNum(), epid);
                return api.sendRequest("GetWalletMoney", address);
            case 2:
                // Only the last request decides success, so failed pay-type or bound-card requests
                // do not stop the transfer screen.
                address = RequestBuilder.buildGetPayTypeFromAggregate(epid);
                api.sendRequest("getPayTypeFromAggregate", address);

                address = RequestBuilder.buildGetBindedBankCard(AppSettings.getAccNum(), epid);
                api.sendRequest("GetBindedBankCard", address);

                address = RequestBuilder.buildGetBankTransferWallet(AppSettings.getAccNum(), epid);
                return api.sendRequest("GetBankTransferWallet", address);
            case 3:
                address = RequestBuilder.buildGetAccCardInfo(AppSettings.getAccNum());
                return api.sendRequest("GetAccCardInfo", address);
            case 4:
                address = RequestBuilder.buildGetCardPickNotice(AppSettings.getAccNum());
                return api.sendRequest("GetCardPickNotice", address);
            case 5:
                address = RequestBuilder.buildGetQRCode(AppSettings.getAccNum(), api.getCardAccNum());
                return api.sendRequest("GetQRCode", address);
            case 6:
                address = RequestBuilder.buildGetTransferOutWallet(AppSettings.getAccNum(), epid);
                // Success needs both the out-wallet list and a wallet with a matching in-wallet.
                boolean remitWalletExists = api.sendRequest("GetTransferOutWallet", address);
                if(remitWalletExists){
                    remitWalletExists = findTransferWallet();
                }
                return remitWalletExists;
            case 7:
                address = RequestBuilder.buildGetWalletMoney(AppSettings.getAccNum(), epid);
                boolean result = api.sendRequest("GetWalletMoney", address);
                // The bound-card request runs only after the balance request succeeds, and both
                // must pass.
                if (result) {
                    address = RequestBuilder.buildGetBindedBankCard(AppSettings.getAccNum(), epid);
                    result = api.sendRequest("GetBindedBankCard", address);
                }
                return result;
            case 100001:
                // Types 100001, 100002 and 8 all call GetH5Url. They differ in the first argument
                // and in how fbsj is built: an id-number JSON for 100001 and 8, and an encrypted
                // account for 100002.
                fbsj = ActivityHelper.buildIdNoJson();
                body = RequestBuilder.buildGetH5Url("3", fbsj);
                return api.sendRequest("GetH5Url", body);
            case 100002:
                fbsj = ActivityHelper.buildEncryptedAccount();
                body = RequestBuilder.buildGetH5Url("5", fbsj);
                return api.sendRequest("GetH5Url", body);
            case 8:
                fbsj = ActivityHelper.buildIdNoJson();
                body = RequestBuilder.buildGetH5Url("2", fbsj);
                return api.sendRequest("GetH5Url", body);
            default:
                return false;
        }
    }
}
