/*
 * Binds one row per record map: a photo loaded through AppSettings.loadPhoto by the record's
 * BusinessNum, the BusinessName and the Period text. Rows are reused views, so every field, the
 * photo included, is set on each bind.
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
 * <p>消费权限列表：商户照片、商户名、允许消费的时段（GetConsumeAuthority 的行）</p>
 */
public class ConsumeAuthorityAdapter extends BaseAdapter {
    private Context context;
    /**
     * The caller's own list; positions from the list view index straight into it.
     */
    private ArrayList<HashMap<String, String>> records;

    public ConsumeAuthorityAdapter(Context context, ArrayList<HashMap<String, String>> records) {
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
            convertView = LayoutInflater.from(context).inflate(R.layout.consume_authority_item, parent, false);
        }
        HashMap<String, String> record = records.get(position);
        ImageView photo = convertView.findViewById(R.id.consume_authority_item_photo);
        TextView name = convertView.findViewById(R.id.consume_authority_item_name);
        TextView time = convertView.findViewById(R.id.consume_authority_item_time);

        // 商户照片由 ConsumeAuthorityFragment 下载保存，未下载时不显示
        String photoData = AppSettings.loadPhoto(record.get("BusinessNum"));
        // Clearing the drawable when no photo is stored matters because a reused row would
        // otherwise keep the photo of the record it showed before; null and the empty string both
        // count as no photo.
        if (photoData == null || photoData.equals("")) {
            photo.setImageDrawable(null);
        } else {
            // The stored value is decoded with ImageLoader.base64ToBitmap on every bind, with no
            // caching here.
            photo.setImageBitmap(ImageLoader.base64ToBitmap(photoData));
        }
        name.setText(record.get("BusinessName"));
        time.setText(record.get("Period"));
        return convertView;
    }
}
