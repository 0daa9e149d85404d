/*
 * Extends SimpleAdapter to add a button on each row whose label follows the row's "CardStatusNum"
 * value and whose clicks report the row position to a ReportLostListener. getView lets
 * SimpleAdapter bind the mapped fields first. It then sets the button's text, tag and listener on
 * every call, so recycled rows are refreshed too.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SimpleAdapter;

import app.listener.ReportLostListener;

import com.lanmenix.smartandroid.linglongjituan.R;

import java.util.List;
import java.util.Map;

public class ReportLostAdapter extends SimpleAdapter implements View.OnClickListener {
    private ReportLostListener             listener;
    private Context                        context;
    private List<? extends Map<String, ?>> items;

    public ReportLostAdapter(Context context, List<? extends Map<String, ?>> data
            , int resource, String[] from, int[] to, ReportLostListener listener) {
        super(context, data, resource, from, to);
        this.context  = context;
        this.listener = listener;
        this.items    = data;
    }

    private void setStatusText(String status, Button btn) {
        // A missing status or "1" shows the report_lost label, and any other value shows
        // report_unlost.
        if (status == null || status.equals("1"))
            btn.setText(context.getString(R.string.report_lost));
        else
            btn.setText(context.getString(R.string.report_unlost));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View   view   = super.getView(position, convertView, parent);
        String status = (String) items.get(position).get("CardStatusNum");
        Button btn    = view.findViewById(R.id.report_lost_item_btn);
        setStatusText(status, btn);
        btn.setTag(position);
        btn.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // The position comes from the tag set in getView.
        int position = (int) v.getTag();
        listener.onReportLostClick(position);
    }
}
