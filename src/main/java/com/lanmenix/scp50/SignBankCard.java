/*
 * Screen for binding a bank card. It lists signable banks from the stored GetSignableBank table,
 * lets the user pick a bank or a previously used card, formats the typed number into groups of
 * four, and submits it after fingerprint or password confirmation. The TextWatcher methods
 * cooperate through lastLength, changeCount, skipNextChange and deleting: onTextChanged decides
 * whether an edit must be undone or is the code's own inserted space, and afterTextChanged then
 * undoes it or adds and removes separators. Network work goes through
 * presenter.startRequestThread, which calls runRequest with type 1 (sign) or 2 (history cards),
 * and the results arrive in onSuccess or onFailure. After a successful sign, the screen registers
 * with ObserverHub and closes when update is called.
 */
package com.lanmenix.scp50;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.auth.AuthCallback;
import app.listener.ActionListener;
import app.listener.RequestCallback;
import app.core.BankIconResolver;
import app.core.ActivityHelper;
import app.core.ObserverHub;
import app.core.RequestBuilder;
import app.device.AppSettings;

import com.lanmenix.popwindow.SimplePopupWindow;
import com.lanmenix.popwindow.ConfirmDialog;
import com.lanmenix.smartandroid.linglongjituan.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

//本类是绑定银行卡界面，包括银行卡号有效性验证
public class SignBankCard extends BaseActivity implements View.OnClickListener, ActionListener,
        RequestCallback, TextWatcher,
        AuthCallback, AdapterView.OnItemClickListener, Observer {
    private Button nextButton;
    private EditText cardNumInput;
    private TextView bankNameView;
    private ImageView bankIconView;
    private ActivityHelper presenter;
    /**
     * bankNum starts from the intent and is replaced by showBank on each pick. cardNum is the
     * input with spaces removed. verifyCode is set just before request 1 starts. runRequest reads
     * all four.
     */
    private String bankNum, cardNum, epId, verifyCode;

    //可签约银行集合
    private ArrayList<HashMap<String, String>> bankList;

    //历史银行卡集合
    private ArrayList<HashMap<String, String>> historyList;

    //可签约银行和历史银行卡的选择窗口
    private SimplePopupWindow bankPopup, historyPopup;

    //上次文本长度，本次变化的字符数
    private int lastLength = 0, changeCount;

    //是否正在往editText中加空格
    private boolean skipNextChange = false;

    //是否需要删除本次输入
    private boolean deleting;

    //银行卡历史Popup窗口的监听器类
    private class BankChooseListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The field is cleared and then filled one digit at a time, so each digit reaches the
            // TextWatcher as a single-character edit and spaces are inserted as if typed. Setting
            // the whole number at once would count as multi-character input and be deleted again.
            cardNumInput.setText("");
            //获取点击的历史银行卡
            HashMap<String, String> item = historyList.get(position);
            showBank(item);
            String bankCardNum = item.get("BankCardNum");
            if (bankCardNum == null)
                return;
            for(int i=0;i<bankCardNum.length();i++){
              String digit = bankCardNum.charAt(i) + "";
                cardNumInput.append(digit);
            }
            historyPopup.dismiss();
        }
    }

    //填充银行图标，需要时生成带卡号尾号的名称
    private void fillBankIcons(ArrayList<HashMap<String, String>> list, boolean withCardNum) {
        for (HashMap<String, String> item : list) {
            String bankType = item.get("BankType");
            // The logo resource id is stored as text because the map holds only strings; the
            // popups map the "Icon" key onto the icon view.
            item.put("Icon", "" + BankIconResolver.getBankLogo(item.get("CategoryID"), bankType));
            if (withCardNum) {
                String bankCardNum = item.get("BankCardNum");
                if (bankCardNum == null)
                    continue;
                // Shows only the last four characters, for example "6222000011112222" becomes
                // "**** **** **** 2222" after the bank type, so BankCardNum must have at least
                // four characters.
                String formatString = "**** **** **** " + bankCardNum.substring(bankCardNum.length() - 4);
                item.put("BankName", bankType + " ( " + formatString + " )");
            }
        }
    }

    /**
     * @description 验证字符是否非数字类型
     * @return 是否为非数字
     */
    private boolean isNotDigit(char c) {
        // Only ASCII '0' to '9' pass; letters, spaces and other digit scripts all count as
        // non-digits.
        return c != '0' && c != '1' && c != '2' && c != '3' && c != '4' && c != '5'
                && c != '6' && c != '7' && c != '8' && c != '9';
    }

    //更新显示当前银行信息
    private void showBank(HashMap<String, String> bank) {
        // Updating bankNum here makes the shown bank the one that request 1 submits.
        bankNum = bank.get("BankNum");
        String bankType = bank.get("BankType");
        String categoryId = bank.get("CategoryID");
        bankNameView.setText(bankType);
        bankIconView.setImageResource(BankIconResolver.getBankLogo(categoryId, bankType));
    }

    @Override
    public void onFailed() {

    }

    @Override
    public void onPasswordInput(String password) {
        this.verifyCode = password;
        // The typed password is sent as the verification code through request 1.
        presenter.startRequestThread(this,1);
    }

    /**
     * 指纹验证出错时改用密码验证
     */
    @Override
    public void onError() {
        showPasswordDialog(this);
    }

    /**
     * 验证通过，用本机密码作为验证码提交
     */
    @Override
    public void onSucceeded() {
        // Fingerprint success has no typed password, so the password saved in AppSettings is sent
        // in its place.
        this.verifyCode = AppSettings.getPassword();
        presenter.startRequestThread(this,1);
    }

    //文本改变后处理
    @Override
    public void afterTextChanged(Editable s) {
        int p = s.length();

        // onTextChanged marked this edit as rejected, so the last changeCount characters are
        // removed. For example, typing 'a' after "12" gives p = 3 and delete(2, 3) restores "12".
        // The deletion re-enters the watcher with count 0, which clears the flag.
        if (deleting) {
            s.delete(p - changeCount, p);
            return;
        }

        //处理银行卡号加空格
        if (p > 0) {
            nextButton.setBackgroundResource(R.drawable.alert_confirm_bg);
            nextButton.setEnabled(true);
            if (lastLength < p) {
                // Growing to a multiple of five inserts a space before the newest digit. For
                // example, typing a fifth digit into "1234" gives p = 5 and "1234 5".
                // skipNextChange stops the nested onTextChanged from treating that space as a
                // non-digit to delete.
                if (p % 5 == 0) {
                    skipNextChange = true;
                    s.insert(p - 1, " ");
                }
            } else if (lastLength > p) {
                // Shrinking to a multiple of five means the text now ends in a separator, so it is
                // removed. For example, deleting from "1234 5" leaves "1234 ", which becomes
                // "1234".
                if (p % 5 == 0) {
                    s.delete(p - 1, p);
                }
            }
            // Read after the insert or delete, so the next edit is compared with the formatted
            // length and not the raw one.
            lastLength = s.length();
        } else {
            nextButton.setBackgroundResource(R.drawable.bt_disable_bg);
            nextButton.setEnabled(false);
        }
    }

    @Override
    public void onFailure(int requestType) {
        if(requestType==2)
            presenter.showToast(presenter.getLastMessage());
        else
            presenter.showLastMessage();
        presenter.dismissProgressDialog();
        dismissPopup();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onSuccess(int requestType) {
        presenter.dismissProgressDialog();
        switch (requestType) {
            case 1:
                // Registers first, so a later ObserverHub notification reaches update and closes
                // this screen once the success screen is done.
                ObserverHub.getInstance().addObserver(this);
                dismissPopup();
                presenter.startSuccessActivity(getString(R.string.sign_result),getString(R.string.bank_card_sign_success));
                break;
            case 2:
                // Cleared before queryTable fills it from the new GetHistoryBankCard response.
                historyList.clear();
                presenter.queryTable("GetHistoryBankCard", historyList);
                fillBankIcons(historyList, true);
                historyPopup = new SimplePopupWindow(this, getString(R.string.choose_bank),
                        R.layout.sign_bank_choose, historyList,
                        new String[]{"Icon", "BankName"}, new int[]{R.id.sign_bank_choose_icon,
                        R.id.sign_bank_choose_name}, new BankChooseListener());
                historyPopup.show();
                break;
        }
    }

    //resultCode作为可签约银行列表的下标，更新显示所选银行
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK returns early. Any other resultCode is used as an index into bankList, so
        // resultCode 2 shows bankList.get(2).
        if (resultCode == Activity.RESULT_OK)
            return;
        else {
            HashMap<String, String> bank = bankList.get(resultCode);
            showBank(bank);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //下一步：验证卡号并弹出验证
            case R.id.sign_bank_card_next:
                //验证卡号长度
                submitCardNum();
                break;

            //选择可签约银行
            case R.id.sign_bank_card_bank:
                // Avoids opening an empty chooser.
                if (bankList.size() == 0) {
                    presenter.showToast(getString(R.string.no_signable_bank));
                    return;
                }
                bankPopup = new SimplePopupWindow(this, getString(R.string.choose_bank),
                        R.layout.sign_bank_choose, bankList,
                        new String[]{"Icon", "BankType"}, new int[]{R.id.sign_bank_choose_icon,
                        R.id.sign_bank_choose_name}, this);
                bankPopup.show();
                break;

            //显示个人信息
            case R.id.sign_bank_card_info:
                // Both values come from the stored AccountLogin response and are not fetched
                // again.
                String name = presenter.queryField("AccountLogin", "AccName");
                String idno = presenter.queryField("AccountLogin", "IDNo");
                String message = "　"+getString(R.string.name) + ": " + name +"\n"
                        + getString(R.string.id_no) + ": " + idno;
                new ConfirmDialog(this, getString(R.string.user_info), message,true).show();
                break;

            //快速绑定
            case R.id.sign_bank_card_quick:
                // The progress dialog is closed by onSuccess or onFailure for request 2.
                presenter.showProgressDialog();
                presenter.startRequestThread(this,2);
                break;
        }
    }

    //选择可签约银行
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The old number is cleared so it is not submitted with the newly chosen bank.
        cardNumInput.setText("");
        HashMap<String, String> item = bankList.get(position);
        showBank(item);
        bankPopup.dismiss();
    }

    /**
     * 判断本次输入是否需要在afterTextChanged中删除（一次输入多个字符或输入非数字）
     * @param sequence 当前文本
     */
    @Override
    public void onTextChanged(CharSequence sequence, int start, int before, int count) {
        // Deletions (count 0) are never undone, and the one-shot skip flag is used up by the space
        // that afterTextChanged inserted.
        if (count == 0 || skipNextChange) {
            deleting = false;
            skipNextChange = false;
            return;
        }
        changeCount = count;

        // Any edit adding more than one character, such as a paste, is rejected whole.
        if(count>1){
            deleting = true;
            return;
        }

        // For a single character, start is the index of the character just typed.
        deleting = isNotDigit(sequence.charAt(start));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_bank_card);
        nextButton = (Button) findViewById(R.id.sign_bank_card_next);
        cardNumInput = (EditText) findViewById(R.id.sign_bank_card_num);
        TextView nameView = (TextView) findViewById(R.id.sign_bank_card_name);
        bankNameView = (TextView) findViewById(R.id.sign_bank_card_bank_name);
        LinearLayout selectBankArea = (LinearLayout) findViewById(R.id.sign_bank_card_bank);
        Button quickBindButton = (Button) findViewById(R.id.sign_bank_card_quick);
        bankIconView = (ImageView) findViewById(R.id.sign_bank_card_icon);
        selectBankArea.setOnClickListener(this);
        cardNumInput.addTextChangedListener(this);
        presenter = new ActivityHelper(this);
        setTitleBar(getString(R.string.sign_bank_card));

        //是否启用银行卡快速签约
        String isSCP = presenter.queryField("GetSysParams", "IsSCP");
        // The quick-bind button is hidden only when IsSCP is exactly "0"; if the value is missing,
        // the button stays visible.
        if (isSCP!=null&&isSCP.equals("0")) {
            quickBindButton.setVisibility(View.GONE);
        }

        nameView.setText(presenter.queryField("AccountLogin", "AccName"));
        nextButton.setOnClickListener(this);

        Intent intent = this.getIntent();
        // Used as-is unless the bank list below is non-empty, in which case showBank replaces it
        // with the first signable bank.
        bankNum = intent.getStringExtra("BankNum");
        epId = intent.getStringExtra("EPID");
        bankList = new ArrayList<>();
        historyList = new ArrayList<>();
        presenter.queryTable("GetSignableBank", bankList);
        fillBankIcons(bankList, false);
        if (bankList.size() > 0) {
            showBank(bankList.get(0));
        }
    }

    /**
     * 校验用户输入的卡号并弹出验证
     */
    private void submitCardNum(){
        // Spaces are formatting only, so "1234 5678 9" becomes "123456789", and at 9 digits it
        // gets the length toast.
        cardNum = cardNumInput.getText().toString().replace(" ", "");
        if (cardNum.equals(""))
            presenter.showToast(getString(R.string.please_input_bank_card_num));
        else if (cardNum.length() < 10)
            presenter.showToast(getString(R.string.bank_card_num_lenth_error));
        else if(AppSettings.isPayFingerPrintEnabled()&&presenter.getLinkStatus()==1)
            showFingerprintDialog(this);
        else
            showPasswordDialog(this);
    }

    @Override
    public boolean runRequest(int requestType) {
        boolean result;
        switch (requestType) {
            case 1:
                // A fresh random number is fetched before every sign request, and if that fetch
                // fails, the sign request is never sent.
                String randomNumberRequest = RequestBuilder.buildGetRandomNumber();
                result = presenter.sendRequest("GetRandomNumber", randomNumberRequest);
                if (!result)
                    return result;
                String randomNum = presenter.fetchRandomNumber();
                String request = RequestBuilder.buildSignBankCardRequest(AppSettings.getAccNum(), epId, bankNum, cardNum,
                        "1", verifyCode, randomNum);
                result = presenter.sendRequest("SignBankCard", request);
                break;
            case 2:
                String historyBankRequest = RequestBuilder.buildHistoryBankCardRequest(AppSettings.getAccNum(), epId);
                result = presenter.sendRequest("GetHistoryBankCard", historyBankRequest);
                break;
            // Unknown request types report failure.
            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Any notification from the hub closes this screen, whatever the data.
        finish();
    }
}
