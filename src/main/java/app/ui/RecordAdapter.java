/*
 * Binds one row per record map: a card picture loaded through AppSettings.loadCardPic by the
 * record's EPID, and the EPName, TypeName, Status and ApplyTime strings as they arrive. Every view
 * is set on each bind, since rows reuse views from other positions.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.ImageLoader;
import app.device.AppSettings;

import com.lanmenix.smartandroid.linglongjituan.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * <p>加入记录列表：卡面、单位名、申请类型、审核状态、申请时间（GetAuditingRecord 的行）</p>
 */
public class RecordAdapter extends BaseAdapter {
    private Context context;
    /**
     * The caller's own list; the adapter reads it by position and never changes it.
     */
    private ArrayList<HashMap<String, String>> records;

    public RecordAdapter(Context context, ArrayList<HashMap<String, String>> records) {
        this.context = context;
        this.records = records;
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.record_item, parent, false);
        }
        HashMap<String, String> record = records.get(position);
        ImageView pic = convertView.findViewById(R.id.record_item_pic);
        TextView name = convertView.findViewById(R.id.record_item_ep_name);
        TextView type = convertView.findViewById(R.id.record_item_type);
        TextView status = convertView.findViewById(R.id.record_item_status);
        TextView time = convertView.findViewById(R.id.record_item_time);

        // 卡面图片由 CPRecord 下载保存，未下载时显示默认卡面
        String picData = AppSettings.loadCardPic(record.get("EPID"));
        // A missing or empty stored picture falls back to the default card_detail drawable, which
        // also replaces whatever picture a reused row held.
        if (picData == null || picData.equals("")) {
            pic.setImageResource(R.drawable.card_detail);
        } else {
            // The stored string is decoded with ImageLoader.base64ToBitmap on each bind.
            pic.setImageBitmap(ImageLoader.base64ToBitmap(picData));
        }
        name.setText(record.get("EPName"));
        type.setText(record.get("TypeName"));
        // Status is shown as the raw string from the map, with no mapping to other text here.
        status.setText(record.get("Status"));
        time.setText(record.get("ApplyTime"));
        return convertView;
    }
}
