/*
 * Drives the home screen's RecyclerView as one flat list of sections: a card image row, a header
 * for the service menu, one grid cell per enabled menu entry, then, when there is news, a news
 * header and up to five news rows. The constructor reads account and system fields through
 * ActivityHelper to decide which menu entries exist. getItemViewType maps each position to a
 * section, and the view holders send clicks to WalletPresenter, web pages or other activities.
 * Binding the card row sets the shared epid that card actions and the finance request later use,
 * and MainDecoration relies on the position helpers here for its spacing.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.ActivityHelper;
import app.core.HttpRequest;
import app.core.WalletPresenter;
import app.device.AppSettings;

import com.lanmenix.scp50.CardDetail;
import com.lanmenix.scp50.CardPackage;
import com.lanmenix.scp50.MessageDetail;
import com.lanmenix.scp50.Messages;
import com.lanmenix.scp50.Web;
import com.lanmenix.smartandroid.linglongjituan.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MainAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Labels and icons are parallel arrays indexed by menu id: titles[i] and icons[i] describe the
     * same entry, and LifeViewHolder switches on that index. Adding an entry therefore means
     * appending to both arrays and handling the new id there. The resource labels are resolved
     * once, when the class loads.
     */
    private final static String[] titles = {
            ActivityHelper.getAppString(R.string.card_package),
            ActivityHelper.getAppString(R.string.lost_card),
            ActivityHelper.getAppString(R.string.pick_card),
            "全民经纪人",
            "工资单",
            ActivityHelper.getAppString(R.string.water),
            "理财",
    };

    private final static int[] icons = {
            R.drawable.main_card_package,
            R.drawable.main_lost,
            R.drawable.main_pick_card,
            R.drawable.main_advice,
            R.drawable.main_payroll,
            R.drawable.main_water,
            R.drawable.conduct_money,
    };

    /**
     * Enabled menu entries in display order, each holding Icon, TypeName and IDNo (its index in
     * titles). The list is built once in the constructor, so later changes to the account fields
     * are not reflected.
     */
    private List<Map<String, Object>> items;
    private ArrayList<HashMap<String, String>> newsList;

    private Context context;
    private WalletPresenter funcHandler;
    private ActivityHelper helper;

    /**
     * epid stays null until the card row is bound. From then on it holds the default card id used
     * by the card actions and by openH5Function.
     */
    private boolean isScp;
    private int waterType;
    private String epid;

    public MainAdapter(Activity context,
                       ArrayList<HashMap<String, String>> newsList) {
        this.context = context;
        this.newsList = newsList;
        this.funcHandler = new WalletPresenter(context);
        this.helper = new ActivityHelper(context);

        String scp = helper.queryField("GetSysParams",
                "IsSCP");
        // Only the exact string "1" enables the card package entry; a missing field counts as
        // disabled.
        this.isScp = (scp != null) && scp.equals("1");

        String type = helper.queryField("GetAccInfo",
                "WaterType");
        // WaterType maps to the code passed to beginLoad for the water entry: missing or "0" gives
        // 100000, "1" gives 100001, and any other value gives 100002. The value 100000 also hides
        // the water entry in loadMenuItems.
        this.waterType = ((type == null) || type.equals("0")) ? 100000 :
                type.equals("1") ? 100001 :
                        100002;

        // Must run after isScp and waterType are set, since loadMenuItems reads both.
        loadMenuItems();
    }

    /**
     * Runs on the worker thread started by openH5Function, so toasts are posted with runOnUiThread
     * and context has to be an Activity. A response with code 1 opens Web with the value under
     * "date" as the URL; any other code shows the server's msg.
     */
    private void openWebFromJson(String json) {
        try {
            // A null response is parsed as an empty string. That makes JSONObject throw, so the
            // catch branch reports a connection failure instead of a NullPointerException.
            JSONObject obj = new JSONObject(json == null ? "" : json);
            final int code = obj.getInt("code");

            if (code != 1) {
                ((Activity)context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            helper.showToast(obj.getString("msg"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                return;
            }

            String url = obj.getString("date");
            Intent intent = new Intent(context, Web.class);
            intent.putExtra("Url", url);
            context.startActivity(intent);
        } catch (JSONException e) {  // 请求失败 (json 为 null) 或数据格式错误: 提示
            e.printStackTrace();
            // A null json means the request itself failed. A non-null body that could not be
            // parsed, or that lacks code or date, gets the data error message.
            final int msg = (json == null) ? R.string.can_not_connect_to_server : R.string.data_error;
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    helper.showToast(context.getString(msg));
                }
            });
        }
    }

    /**
     * Applies Base64 three times, each pass encoding the previous pass's text, then URL-encodes
     * the result so the +, / and = characters survive as a query value. Base64.DEFAULT adds line
     * breaks, which later passes encode along with the data. If UTF-8 were unsupported, the Base64
     * text would be returned without URL encoding.
     */
    private String encodeUrlParam(String param) {
        String str = param;

        for (int i = 0; i < 3; ++i) {
            str = Base64.encodeToString(str.getBytes(), Base64.DEFAULT);
        }

        try {
            str = URLEncoder.encode(str, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return str;
    }

    /**
     * Runs the request on a new thread and hands the JSON to openWebFromJson. epid is read when
     * the thread runs, so it is null if the card row has not been bound yet.
     */
    private void openH5Function(final String jumpMode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String percode = helper.queryField("GetAccInfo", "PersonID");

                String url = AppSettings.getServerAddress() + "/h5/h5FunctionList?JumpMod=" +
                        jumpMode + "&AccNum=" + AppSettings.getAccNum() + "&PerCode=" +
                        percode + "&Epid=" + epid;
                String json = HttpRequest.httpGet(url);
                openWebFromJson(json);
            }
        }).start();
    }

    /**
     * Returns the height that keeps the bitmap's aspect ratio when it fills the screen width minus
     * a 20dp margin on each side. E.g. if 20dp is 60px on a 1080px screen, 960px remain, so an
     * 800x400 bitmap gets 960 / 800 * 400 = 480.
     */
    private float scaleHeight(float width, float height) {
        int margin = ActivityHelper.dpToPx(context, 20f);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        int availableWidth = metrics.widthPixels - 2 * margin;

        return availableWidth / width * height;
    }

    /**
     * Decodes the stored Base64 card picture, or the bundled card_detail raw resource when none is
     * stored, and keeps only the top 13/21 of its height. Returns null when decoding fails with
     * IOException.
     */
    private Bitmap decodeCardBitmap(String pic) {
        Bitmap bitmap = null;

        try {
            InputStream is;
            if ((pic == null) || pic.equals(""))
                is = context.getResources().openRawResource(R.raw.card_detail);
            else {
                byte[] bytes = Base64.decode(pic, Base64.DEFAULT);
                is = new ByteArrayInputStream(bytes);
            }

            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(is, true);
            int height = decoder.getHeight();
            int width = decoder.getWidth();
            // Multiplying before dividing keeps integer precision: a 420px high picture gives 420
            // * 13 / 21 = 260 rows.
            Rect rect = new Rect(0, 0, width, height * 13 / 21);
            bitmap = decoder.decodeRegion(rect, null);
            decoder.recycle();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Skips the card package entry unless isScp, skips the second-to-last (water) entry when
     * waterType is 100000, and skips the last entry unless ConductMoney is "1". IDNo keeps the
     * title index, so a click still finds the right action after earlier entries were skipped.
     * E.g. with isScp false and everything else enabled, items holds ids 1 to 6 and grid cell 0 is
     * id 1.
     */
    private void loadMenuItems() {
        items = new ArrayList<>();
        String conductMoney = helper.queryField("GetAccInfo", "ConductMoney");

        for (int i = 0; i < titles.length; ++i) {
            if (!isScp && i == 0)
                continue;

            if ((i == (titles.length - 2)) && (waterType == 100000))
                continue;

            if ((i == (titles.length - 1)) && ((conductMoney == null) || !conductMoney.equals("1")))
                continue;

            Map<String, Object> item = new HashMap<>();
            item.put("Icon", icons[i]);
            item.put("TypeName", titles[i]);
            item.put("IDNo", i);
            items.add(item);
        }
    }

    /**
     * Menu cells start at adapter position 2, so this compares menu index position - 2 with the
     * last index. With five entries it is true only at position 6.
     */
    boolean isLastMenuItem(int position) {
        return (position - 2) == (items.size() - 1);
    }

    /**
     * Assuming four cells per row, this is true for every cell when all entries fit one row;
     * otherwise it is true only for menu index 4 and up, the cells after the first row.
     * MainDecoration adds bottom padding only to these cells.
     */
    boolean shouldPadGroup(int position) {
        return (items.size() <= 4) || ((position - 2) > 3);
    }

    boolean isLastPosition(int position) {
        return position == (getItemCount() - 1);
    }

    @Override
    public int getItemCount() {
        // Example: five menu entries and eight news items give 1 + 5 + 1 = 7, plus five shown news
        // rows and their header, so 13 in total. Without news, the header is left out too.
        int count = 1/* 刷卡区域 */ +
                items.size() + 1/* 生活服务 */;

        if ((newsList == null) || (newsList.size() == 0))
            return count;

        count += Math.min(newsList.size(), 5/* 最新消息 */) + 1/* 最新消息标题 */;
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions 0 and 1 are their own types (card row and service header). Menu cells fill
        // positions 2 to items.size() + 1, then comes the news header, and every later position is
        // type 4. This must agree with getItemCount, and onBindViewHolder subtracts the same
        // offsets.
        if (position < 2)
            return position;

        if (position < (items.size() + 2)) /* 生活服务 */
            return 2;

        if (position == (items.size() + 2)) /* 最新通知标题 */
            return 3;

        return 4;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        GridLayoutManager manager = (GridLayoutManager)recyclerView.getLayoutManager();

        if (manager == null)
            return;

        // Menu cells take one span and every other row takes four, so the grid needs four columns
        // for the card and headers to fill the width. The lookup is only installed if a
        // GridLayoutManager is already set when the adapter is attached.
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (getItemViewType(position) == 2)
                    return 1;

                return 4;
            }
        });
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder,
                                 int position) {
        int type = getItemViewType(position);

        switch (type) {
            case 0: { /* 刷卡区域 */
                int w;
                int h;
                CardViewHolder cvh = (CardViewHolder)holder;

                // Binding this row refreshes epid from the default card, so a change of default
                // card is seen only after the row is rebound.
                epid = AppSettings.getDefaultCard();
                String pic = AppSettings.loadCardPic(epid);
                Bitmap pb = decodeCardBitmap(pic);

                // When no bitmap could be decoded, the row keeps its previous image and height.
                if (pb == null)
                    return;

                w = pb.getWidth();
                h = pb.getHeight();

                ViewGroup.LayoutParams lp = cvh.cardImage.getLayoutParams();
                lp.height = (int)scaleHeight(w, h);
                cvh.cardImage.setLayoutParams(lp);
                cvh.cardImage.setImageBitmap(pb);
                break;
            }

            case 1: { /* 生活服务标题 */
                GroupViewHolder gvh = (GroupViewHolder)holder;
                gvh.titleView.setText(R.string.convenient_life);
                gvh.groupView.setTag(position);
                break;
            }

            case 2: { /* 生活服务项目 */
                // Shifts past the card row and service header so position becomes the index into
                // items. The tag stores this index for the click handler.
                position -= 2;
                LifeViewHolder lvh = (LifeViewHolder)holder;
                lvh.nameView.setText((String)items.get(position).get("TypeName"));

                Object i = items.get(position).get("Icon");
                int id = i == null ? 0 : (Integer)i;
                lvh.iconView.setImageResource(id);
                lvh.itemView.setTag(position);
                break;
            }

            case 3: { /* 最新通知标题 */
                GroupViewHolder gvh = (GroupViewHolder)holder;
                gvh.titleView.setText(R.string.latest_news);
                gvh.groupView.setTag(position);
                gvh.moreView.setVisibility(View.VISIBLE);
                break;
            }

            case 4: { /* 最新通知消息 */
                // The first news row sits at items.size() + 3, so this turns the adapter position
                // into a newsList index starting at 0.
                position = position - 3 - items.size();
                HashMap<String, String> news = newsList.get(position);
                MessageViewHolder mvh = (MessageViewHolder)holder;
                mvh.titleView.setText(news.get("Title"));
                mvh.itemView.setTag(position);
                String time = news.get("OptTime");

                if (time == null)
                    break;

                // Only the part of OptTime before the first space is shown.
                String d = time.split(" ")[0];
                mvh.timeView.setText(d);
                break;
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                      int viewType) {
        View view;
        LayoutInflater inflater = LayoutInflater.from(context);
        RecyclerView.ViewHolder holder;

        // Types 1 and 3 share the header layout; only type 3 makes its more link visible when
        // bound.
        switch (viewType) {
            case 0: { /* 刷卡区域 */
                view = inflater.inflate(R.layout.main_card_area, parent, false);
                holder = new CardViewHolder(view);
                break;
            }

            case 1: /* 生活服务标题 */
            case 3: { /* 最新通知标题 */
                view = inflater.inflate(R.layout.main_group, parent, false);
                holder = new GroupViewHolder(view);
                break;
            }

            case 2: { /* 生活服务项目 */
                view = inflater.inflate(R.layout.main_life_child, parent, false);
                holder = new LifeViewHolder(view);
                break;
            }

            default: { /* 最新通知消息 */
                view = inflater.inflate(R.layout.main_message_child, parent, false);
                holder = new MessageViewHolder(view);
                break;
            }
        }

        return holder;
    }

    /**
     * Card row holder. The four action labels and the card image share one click handler that
     * switches on the view id, and each action uses the epid set when the row was bound.
     */
    private class CardViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private ImageView cardImage;

        private CardViewHolder(View itemView) {
            super(itemView);

            int[] ids = {
                    R.id.main_card_area_recharge,
                    R.id.main_card_area_transfer,
                    R.id.main_card_area_balance,
                    R.id.main_card_area_more,
            };

            cardImage = itemView.findViewById(R.id.main_card_area_card);

            for (int id : ids) {
                TextView text = itemView.findViewById(id);
                text.setOnClickListener(this);
            }

            cardImage.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.main_card_area_recharge: /* 在线充值 */
                    funcHandler.startWithEpid(2, epid);
                    break;
                case R.id.main_card_area_transfer: /* 额度转账 */
                    funcHandler.startWithEpid(6, epid);
                    break;
                case R.id.main_card_area_balance: /* 余额查询 */
                    funcHandler.startWithEpid(1, epid);
                    break;
                case R.id.main_card_area_more: /* 查看更多卡功能 */
                case R.id.main_card_area_card: /* 查看卡片详情 */
                    Intent intent = new Intent(context, CardDetail.class);
                    intent.putExtra("EPID", epid);
                    context.startActivity(intent);
                    break;
            }
        }
    }

    /**
     * Header holder used for both the service and news headers. The adapter position is stored as
     * the tag at bind time so a click can recover the header type.
     */
    private class GroupViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private View groupView;
        private TextView titleView;
        private TextView moreView;

        private GroupViewHolder(View itemView) {
            super(itemView);

            this.groupView = itemView;
            titleView = itemView.findViewById(R.id.main_group_name);
            moreView = itemView.findViewById(R.id.main_group_more);
            this.groupView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = (Integer)v.getTag();
            int type = MainAdapter.this.getItemViewType(position);

            if (type == 3) { /* 最新通知标题 */
                Intent intent = new Intent(context, Messages.class);
                context.startActivity(intent);
            }

            /* 生活服务标题不处理点击事件 */
        }
    }

    /**
     * Menu cell holder. Its tag is the index into items, and clicks switch on the entry's IDNo
     * instead of that index, since hidden entries shift the indexes.
     */
    private class LifeViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private ImageView iconView;
        private TextView nameView;

        private LifeViewHolder(View itemView) {
            super(itemView);

            iconView = itemView.findViewById(R.id.main_life_child_icon);
            nameView = itemView.findViewById(R.id.main_life_child_name);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = (Integer)v.getTag();
            Map<String, Object> item = items.get(position);
            Intent intent;
            String url;

            switch ((Integer)item.get("IDNo")) {
                case 0: /* 卡包 */
                    intent = new Intent(context, CardPackage.class);
                    context.startActivity(intent);
                    break;
                case 1: /* 挂失 */
                    funcHandler.beginLoad(3);
                    break;
                case 2: /* 拾卡归还 */
                    funcHandler.beginLoad(4);
                    break;
                case 3: { /* 全民经纪人 */
                    intent = new Intent(context, Web.class);
                    url = "https://h5.service.example/marketing/h5/collect.shtml";
                    intent.putExtra("Url", url);
                    context.startActivity(intent);
                    break;
                }

                case 4: { /* 工资单 */
                    intent = new Intent(context, Web.class);
                    url = "http://203.0.113.10:21011/portal_app/html/indexhome.html#/payroll?" +
                            "AccNum=" + encodeUrlParam(AppSettings.getAccNum());
                    intent.putExtra("Url", url);
                    context.startActivity(intent);
                    break;
                }

                case 5: /* 热水 */
                    funcHandler.beginLoad(waterType);
                    break;
                case 6: /* 理财 */
                    // Finance goes through the server's H5 function list, which returns the URL to
                    // open.
                    openH5Function("finance");
                    break;
            }
        }
    }

    private class MessageViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private TextView titleView;
        private TextView timeView;

        private MessageViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.main_message_child_title);
            timeView = itemView.findViewById(R.id.main_message_child_time);
            itemView.setOnClickListener(this);
        }

        /**
         * Copies every field of the news item into the intent as String extras, then replaces
         * HasAffix with its int value, so the detail screen reads HasAffix as an int. A
         * non-numeric HasAffix throws NumberFormatException. NewsNum is put again as the same
         * String.
         */
        private void openMessageDetail(int position) {
            Intent intent = new Intent(context, MessageDetail.class);
            Bundle extras = new Bundle();

            HashMap<String, String> item = newsList.get(position);
            Set<String> ks = item.keySet();
            for (String k : ks) {
                String v = item.get(k);
                extras.putString(k, v);
            }

            intent.putExtras(extras);

            String str = item.get("HasAffix");
            if (str != null) {
                int flag = Integer.parseInt(str);
                intent.putExtra("HasAffix", flag);
            }

            str = item.get("NewsNum");
            intent.putExtra("NewsNum", str);

            context.startActivity(intent);
        }

        @Override
        public void onClick(View v) {
            int position = (Integer)v.getTag();
            openMessageDetail(position);
        }
    }
}
