/*
 * Extends SimpleAdapter, which binds each row's views from the data maps through the from and to
 * arrays, and adds a per-row button whose clicks are reported with the row position. The adapter
 * itself is the one click handler for every button, and the position travels in the button's tag.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SimpleAdapter;

import com.lanmenix.smartandroid.linglongjituan.R;

import java.util.List;
import java.util.Map;

/**
 * SimpleAdapter fills the logo, bank name and card number. This class adds the per-row unbind
 * button, which reports its row position.
 */
public class BankCardAdapter extends SimpleAdapter implements View.OnClickListener {
    /**
     * Called directly on every click, so it must not be null.
     */
    private OnCardActionListener listener;

    public BankCardAdapter(Context context, List<? extends Map<String, ?>> data,
            int resource, String[] from, int[] to, OnCardActionListener listener) {
        super(context, data, resource, from, to);
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        Button btn = view.findViewById(R.id.bank_card_list_item_unbind);
        // 复用的视图可能带着别的位置，每次绑定都重设
        btn.setTag(position);
        btn.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // The tag holds the boxed position set in getView at the last bind of this row.
        listener.onCardClick((int) v.getTag());
    }

    /**
     * <p>银行卡行上的解绑按钮</p>
     */
    public interface OnCardActionListener {
        void onCardClick(int position);
    }
}
