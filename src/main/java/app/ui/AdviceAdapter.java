/*
 * Shows each advice row from a list of string maps keyed Title, Content, OptTime, Reply and
 * NewsNum, and adds a strip of thumbnails read through AppSettings.loadAdvicePics for that row's
 * NewsNum. The adapter keeps the caller's list object, not a copy, so the caller changes that list
 * and then notifies the adapter. Each bind fully resets the reused row: the reply line's
 * visibility is set again, and the picture strip is emptied and rebuilt.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.ActivityHelper;
import app.core.ImageLoader;
import app.device.AppSettings;

import com.lanmenix.smartandroid.linglongjituan.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * <p>我的建议列表：标题、内容、时间、回复和已下载的图片（GetAdvice 的行）</p>
 */
public class AdviceAdapter extends BaseAdapter {
    private Context context;
    /**
     * The same list object the caller passed in; positions from the list view index straight into
     * it.
     */
    private ArrayList<HashMap<String, String>> items;

    public AdviceAdapter(Context context, ArrayList<HashMap<String, String>> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.advice_list_item, parent, false);
        }
        HashMap<String, String> item = items.get(position);
        TextView title = convertView.findViewById(R.id.advice_list_item_title);
        TextView content = convertView.findViewById(R.id.advice_list_item_content);
        TextView time = convertView.findViewById(R.id.advice_list_item_time);
        TextView reply = convertView.findViewById(R.id.advice_list_item_reply);
        LinearLayout pics = convertView.findViewById(R.id.advice_list_item_pics);

        title.setText(item.get("Title"));
        content.setText(item.get("Content"));
        time.setText(item.get("OptTime"));

        // 没有回复时不显示回复栏
        String replyText = item.get("Reply");
        // An empty string counts like a missing reply, so the row never shows the reply prefix on
        // its own.
        if (replyText == null || replyText.equals("")) {
            reply.setVisibility(View.GONE);
        } else {
            reply.setVisibility(View.VISIBLE);
            reply.setText(context.getString(R.string.advice_reply) + replyText);
        }

        // 图片由 Advice 下载保存，下载完成后刷新列表
        pics.removeAllViews();
        // The strip was emptied just above because a reused row still holds the previous row's
        // thumbnails; each picture is a square sized from 60 dp with a 5 dp gap to its right, both
        // passed through ActivityHelper.dpToPx.
        int size = ActivityHelper.dpToPx(context, 60f);
        int margin = ActivityHelper.dpToPx(context, 5f);
        for (HashMap<String, String> pic : AppSettings.loadAdvicePics(item.get("NewsNum"))) {
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Each map's Pic value is decoded with ImageLoader.base64ToBitmap on every bind.
            image.setImageBitmap(ImageLoader.base64ToBitmap(pic.get("Pic")));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.rightMargin = margin;
            pics.addView(image, params);
        }
        // With no pictures the strip is hidden so it takes no space in the row.
        pics.setVisibility(pics.getChildCount() == 0 ? View.GONE : View.VISIBLE);
        return convertView;
    }
}
