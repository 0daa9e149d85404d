/*
 * Shows one month's statistics for the card in the "EPID" extra, for the month given by the
 * "Month" extra. runRequest sends GetDealSum and, when that succeeds, CensusCtWallet, filling
 * censusItems. onSuccess then reads the sum rows and their nested groups and flattens them into
 * dealItems, giving each row a "Type". Category "1" groups are also added to cardItems. The
 * adapter holds both lists and is notified once at the end.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.SplitDecoration;
import app.base.ui.StatisticsAdapter;
import app.listener.ActionListener;
import app.core.ActivityHelper;
import app.core.BankIconResolver;
import app.core.RequestBuilder;
import app.device.AppSettings;

import com.lanmenix.smartandroid.linglongjituan.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DealStatistics extends BaseActivity implements ActionListener
{
	private StatisticsAdapter adapter;
	private ArrayList<HashMap<String, String>> dealItems;
	private ArrayList<HashMap<String, String>> cardItems;
	private ArrayList<HashMap<String, String>> censusItems;

	private ActivityHelper netHelper;

	/**
	 * monthCode is the two-digit year followed by the two-digit month.
	 */
	private String monthCode, epId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deal_statistics);

		netHelper = new ActivityHelper(this);

		setTitleBar(getString(R.string.month_bill));

		TextView monthTxt = findViewById(R.id.deal_statistics_month);
		TextView yearTxt = findViewById(R.id.deal_statistics_year);
		RecyclerView list = findViewById(R.id.deal_statistics_list);

		Intent intent = getIntent();
		epId = intent.getStringExtra("EPID");

		String time = intent.getStringExtra("Month");
		if (time == null)
			return;

		// Expects the month text in the form yyyy-MM: characters 2–3 give the short year and 5–6
		// the month, so 20yy-MM becomes monthCode yyMM.
		String year = time.substring(2, 4);
		String month = time.substring(5, 7);

		monthCode = year + month;
		monthTxt.setText(month);
		// Appended, so any text already in the view stays in front, and the full year is rebuilt
		// with a fixed "20" prefix.
		yearTxt.append("20" + year);

		dealItems = new ArrayList<>();
		cardItems = new ArrayList<>();
		censusItems = new ArrayList<>();

		RecyclerView.LayoutManager manager = new LinearLayoutManager(this);

		adapter = new StatisticsAdapter(this, cardItems, dealItems);
		list.setLayoutManager(manager);
		list.addItemDecoration(new SplitDecoration(this));
		list.setAdapter(adapter);

		netHelper.startRequest(this);
	}

	@Override
	public boolean runRequest(int type) {
		String data = RequestBuilder.buildDealSum(AppSettings.getAccNum(), monthCode, epId);
		// A failed census request does not change the result: the method still returns true, and
		// the census section is left out.
		if (netHelper.sendRequest("GetDealSum", data)) {
			data = RequestBuilder.buildCensus(AppSettings.getAccNum(), monthCode, epId);
			if (netHelper.sendRequest("CensusCtWallet", data))
				netHelper.queryTable("CensusCtWallet", censusItems);
			return true;
		}
		return false;
	}

	@Override
	public void onSuccess(int type) {
		ArrayList<HashMap<String, String>> sumRows = new ArrayList<>();
		ArrayList<ArrayList<HashMap<String, String>>> groups = new ArrayList<>();

		// Row i of the sum table pairs with nested group i, so both queries must return their
		// tables in the same order.
		netHelper.queryRows("GetDealSum", sumRows);
		netHelper.queryNestedTables("GetDealSum", groups);

		// "Type" selects the row layout used by the adapter
		for (int i = 0; i < sumRows.size(); i++) {
			HashMap<String, String> item = new HashMap<>(sumRows.get(i));
			item.put("Type", "2");
			dealItems.add(item);
			String category = item.get("CategoryID");
			// A row without CategoryID is shown without its detail rows; the later rows still follow.
			if (category == null)
				continue;
			
			// after marks that the first detail row of category "1" has been tagged "0"; its later
			// rows fall to the last branch and get "3".
			boolean after = false;
			if (category.equals("1")) {
				// Category "1" groups also go unchanged into cardItems, which the adapter holds
				// separately.
				cardItems.addAll(groups.get(i));
			}
			for (int j = 0; j < groups.get(i).size(); j++) {
				// Each detail row is copied, so the Type and icon changes don't reach the group
				// maps that cardItems holds.
				item = new HashMap<>(groups.get(i).get(j));
				if (category.equals("1") && !after) {
					item.put("Type", "0");
					after = true;
				} else if (category.equals("2")) {
					// Category "2" rows get an icon, and possibly the bank name as TypeName,
					// before being tagged "1".
					fillDealInfo(item);
					item.put("Type", "1");
				} else
					item.put("Type", "3");
				
				dealItems.add(item);
			}
		}

		// Census rows get their own header row, with CategoryID "5" and Type "2", followed by each
		// row with Type "4"; with no census rows the section is left out.
		if (censusItems.size() != 0) {
			HashMap<String, String> item = new HashMap<>();
			item.put("CategoryID", "5");
			item.put("Type", "2");
			dealItems.add(item);

			for (HashMap<String, String> census : censusItems) {
				// These maps are tagged in place rather than copied.
				census.put("Type", "4");
				dealItems.add(census);
			}
		}

		// dealItems is only appended to, so this runs once per load.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onFailure(int type) {
		netHelper.showLastMessage();
	}

	/**
	 * Leaves the map unchanged when BankName or TypeNum is missing. An empty BankName gets a
	 * drawable id stored as text, with "36" getting its own drawable, and a non-empty BankName
	 * goes to fillBankInfo.
	 */
	private void fillDealInfo(HashMap<String, String> map) {
		String bankName = map.get("BankName");
		String type = map.get("TypeNum");

		if (bankName == null || type == null)
			return;
		
		// Entries without a bank use a built-in icon resource id
		if (bankName.equals(""))
			map.put("Icon", type.equals("36") ? "" + R.drawable.deal_type_36 : "" + R.drawable.deal_type_other);
		else
			fillBankInfo(map);
	}

	private void fillBankInfo(HashMap<String, String> map) {
		String typeId = map.get("BankCategoryID");
		String bankName = map.get("BankName");

		// Stores the logo id from BankIconResolver as text and replaces TypeName with the bank
		// name.
		map.put("Icon", String.valueOf(BankIconResolver.getBankLogo(typeId, bankName)));
		map.put("TypeName", bankName);
	}
}
