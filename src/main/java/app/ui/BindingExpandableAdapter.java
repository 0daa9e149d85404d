/*
 * Supplies child rows for an expandable list from a list of per-group lists of maps, binding each
 * child row itself instead of through the superclass. The constructor passes everything to
 * SimpleExpandableListAdapter and keeps the child data and key/id arrays. getChildView reuses or
 * inflates a row, looks up the map at the group and child position, and bindChildViews writes each
 * mapped value into the matching view.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class BindingExpandableAdapter extends SimpleExpandableListAdapter {
    /**
     * Parallel to toIds: fromKeys[i] names the map key whose value goes into the view with id
     * toIds[i]. bindChildViews walks toIds, so fromKeys must be at least as long.
     */
    private String[] fromKeys;
    private int[] toIds;
    private List<? extends List<? extends Map<String, ?>>> childList;

    public BindingExpandableAdapter(Context context,
                                    List<? extends Map<String, ?>> groupData,
                                    int groupLayout,
                                    String[] groupFrom,
                                    int[] groupTo,
                                    List<? extends List<? extends Map<String, ?>>> childData,
                                    int childLayout,
                                    String[] childFrom,
                                    int[] childTo) {
        super(context, groupData, groupLayout, groupFrom, groupTo,
                childData, childLayout, childFrom, childTo);
        childList = childData;
        fromKeys = childFrom;
        toIds = childTo;
    }

    private void bindChildViews(View view,
                                Map<String, ?> data,
                                String[] from,
                                int[] to) {
        // Ids missing from the row are skipped. A TextView gets the value cast to String, so a
        // non-String value throws ClassCastException, while a null value leaves the text empty.
        for (int i = 0, count = to.length; i < count; ++i) {
            View v = view.findViewById(to[i]);

            if (v == null)
                continue;

            if (v instanceof TextView) {
                TextView text = (TextView)v;
                text.setText((String)data.get(from[i]));
            } else if (v instanceof ImageView) {
                ImageView image = (ImageView)v;
                Object obj = data.get(from[i]);
                if (obj == null)
                    continue;
                // Image values are expected as the decimal string of a drawable resource id. A
                // missing value leaves the image as it was, and a non-numeric string throws
                // NumberFormatException.
                int id = Integer.parseInt((String)obj);
                image.setImageResource(id);
            }
        }
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        View view;

        // A recycled row is rebound in place, so every view listed in toIds is overwritten. Views
        // not listed keep whatever the previous child set.
        if (convertView == null)
            view = newChildView(isLastChild, parent);
        else
            view = convertView;

        Map<String, ?> data = childList.get(groupPosition).get(childPosition);
        bindChildViews(view, data, fromKeys, toIds);

        return view;
    }
}
