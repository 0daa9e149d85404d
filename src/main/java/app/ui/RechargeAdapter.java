/*
 * Shows a recharge form as one RecyclerView list made of a wallet row, bank card rows, group
 * headers for other channels, channel rows, and a confirm row with an amount field and a button.
 * Each row is a string map whose "Type" entry picks the view type and holder. The adapter is the
 * shared listener for all holders. Clicks on bank and channel check boxes go through handleCheck
 * to the RechargeListener, other clicks go to the click listener, and the typed amount is kept for
 * getTransMoney.
 */
package app.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.listener.RechargeListener;

import com.lanmenix.smartandroid.linglongjituan.R;
import com.lanmenix.widget.MoneyEditText;

import java.util.ArrayList;
import java.util.HashMap;

public class RechargeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener, TextWatcher {
    private LayoutInflater                    inflater;
    private ArrayList<HashMap<String, String>> items;
    /**
     * Holds the last text of the amount field, and stays empty until the user types.
     */
    private String                            transMoney = "";
    /**
     * The last box checked through handleCheck, kept so it can be unchecked when another box is
     * picked.
     */
    private CheckBox                          selectedCheck;
    private View.OnClickListener              clickListener;
    private RechargeListener                  channelListener;

    public RechargeAdapter(Context context, ArrayList<HashMap<String, String>> items) {
        inflater       = LayoutInflater.from(context);
        this.items     = items;
    }

    @Override
    public int getItemCount() { return items.size(); }

    @Override
    public int getItemViewType(int position) {
        // A missing "Type" entry gives 0, which onCreateViewHolder maps to the confirm row through
        // its default case. A non-numeric value throws NumberFormatException.
        String type = items.get(position).get("Type");
        return type == null ? 0 : Integer.parseInt(type);
    }

    /**
     * Only three ids have an icon, and any other id gives 0.
     */
    private int channelIcon(String channelId) {
        switch (channelId) {
            case "000001": return R.drawable.alipay_icon;
            case "000002": return R.drawable.wechat_icon;
            case "000011": return R.drawable.ccb_pay;
            default:       return 0;
        }
    }

