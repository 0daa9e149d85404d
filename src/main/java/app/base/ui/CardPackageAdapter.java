/*
 * Fills a list view with one row per card map. The picture comes from AppSettings.loadCardPic for
 * the row's EPID and the name from EPName. A default mark shows only when that EPID equals
 * AppSettings.getDefaultCard().
 */
package app.base.ui;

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
 * <p>卡包列表：卡面、单位名，默认卡带标记</p>
 */
public class CardPackageAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<HashMap<String, String>> cards;

    public CardPackageAdapter(Context context, ArrayList<HashMap<String, String>> cards) {
        this.context = context;
        // The list is kept by reference, so changes made to it later appear only after the adapter
        // is told that its data changed.
        this.cards = cards;
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    @Override
    public Object getItem(int position) {
        return cards.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when rows are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.card_package_item, parent, false);
        }
        HashMap<String, String> card = cards.get(position);
        String epId = card.get("EPID");
        ImageView pic = convertView.findViewById(R.id.card_package_item_pic);
        TextView name = convertView.findViewById(R.id.card_package_item_name);
        TextView mark = convertView.findViewById(R.id.card_package_item_default);

        String picData = AppSettings.loadCardPic(epId);
        // A recycled row may still hold another card's picture, so both branches set the image.
        // Null or empty data shows the card_detail drawable instead.
        if (picData == null || picData.equals("")) {
            pic.setImageResource(R.drawable.card_detail);
        } else {
            pic.setImageBitmap(ImageLoader.base64ToBitmap(picData));
        }
        name.setText(card.get("EPName"));
        // Visibility is set on every bind because recycled rows keep the last value. A row without
        // an EPID never shows the mark.
        mark.setVisibility(AppSettings.getDefaultCard().equals(epId) ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
