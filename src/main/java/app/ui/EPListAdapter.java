/*
 * Shows a grid of units from string maps keyed EPID and EPName, each with a card picture read
 * through AppSettings.loadCardPic, plus one footer cell after the last item that reports the
 * loading state. The footer always exists: the item count is the list size plus one, and the
 * footer sits at index items.size(). Callers change the list, notify the adapter, then call
 * showLoading, showLoadFinish or showLoadError to redraw only the footer. Tapping an item starts
 * ApplyEpCard with that item's EPID and EPName.
 */
package app.ui;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.ImageLoader;
import app.device.AppSettings;

import com.lanmenix.scp50.ApplyEpCard;
import com.lanmenix.smartandroid.linglongjituan.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * <p>单位网格：每项为卡面和单位名，末尾一项为加载状态（加载中 / 已全部加载 / 错误信息）</p>
 */
public class EPListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_ITEM = 0;
    /**
     * Every position below items.size() is an item, and the position equal to it is the footer.
     */
    private static final int TYPE_FOOTER = 1;

    private static final int STATE_LOADING = 0;
    private static final int STATE_FINISH = 1;
    /**
     * Footer states; only STATE_ERROR shows errorMsg instead of a string resource.
     */
    private static final int STATE_ERROR = 2;

    private FragmentActivity activity;
    private ArrayList<HashMap<String, String>> items;
    /**
     * Starts as finished, so a fresh grid shows the load-finished text until showLoading is
     * called.
     */
    private int footerState = STATE_FINISH;
    /**
     * Only read while footerState is STATE_ERROR.
     */
    private String errorMsg;

    public EPListAdapter(FragmentActivity activity, ArrayList<HashMap<String, String>> items) {
        this.activity = activity;
        this.items = items;
    }

    public void showLoading() {
        footerState = STATE_LOADING;
        // The footer's position is items.size(), so this refreshes only that cell; call it after
        // any change to the list has been notified, so that the index still points at the footer.
        notifyItemChanged(items.size());
    }

    public void showLoadFinish() {
        footerState = STATE_FINISH;
        notifyItemChanged(items.size());
    }

    public void showLoadError(String msg) {
        footerState = STATE_ERROR;
        errorMsg = msg;
        notifyItemChanged(items.size());
    }

    @Override
    public int getItemCount() {
        // With 6 items the count is 7 and position 6 is the footer; an empty list still has a
        // count of 1 and shows only the footer.
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == items.size() ? TYPE_FOOTER : TYPE_ITEM;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // The RecyclerView must use a GridLayoutManager or none; any other type fails this cast.
        // With none set yet, no span lookup is installed and the footer takes a single column.
        final GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
        if (manager == null)
            return;

        // 状态栏占满一行
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The footer takes every span, for example 3 of 3, so it fills a whole row; items
                // take one span each.
                return getItemViewType(position) == TYPE_FOOTER ? manager.getSpanCount() : 1;
            }
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        if (viewType == TYPE_FOOTER)
            return new FooterViewHolder(inflater.inflate(R.layout.ep_list_footer, parent, false));
        return new ItemViewHolder(inflater.inflate(R.layout.ep_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_FOOTER) {
            FooterViewHolder fvh = (FooterViewHolder) holder;
            // The spinner is visible only while loading.
            fvh.progress.setVisibility(footerState == STATE_LOADING ? View.VISIBLE : View.GONE);
            if (footerState == STATE_LOADING)
                fvh.text.setText(R.string.ep_list_loading);
            else if (footerState == STATE_FINISH)
                fvh.text.setText(R.string.ep_list_load_finish);
            else
                fvh.text.setText(errorMsg);
            return;
        }

        ItemViewHolder ivh = (ItemViewHolder) holder;
        HashMap<String, String> item = items.get(position);
        ivh.nameView.setText(item.get("EPName"));
        String pic = AppSettings.loadCardPic(item.get("EPID"));
        if (pic == null || pic.equals("")) {
            ivh.picView.setImageResource(R.drawable.card_detail);
        } else {
            ivh.picView.setImageBitmap(ImageLoader.base64ToBitmap(pic));
        }
        // The position is stored in the tag for onClick and reset on every bind, because the
        // holder is reused for other positions.
        ivh.itemView.setTag(position);
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView picView;
        private TextView nameView;

        private ItemViewHolder(View itemView) {
            super(itemView);
            picView = itemView.findViewById(R.id.ep_list_item_pic);
            nameView = itemView.findViewById(R.id.ep_list_item_name);
            itemView.setOnClickListener(this);
        }

        /**
         * Reads the row from the list by the position stored in the tag at the last bind, then
         * starts ApplyEpCard with that row's EPID and EPName as extras.
         */
        @Override
        public void onClick(View v) {
            // 申请加入所点的单位
            HashMap<String, String> item = items.get((int) v.getTag());
            Intent intent = new Intent(activity, ApplyEpCard.class);
            intent.putExtra("EPID", item.get("EPID"));
            intent.putExtra("EPName", item.get("EPName"));
            activity.startActivity(intent);
        }
    }

    private class FooterViewHolder extends RecyclerView.ViewHolder {
        private ProgressBar progress;
        private TextView text;

        private FooterViewHolder(View itemView) {
            super(itemView);
            progress = itemView.findViewById(R.id.ep_list_footer_progress);
            text = itemView.findViewById(R.id.ep_list_footer_text);
        }
    }
}
