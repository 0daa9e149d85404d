/*
 * Lists the saved card packages from AppSettings, with a footer row that opens AddEpCard, and
 * refreshes the list from the server each time the screen resumes. A tap opens CardDetail for that
 * card. A long press stores the card's EPID in pendingEpId and asks for confirmation before
 * request 1 applies to delete it. Request 2 fetches the package table; the result replaces the
 * list contents in place, is saved back to AppSettings and is redrawn by the shared adapter.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.base.ui.CardPackageAdapter;
import app.listener.ActionListener;
import app.core.ActivityHelper;
import app.device.AppSettings;
import app.core.RequestBuilder;

import com.lanmenix.popwindow.ConfirmDialog;
import com.lanmenix.smartandroid.linglongjituan.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CardPackage extends BaseActivity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, ActionListener, ConfirmDialog.OnConfirmListener, View.OnClickListener
{
	private CardPackageAdapter cardAdapter;
	/**
	 * Shared with the adapter, so it is cleared and refilled rather than replaced.
	 */
	private ArrayList<HashMap<String, String>> cards;

	private ActivityHelper netHelper;

	/**
	 * 当前长按对象的卡号
	 */
	private String pendingEpId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_package);

		netHelper = new ActivityHelper(this);
		setTitleBar(getString(R.string.card_package));

		ListView list = findViewById(R.id.card_package_list);
		LayoutInflater inflater = LayoutInflater.from(this);
		View footer = inflater.inflate(R.layout.card_package_footer, list, false);

		list.addFooterView(footer);

		cards = AppSettings.loadCardPackages();
		cardAdapter = new CardPackageAdapter(this, cards);
		list.setAdapter(cardAdapter);

		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent;
		// Positions 0 to count-1 are cards and position count is the footer; with 3 cards,
		// position 3 is the footer.
		int count = cards.size();

		// The footer after the last card opens the add-card screen
		if (position == count)
			intent = new Intent(this, AddEpCard.class);
		else {
			intent = new Intent(this, CardDetail.class);
			intent.putExtra("EPID", cards.get(position).get("EPID"));
		}
		startActivity(intent);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// A long press on the footer is not consumed and shows no dialog.
		if (position == cards.size())
			return false;

		ConfirmDialog dialog = new ConfirmDialog(this,
				getString(R.string.delete_card), getString(R.string.sure_to_delete));
		dialog.setOnConfirmListener(this);
		dialog.show();
		
		// Kept for runRequest type 1, which runs after the user confirms.
		pendingEpId = cards.get(position).get("EPID");

		return true;
	}

	@Override
	public boolean runRequest(int type) {
		String address, data;

		// Type 1 deletes pendingEpId, and every other type, including 2 from onResume, fetches the
		// card package list.
		if (type == 1) {
			address = "ApplyForCard";
			data = RequestBuilder.buildApplyCard(AppSettings.getAccNum(),
					netHelper.getCardAccNum(), pendingEpId, "3");
		}
		else {
			address = "GetCardPackageInfo";
			data = RequestBuilder.buildGetCardPackageInfo(AppSettings.getAccNum());
		}

		if (netHelper.sendRequest(address, data))
			return true;
		
		return false;
	}

	@Override
	public void onSuccess(int type) {
		netHelper.dismissProgressDialog();
		
		if (type == 1)
			netHelper.startSuccessActivity(getString(R.string.delete_card),
					getString(R.string.delete_card_applied));
		else {
			// queryTable fills the same list the adapter holds, so notifyDataSetChanged shows the
			// new rows.
			cards.clear();
			netHelper.queryTable("GetCardPackageInfo", cards);

			AppSettings.saveCardPackages(cards);
			cardAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onFailure(int type) {
		netHelper.dismissProgressDialog();
		netHelper.showLastMessage();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs on every resume, including the first one and returns from CardDetail or AddEpCard,
		// so the list reflects changes made there; no progress dialog is shown for this refresh.
		netHelper.startRequestThread(this, 2);
	}

	@Override
	public void onConfirm() {
		netHelper.showProgressDialog();
		netHelper.startRequestThread(this, 1);
	}

	@Override
	public void onClick(View view) {
		// Opens CPRecord for any view that reaches this handler.
		startActivity(new Intent(this, CPRecord.class));
	}
}
