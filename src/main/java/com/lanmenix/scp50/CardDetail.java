/*
 * Shows one card named by the "EPID" extra: its title and picture come from AppSettings, and its
 * buttons either pass the card id to WalletPresenter with an operation code or open other screens
 * with it. The option popup leads to a ConfirmDialog, and isReplaceAction records which popup
 * choice opened it, so onConfirm knows whether to start request 1 or request 3. ActivityHelper
 * starts those requests through runRequest and reports back through onSuccess or onFailure. After
 * a successful delete application the activity registers with ObserverHub so that a later
 * notification finishes it, and onDestroy removes that registration.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.listener.ActionListener;
import app.core.ActivityHelper;
import app.core.ImageLoader;
import app.core.ObserverHub;
import app.core.RequestBuilder;
import app.core.WalletPresenter;
import app.device.AppSettings;

import com.lanmenix.popwindow.ConfirmDialog;
import com.lanmenix.popwindow.OptionPopup;
import com.lanmenix.smartandroid.linglongjituan.R;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class CardDetail extends BaseActivity implements View.OnClickListener,
		OptionPopup.Listener, Observer, ConfirmDialog.OnConfirmListener, ActionListener
{
	/**
	 * Starts requests 1 and 3 through runRequest, and shows the progress dialog and the last
	 * server message.
	 */
	private ActivityHelper netHelper;
	private WalletPresenter cardOperator;

	/**
	 * These stay 0 unless a stored picture was decoded, and onWindowFocusChanged relies on that
	 * 0 to skip resizing.
	 */
	private float imageWidth = 0, imageHeight = 0;
	private ImageView picture;

	private String epId;
	/**
	 * True when epId differs from the stored default card; it is passed to OptionPopup.
	 */
	private boolean isOtherCard = false;
	/**
	 * Set by onReplaceClick or onDeleteClick just before the dialog is shown, and read in
	 * onConfirm.
	 */
	private boolean isReplaceAction = true;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_detail);

		picture = findViewById(R.id.card_detail_pic);

		netHelper = new ActivityHelper(this);

		Intent intent = getIntent();
		epId = intent.getStringExtra("EPID");

		Map<String, ?> currentCard = AppSettings.loadCardPackage(epId);
		String title = (String) currentCard.get("EPName");
		setTitleBar(title);

		String picData = AppSettings.loadCardPic(epId);
		// Uses the bundled picture when no picture is stored, it is empty or decoding fails.
		if (picData == null || picData.equals("") || !setPicFromData(picData))
			picture.setImageResource(R.drawable.card_detail);

		// Computed only here, so the popup keeps this value until the activity is created again.
		isOtherCard = !AppSettings.getDefaultCard().equals(epId);

		cardOperator = new WalletPresenter(this);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus) {
			// Only a stored bitmap records a size, so the bundled picture keeps its layout height,
			// and this return also avoids dividing by zero.
			if (imageWidth == 0)
				return;
			
			// Keep the picture's aspect ratio at the view's current width
			ViewGroup.LayoutParams params = picture.getLayoutParams();
			// The arithmetic is done in float and then truncated; for example, a 600×300 bitmap in
			// a view 1080 wide gives 1080 * 300 / 600 = 540.
			params.height = (int) (picture.getWidth() * imageHeight / imageWidth);

			picture.setLayoutParams(params);
		}
	}

	/**
	 * Decodes the base64 picture text; on success it records the bitmap's size for
	 * onWindowFocusChanged and shows the bitmap, and when decoding gives null it returns false so
	 * the caller falls back to the bundled picture.
	 */
	private boolean setPicFromData(String data) {
		Bitmap bitmap = ImageLoader.base64ToBitmap(data);
		if (bitmap == null)
			return false;
		
		imageWidth = bitmap.getWidth();
		imageHeight = bitmap.getHeight();
		picture.setImageBitmap(bitmap);
		
		return true;
	}
	
	@Override
	public void onClick(View view) {
		Intent intent;

		// The four wallet buttons pass epId to the presenter with their own operation code, while
		// the QR button calls beginLoad without a card id.
		switch (view.getId()) {
			case R.id.card_detail_recharge:
				cardOperator.startWithEpid(2, epId);
				break;
			case R.id.card_detail_withdraw:
				cardOperator.startWithEpid(7, epId);
				break;
			case R.id.card_detail_transfer:
				cardOperator.startWithEpid(6, epId);
				break;
			case R.id.card_detail_balance:
				cardOperator.startWithEpid(1, epId);
				break;
			case R.id.card_detail_bank_card:
				// Each screen opened here receives the same "EPID" extra this activity was started
				// with.
				intent = new Intent(this, CampusNetBank.class);
				intent.putExtra("EPID", epId);
				startActivity(intent);
				return;
			case R.id.card_detail_qr:
				cardOperator.beginLoad(5);
				return;
			case R.id.card_detail_bill:
				intent = new Intent(this, EpBill.class);
				intent.putExtra("EPID", epId);
				startActivity(intent);
				return;
			case R.id.card_detail_authority:
				intent = new Intent(this, CardAuthority.class);
				intent.putExtra("EPID", epId);
				startActivity(intent);
				return;
			case R.id.card_detail_opt:
				// The popup calls back onReplaceClick or onDeleteClick on this activity.
				new OptionPopup(this, this, isOtherCard).show();
				break;
		}
	}

	@Override
	public void onReplaceClick() {
		isReplaceAction = true;
		
		ConfirmDialog dialog = new ConfirmDialog(this,
				getString(R.string.card_replace_prompt), "");
		dialog.setOnConfirmListener(this);
		dialog.show();
	}

	@Override
	public void onDeleteClick() {
		isReplaceAction = false;

		ConfirmDialog dialog = new ConfirmDialog(this,
				getString(R.string.sure_to_delete), "");
		dialog.setOnConfirmListener(this);
		dialog.show();
	}

	@Override
	public void onConfirm() {
		if (isReplaceAction) {
			// The new default is saved locally right away and again in onSuccess. Only the
			// delete path shows a progress dialog.
			netHelper.startRequestThread(this, 1);
			AppSettings.setDefaultCard(epId);
		}
		else {
			netHelper.showProgressDialog();
			// Request 3 applies for this card with code "3"; its result arrives in onSuccess or
			// onFailure.
			netHelper.startRequestThread(this, 3);
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// Any notification from ObserverHub closes this screen, and the activity is registered
		// there only after a successful delete application.
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the registration made in onSuccess for request 3, so the hub keeps no reference
		// to a destroyed activity.
		ObserverHub.getInstance().deleteObserver(this);
	}

	@Override
	public boolean runRequest(int type) {
		// Type 1 sends SetDefault and type 3 sends ApplyForCard for epId; the method returns
		// whether sending succeeded, and any other type returns false without sending.
		String address, data;

		switch (type) {
		case 1:
			address = "SetDefault";
			data = RequestBuilder.buildSetDefault(AppSettings.getAccNum(), epId);
			break;
		case 3:
			address = "ApplyForCard";
			data = RequestBuilder.buildApplyCard(AppSettings.getAccNum(),
					netHelper.getCardAccNum(), epId, "3");
			break;
		default:
			return false;
		}

		if (netHelper.sendRequest(address, data))
			return true;
		
		return false;
	}

	@Override
	public void onSuccess(int type) {
		// The dialog is dismissed for both types, though only type 3 showed it.
		netHelper.dismissProgressDialog();
		
		switch (type) {
		case 1:
			AppSettings.setDefaultCard(epId);
			break;
		case 3:
			// Registered only at this point, so only notifications after a delete application
			// close the screen.
			ObserverHub.getInstance().addObserver(this);
			netHelper.startSuccessActivity(getString(R.string.delete_card),
					getString(R.string.delete_card_applied));
			break;
		}
	}

	@Override
	public void onFailure(int type) {
		netHelper.dismissProgressDialog();
		netHelper.showLastMessage();
	}
}
