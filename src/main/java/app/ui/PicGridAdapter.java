/*
 * Shows the picture list as a grid with one extra cell after the last picture that shows an add
 * icon. Picture cells show a delete button whose click reports that picture's position to the
 * ItemRemoveListener; removing the bitmap and refreshing the grid are left to the listener.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import app.listener.ItemRemoveListener;

import com.lanmenix.smartandroid.linglongjituan.R;

import java.util.ArrayList;

/**
 * <p>建议图片网格：每张图片带删除按钮，最后一格为添加图片</p>
 */
public class PicGridAdapter extends BaseAdapter implements View.OnClickListener {
    private Context context;
    /**
     * The caller's list; the adapter never changes it itself.
     */
    private ArrayList<Bitmap> pictures;
    private ItemRemoveListener listener;

    public PicGridAdapter(Context context, ArrayList<Bitmap> pictures, ItemRemoveListener listener) {
        this.context = context;
        this.pictures = pictures;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // 多出的一格是添加按钮
        return pictures.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // The add cell has no picture, so it returns null; with 3 pictures, positions 0 to 2 give
        // bitmaps and position 3 gives null.
        return position < pictures.size() ? pictures.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.pic_grid_item, parent, false);
        }
        ImageView pic = convertView.findViewById(R.id.pic_grid_item_pic);
        ImageView delete = convertView.findViewById(R.id.pic_grid_item_delete);

        // The add cell hides the delete button, so a reused view shows no button carrying a stale
        // picture position.
        if (position == pictures.size()) {
            pic.setImageResource(android.R.drawable.ic_input_add);
            delete.setVisibility(View.GONE);
        } else {
            pic.setImageBitmap(pictures.get(position));
            delete.setVisibility(View.VISIBLE);
            // 复用的视图可能带着别的位置，每次绑定都重设
            delete.setTag(position);
            delete.setOnClickListener(this);
        }
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // The tag is the boxed position set at the last bind of that cell.
        listener.onItemRemove((int) v.getTag());
    }
}
