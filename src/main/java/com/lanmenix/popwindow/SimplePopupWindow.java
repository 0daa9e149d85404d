/*
 * Bottom-anchored dialog with a title and a ListView bound through a SimpleAdapter. All setup
 * happens in the constructor, so the caller only has to call show(). Each Map in data becomes one
 * row, and the values under the from keys go into the views whose ids are in to, paired by index.
 * The click listener gets the row position as the index into data, and the dialog does not dismiss
 * itself on a click.
 */
package com.lanmenix.popwindow;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lanmenix.smartandroid.linglongjituan.R;

import java.util.List;
import java.util.Map;

/**
 * 带标题的选择列表，从底部弹出；点击项的位置即数据的下标
 */
public class SimplePopupWindow extends Dialog {

    public SimplePopupWindow(Context context, String title, int itemLayout,
                             List<? extends Map<String, ?>> data, String[] from, int[] to,
                             AdapterView.OnItemClickListener listener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.simple_popup_window);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);

        TextView titleView = findViewById(R.id.simple_popup_window_title);
        titleView.setText(title);
        ListView listView = findViewById(R.id.simple_popup_window_list);
        // from and to must be the same length because the adapter pairs them by index; itemLayout
        // is the row layout that holds the views named in to.
        listView.setAdapter(new SimpleAdapter(context, data, itemLayout, from, to));
        listView.setOnItemClickListener(listener);
    }
}