    /**
     * Unknown ids fall back to a generic label instead of failing.
     */
    private String channelName(String id) {
        switch (id) {
            case "000001": return "支付宝支付";
            case "000002": return "微信支付";
            case "000004": return "银联支付";
            case "000005": return "一码通";
            case "000009": return "农业银行";
            case "000011": return "建行龙支付";
            case "000012": return "招商银行";
            case "000015": return "钉钉支付";
            default:       return "其他";
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Types 1 to 4 have their own layouts, while 0 and every other value use the confirm row.
        switch (viewType) {
            case 1: return new WalletViewHolder(inflater.inflate(R.layout.recharge_item_wallet, parent, false));
            case 2: return new BankViewHolder(inflater.inflate(R.layout.recharge_item_bank, parent, false));
            case 3: return new OtherGroupViewHolder(inflater.inflate(R.layout.recharge_item_other_group, parent, false));
            case 4: return new OtherChildViewHolder(inflater.inflate(R.layout.recharge_item_other_child, parent, false));
            default: return new ConfirmViewHolder(inflater.inflate(R.layout.recharge_item_confirm, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HashMap<String, String> item = items.get(position);
        int viewType = getItemViewType(position);
        switch (viewType) {
            case 1:
                WalletViewHolder walletViewHolder = (WalletViewHolder) holder;
                walletViewHolder.walletName.setText(item.get("WalletName"));
                walletViewHolder.cardName.setText(item.get("CardName"));
                walletViewHolder.money.setText(item.get("WalletMoney"));
                break;
            case 2:
                BankViewHolder bankViewHolder = (BankViewHolder) holder;
                // The "Icon" value is a drawable resource id stored as a decimal string.
                String icon = item.get("Icon");
                if (icon != null)
                    bankViewHolder.icon.setImageResource(Integer.parseInt(icon));
                bankViewHolder.name.setText(item.get("BankType"));
                String cardNum = item.get("BankCardNum");
                // Shows the last four characters of the card number, so "1234567890" gives "7890".
                // A number shorter than four characters throws.
                if (cardNum != null)
                    bankViewHolder.tailNum.setText(cardNum.substring(cardNum.length() - 4));
                // The adapter position is stored as the tag so handleCheck can find the row's
                // data.
                bankViewHolder.checkBox.setTag(position);
                break;
            case 3:
                // Only the group header second from the end hides its title, so the group just
                // above the last row has no heading. A recycled holder shows its title again.
                OtherGroupViewHolder groupViewHolder = (OtherGroupViewHolder) holder;
                groupViewHolder.title.setVisibility(position == (items.size() - 2) ? View.GONE : View.VISIBLE);
                break;
            case 4:
                OtherChildViewHolder childViewHolder = (OtherChildViewHolder) holder;
                String id = item.get("ChildChannelId");
                if (id != null) {
                    // The icon and the label both come from the child channel id. A row without an
                    // id keeps whatever the recycled holder last showed.
                    childViewHolder.icon.setImageResource(channelIcon(id));
                    childViewHolder.checkBox.setText(channelName(id));
                }
                childViewHolder.checkBox.setTag(position);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id because one listener serves every holder. Check boxes go to
        // handleCheck, and everything else, such as the bind text and the confirm button, goes to
        // the outer click listener.
        switch (v.getId()) {
            case R.id.recharge_item_bank_check:
                handleCheck(1, v);
                break;
            case R.id.recharge_item_other_child_name:
                handleCheck(2, v);
                break;
            default:
                if (clickListener != null)
                    clickListener.onClick(v);
                break;
        }
    }

    /**
     * 处理选择框点击，type 1 为银行卡，type 2 为其他支付渠道；只保留一个选中项
     */
    private void handleCheck(int type, View v) {
        // Reads the tag set in onBindViewHolder. isChecked already holds the new state, because a
        // check box toggles before its click listener runs.
        int position = (int) v.getTag();
        CheckBox check = (CheckBox) v;
        if (check.isChecked()) {
            if (selectedCheck != null && selectedCheck != check)
                selectedCheck.setChecked(false);
            // Bank positions are reported one lower, so the row at adapter position 1 is reported
            // as bank 0.
            if (type == 1) {
                channelListener.onBankSelected(position - 1);
            } else {
                // Channel rows report the parent and child channel ids from their map instead of a
                // position.
                String payChannelId   = items.get(position).get("PayChannelId");
                String childChannelId = items.get(position).get("ChildChannelId");
                channelListener.onChannelSelected(payChannelId, childChannelId);
            }
            selectedCheck = check;
        } else {
            // Unchecking a box only tells the listener that the selection is gone, and
            // selectedCheck is left as it was.
            channelListener.onSelectionCleared();
        }
    }

    public void setChannelListener(RechargeListener channelListener) {
        this.channelListener = channelListener;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Stores the raw text of the amount field on every edit, with no parsing or validation
        // here.
        transMoney = s.toString();
    }

    public String getTransMoney() {
        return transMoney;
    }

    private class WalletViewHolder extends RecyclerView.ViewHolder {
        private TextView walletName;
        private TextView cardName;
        private TextView money;

        private WalletViewHolder(View itemView) {
            super(itemView);
            cardName   = itemView.findViewById(R.id.recharge_item_wallet_card_name);
            walletName = itemView.findViewById(R.id.recharge_item_wallet_wallet_name);
            money      = itemView.findViewById(R.id.recharge_item_wallet_wallet_money);
        }
    }

    private class BankViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private TextView  name;
        private TextView  tailNum;
        private CheckBox  checkBox;

        private BankViewHolder(View itemView) {
            super(itemView);
            icon     = itemView.findViewById(R.id.recharge_item_bank_icon);
            name     = itemView.findViewById(R.id.recharge_item_bank_name);
            tailNum  = itemView.findViewById(R.id.recharge_item_bank_tail_num);
            checkBox = itemView.findViewById(R.id.recharge_item_bank_check);
            checkBox.setOnClickListener(RechargeAdapter.this);
        }
    }

    private class OtherGroupViewHolder extends RecyclerView.ViewHolder {
        private TextView title;

        private OtherGroupViewHolder(View itemView) {
            super(itemView);
            TextView bindText = itemView.findViewById(R.id.recharge_item_other_group_bind);
            title       = itemView.findViewById(R.id.recharge_item_other_group_title);
            // The bind text has no case of its own in onClick, so its clicks reach the outer click
            // listener.
            bindText.setOnClickListener(RechargeAdapter.this);
        }
    }

    private class OtherChildViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private CheckBox  checkBox;

        private OtherChildViewHolder(View itemView) {
            super(itemView);
            icon     = itemView.findViewById(R.id.recharge_item_other_child_icon);
            checkBox = itemView.findViewById(R.id.recharge_item_other_child_name);
            checkBox.setOnClickListener(RechargeAdapter.this);
        }
    }

    private class ConfirmViewHolder extends RecyclerView.ViewHolder {
        private ConfirmViewHolder(View itemView) {
            super(itemView);
            // The amount field and the confirm button are wired once, when the holder is created,
            // not on each bind.
            MoneyEditText editText = itemView.findViewById(R.id.recharge_item_confirm_trans_money);
            editText.addTextChangedListener(RechargeAdapter.this);
            Button confirmPay = itemView.findViewById(R.id.recharge_item_confirm_btn);
            confirmPay.setOnClickListener(RechargeAdapter.this);
        }
    }
}
