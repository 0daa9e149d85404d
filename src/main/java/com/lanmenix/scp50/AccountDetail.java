/*
 * Builds a read-only account profile screen from three table layouts: personal details, contact
 * details and identity documents. onCreate creates the helper and the shared keys pair, then each
 * fill method asks its build method for a list of title/content maps and turns every map into a
 * two-cell row, with a divider between rows but none after the last. Most values come from the
 * cached AccountLogin response through the helper; the name comes from the launching intent and
 * the photo from app settings. The personal list must start with the photo row, because its fill
 * method reads row 0's content as a bitmap.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.core.ActivityHelper;
import app.core.ImageLoader;
import app.device.AppSettings;

import com.lanmenix.smartandroid.linglongjituan.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AccountDetail extends BaseActivity {
    // this activity do not provide function;
    // just display information
    private TableLayout personArea;
    private TableLayout idArea;
    private TableLayout contactArea;

    /**
     * Map keys shared by every build and fill method: index 0 holds the row title and index 1 its
     * content, so a cell's column index j also picks its key; it is set in onCreate before any
     * fill method runs.
     */
    private String[] keys;

    private ActivityHelper api;

    /**
     * Adds a row of two stretched horizontal split images, one per column, so the line spans both
     * cells; the 25dp left padding is the same start inset the text cells use.
     */
    private void addDivider(TableLayout area) {
        TableRow spRow = new TableRow(this);
        spRow.setPadding(ActivityHelper.dpToPx(this, 25), 0, 0, 0);
        for (int j = 0; j < 2; j++) {
            final ImageView split = new ImageView(this);
            split.setImageResource(R.drawable.split_horizontal);
            split.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
            split.setScaleType(ImageView.ScaleType.FIT_XY);
            spRow.addView(split);
        }
        area.addView(spRow);
    }

    /**
     * Type 0 gives the left title cell (dark grey, 15sp, start-aligned) and any other value gives
     * the right content cell (lighter grey, 14sp, end-aligned), which lets callers pass the column
     * index directly; every cell gets 25dp horizontal and 10dp vertical padding.
     */
    private TextView createCell(int type) {
        TextView cell = new TextView(this);
        cell.setPadding(ActivityHelper.dpToPx(this, 25), ActivityHelper.dpToPx(this, 10), ActivityHelper.dpToPx(this, 25), ActivityHelper.dpToPx(this, 10));
        if (type == 0) {
            cell.setTextColor(Color.rgb(51, 51, 51));
            cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            cell.setGravity(Gravity.START);
        } else {
            cell.setTextColor(Color.rgb(102, 102, 102));
            cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            cell.setGravity(Gravity.END);
        }
        return cell;
    }

    /**
     * Returns the phone, email and QQ rows in display order, with the AccountLogin values shown
     * unchanged.
     */
    private ArrayList<HashMap<String, String>> buildContactRows() {
        ArrayList<HashMap<String, String>> records = new ArrayList<>();

        HashMap<String, String> row = new HashMap<>();
        row.put(keys[0], getString(R.string.phone));
        row.put(keys[1], api.queryField("AccountLogin", "Phone"));
        records.add(row);

        row = new HashMap<>();
        row.put(keys[0], getString(R.string.email));
        row.put(keys[1], api.queryField("AccountLogin", "Email"));
        records.add(row);

        row = new HashMap<>();
        row.put(keys[0], "QQ");
        row.put(keys[1], api.queryField("AccountLogin", "QQ"));
        records.add(row);

        return records;
    }

    private ArrayList<HashMap<String, String>> buildIdRows() {
        ArrayList<HashMap<String, String>> records = new ArrayList<>();

        HashMap<String, String> row = new HashMap<>();
        row.put(keys[0], getString(R.string.id_type));
        row.put(keys[1], api.queryField("AccountLogin", "IDType"));
        records.add(row);

        row = new HashMap<>();
        row.put(keys[0], getString(R.string.id_num));
        String idNo = api.queryField("AccountLogin", "IDNo");
        // Masks the ID number: over 6 characters keeps the first and last three with 11 stars
        // between, so an 18-character number becomes 3 + 11 + 3 = 17 characters; 4 to 6 characters
        // keep the first three plus 8 stars, so "12345" becomes "123********"; 3 characters or
        // fewer are shown as they are.
        if (idNo.length() > 3 && idNo.length() <= 6) {
            idNo = idNo.substring(0, 3) + "********";
        } else if (idNo.length() > 6) {
            idNo = idNo.substring(0, 3) + "***********" + idNo.substring(idNo.length() - 3);
        }
        row.put(keys[1], idNo);
        records.add(row);

        return records;
    }

    /**
     * Values are Object because the first row carries a Bitmap while the rest carry strings; list
     * order here is the display order.
     */
    private ArrayList<HashMap<String, Object>> buildPersonRows() {
        // in this method, for first item in the records,
        // we always assume that the first item is user photo
        // and it must be
        ArrayList<HashMap<String, Object>> records = new ArrayList<>();

        Intent intent = getIntent();

        String photoData;
        Bitmap photo;

        HashMap<String, Object> photoRow = new HashMap<>();
        photoRow.put(keys[0], getString(R.string.avatar));
        // The stored photo is looked up as a base64 string by the current account number.
        photoData = AppSettings.getUserPhoto(AppSettings.getAccNum());
        // Uses the bundled default photo when no photo is stored or when decoding the stored one
        // returns null.
        if (photoData != null) {
            photo = ImageLoader.base64ToBitmap(photoData);
            if (photo == null) {
                photo = BitmapFactory.decodeResource(getResources(), R.drawable.login_photo);
            }
        } else {
            photo = BitmapFactory.decodeResource(getResources(), R.drawable.login_photo);
        }
        photoRow.put(keys[1], photo);
        records.add(photoRow);

        HashMap<String, Object> accNameRow = new HashMap<>();
        accNameRow.put(keys[0], getString(R.string.name));
        // The name comes from the launching intent's AccName extra rather than from the
        // AccountLogin response, so a missing extra leaves null content for this row.
        String accName = intent.getStringExtra("AccName");
        accNameRow.put(keys[1], accName);
        records.add(accNameRow);

        HashMap<String, Object> accDepRow = new HashMap<>();
        accDepRow.put(keys[0], getString(R.string.department));
        String accDep = api.queryField("AccountLogin", "AccDepName");
        accDepRow.put(keys[1], accDep);
        records.add(accDepRow);

        HashMap<String, Object> sexRow = new HashMap<>();
        sexRow.put(keys[0], getString(R.string.sex));
        sexRow.put(keys[1], api.queryField("AccountLogin", "Sex"));
        records.add(sexRow);

        HashMap<String, Object> idRow = new HashMap<>();
        idRow.put(keys[0], getString(R.string.person_id));
        idRow.put(keys[1], api.queryField("AccountLogin", "PersonID"));
        records.add(idRow);

        HashMap<String, Object> accTypeRow = new HashMap<>();
        accTypeRow.put(keys[0], getString(R.string.person_type));
        accTypeRow.put(keys[1], api.queryField("AccountLogin", "AccType"));
        records.add(accTypeRow);

        HashMap<String, Object> openDateRow = new HashMap<>();
        openDateRow.put(keys[0], getString(R.string.open_date));
        openDateRow.put(keys[1], api.queryField("AccountLogin", "OpenDate"));
        records.add(openDateRow);

        HashMap<String, Object> invalidDateRow = new HashMap<>();
        invalidDateRow.put(keys[0], getString(R.string.expiry_date));
        invalidDateRow.put(keys[1], api.queryField("AccountLogin", "DisableDate"));
        records.add(invalidDateRow);

        return records;
    }

    /**
     * Turns each contact map into a two-cell row, using j both as cell type and key index, and
     * adds a divider after every row except the last.
     */
    private void fillContactArea() {
        ArrayList<HashMap<String, String>> rows = buildContactRows();

        for (int i = 0; i < rows.size(); i++) {
            TableRow row = new TableRow(this);
            for (int j = 0; j < 2; j++) {
                TextView cell = createCell(j);
                cell.setText(rows.get(i).get(keys[j]));
                row.addView(cell);
            }
            contactArea.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
            if (i != rows.size() - 1) {
                addDivider(contactArea);
            }
        }
    }

    /**
     * Same row-building loop as the contact area, run over the ID rows.
     */
    private void fillIdArea() {
        ArrayList<HashMap<String, String>> rows = buildIdRows();

        for (int i = 0; i < rows.size(); i++) {
            TableRow row = new TableRow(this);
            for (int j = 0; j < 2; j++) {
                TextView cell = createCell(j);
                cell.setText(rows.get(i).get(keys[j]));
                row.addView(cell);
            }
            idArea.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
            if (i != rows.size() - 1) {
                addDivider(idArea);
            }
        }
    }

    /**
     * Works like the other fill methods but casts values from Object: titles and non-photo
     * contents are cast to String, while row 0's content is cast to Bitmap and shown in an
     * ImageView, so moving the photo out of first place in buildPersonRows breaks these casts.
     */
    private void fillPersonArea() {
        ArrayList<HashMap<String, Object>> rows = buildPersonRows();

        // for each TableLayout, it must at least have
        // two area, one left, one right
        for (int i = 0; i < rows.size(); i++) {
            TableRow row = new TableRow(this);
            for (int j = 0; j < 2; j++) {
                if (j == 0) {
                    // left
                    TextView cell = createCell(j);
                    cell.setText((String) rows.get(i).get(keys[j]));
                    row.addView(cell);
                } else {
                    // right
                    if (i == 0) {
                        // first row must be photo
                        final ImageView photo = new ImageView(this);
                        // The photo gets the same 25dp end inset as the text cells, plus 5dp above
                        // and below.
                        photo.setPadding(ActivityHelper.dpToPx(this, 0), ActivityHelper.dpToPx(this, 5), ActivityHelper.dpToPx(this, 25), ActivityHelper.dpToPx(this, 5));

                        // The parameters fill the row cell and place the image at the end,
                        // vertically centred; FIT_END below keeps the bitmap's aspect ratio and
                        // aligns it to that end.
                        LinearLayout.LayoutParams rlp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
                        rlp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;

                        photo.setScaleType(ImageView.ScaleType.FIT_END);
                        photo.setImageBitmap((Bitmap) rows.get(i).get(keys[j]));
                        row.setId(View.generateViewId());
                        row.addView(photo, rlp);

                        // Skips the text cell the other rows put in this column.
                        continue;
                    }
                    TextView cell = createCell(j);
                    cell.setText((String) rows.get(i).get(keys[j]));
                    row.addView(cell);
                }
            }
            personArea.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
            if (i != rows.size() - 1) {
                addDivider(personArea);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_detail);
        api = new ActivityHelper(this);

        setTitleBar(getString(R.string.account_detail));

        personArea = findViewById(R.id.account_detail_per_area);
        contactArea = findViewById(R.id.account_detail_contact_area);
        idArea = findViewById(R.id.account_detail_id_area);

        // Set before the fill calls below, since every build and fill method indexes this array.
        keys = new String[]{"Title", "Content"};

        // The three areas are filled once, here; nothing in this class refills them later.
        fillPersonArea();
        fillContactArea();
        fillIdArea();
    }
}
