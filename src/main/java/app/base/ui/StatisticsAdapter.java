/*
 * Shows one row per entry of dealItems, and the entry's Type string picks both the layout and how
 * the row is filled; cardItems only supplies the pie chart's slices. onCreateViewHolder inflates
 * statistics_pie_item, statistics_bank_item or statistics_group_item for types 0, 1 and 2, and
 * statistics_item for any other number, so types 3 and 4 share one layout. onBindViewHolder reads
 * the same Type again, and every row ends by showing its Money text.
 */
package app.base.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmenix.smartandroid.linglongjituan.R;
import com.lanmenix.widget.SumPieChart;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * <p>月账单列表，行的 "Type" 决定布局：</p>
 * 0 饼图（分类 1 的明细）加分类 1 的第一条明细；1 带图标的充值明细；2 分类标题和合计；
 * 3 其它明细；4 钱包统计（CensusCtWallet）。
 */
public class StatisticsAdapter extends RecyclerView.Adapter<StatisticsAdapter.ItemViewHolder> {
    private Context context;
    private ArrayList<HashMap<String, String>> cardItems;
    private ArrayList<HashMap<String, String>> dealItems;

    public StatisticsAdapter(Context context, ArrayList<HashMap<String, String>> cardItems,
                             ArrayList<HashMap<String, String>> dealItems) {
        this.context = context;
        this.cardItems = cardItems;
        this.dealItems = dealItems;
    }

    @Override
    public int getItemCount() {
        // cardItems adds no rows; its size only sets the number of pie slices.
        return dealItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Type must be a decimal string. A missing or non-numeric value makes parseInt throw, both
        // here and during binding.
        return Integer.parseInt(dealItems.get(position).get("Type"));
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout;
        switch (viewType) {
            case 0:
                layout = R.layout.statistics_pie_item;
                break;
            case 1:
                layout = R.layout.statistics_bank_item;
                break;
            case 2:
                layout = R.layout.statistics_group_item;
                break;
            default:
                layout = R.layout.statistics_item;
                break;
        }
        View view = LayoutInflater.from(context).inflate(layout, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        HashMap<String, String> item = dealItems.get(position);

        switch (getItemViewType(position)) {
            case 0: { /* 饼图 */
                String[] names = new String[cardItems.size()];
                String[] values = new String[cardItems.size()];
                // names and values stay index-aligned, so slice i takes TypeName and Money from
                // cardItems entry i. An empty cardItems gives zero-length arrays.
                for (int i = 0; i < cardItems.size(); i++) {
                    names[i] = cardItems.get(i).get("TypeName");
                    values[i] = cardItems.get(i).get("Money");
                }
                holder.chart.setData(names, values);
                holder.nameView.setText(item.get("TypeName"));
                break;
            }

            case 1: { /* 充值明细 */
                String icon = item.get("Icon");
                // Icon holds a resource id written as decimal text. Clearing the drawable when
                // Icon is absent stops a recycled holder from showing an earlier row's icon.
                if (icon == null)
                    holder.iconView.setImageDrawable(null);
                else
                    holder.iconView.setImageResource(Integer.parseInt(icon));
                holder.nameView.setText(item.get("TypeName"));
                break;
            }

            case 2: { /* 分类标题 */
                String category = item.get("CategoryID");
                String[] titles = context.getResources().getStringArray(R.array.statistics_categories);
                // CategoryID counts from 1, so "1" picks the first entry of statistics_categories.
                // "0", a null id or a number past the array's end leaves the title empty.
                int index = category == null ? -1 : Integer.parseInt(category) - 1;
                holder.nameView.setText(index >= 0 && index < titles.length ? titles[index] : "");
                break;
            }

            case 4: /* 钱包统计 */
                holder.nameView.setText(item.get("WalletName"));
                break;

            default: /* 其它明细 */
                holder.nameView.setText(item.get("TypeName"));
                break;
        }

        // Every type sets Money from its own deal entry, so the pie row shows that entry's amount,
        // not a total built from cardItems.
        holder.moneyView.setText(item.get("Money"));
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        private SumPieChart chart;
        private ImageView iconView;
        private TextView nameView;
        private TextView moneyView;

        private ItemViewHolder(View itemView) {
            super(itemView);
            // 各布局只含其中一部分视图
            chart = itemView.findViewById(R.id.statistics_item_chart);
            iconView = itemView.findViewById(R.id.statistics_item_icon);
            nameView = itemView.findViewById(R.id.statistics_item_name);
            moneyView = itemView.findViewById(R.id.statistics_item_money);
        }
    }
}
