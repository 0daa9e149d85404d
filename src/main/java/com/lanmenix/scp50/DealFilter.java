/*
 * Returns the chosen transaction filter to the caller as a "TypeNum" string extra with RESULT_OK,
 * then closes.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lanmenix.smartandroid.linglongjituan.R;

public class DealFilter extends BaseActivity implements View.OnClickListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deal_filter);

		setTitleBar(getString(R.string.filter));
	}

	@Override
	public void onClick(View view) {
		String typeNum;

		switch (view.getId()) {
			case R.id.my_deal_filter_recharge:
				typeNum = "-3";
				break;
			case R.id.my_deal_filter_consume:
				typeNum = "-2";
				break;
			case R.id.my_deal_filter_transfer:
				typeNum = "-5";
				break;
			case R.id.my_deal_filter_subsidy:
				typeNum = "-4";
				break;
			// Each filter button maps to one negative code, such as "-2" for the consume button,
			// and any other clicked view selects "-1".
			default:
				typeNum = "-1";
				break;
		}

		Intent intent = new Intent();
		intent.putExtra("TypeNum", typeNum);
		setResult(RESULT_OK, intent);
		finish();
	}
}
