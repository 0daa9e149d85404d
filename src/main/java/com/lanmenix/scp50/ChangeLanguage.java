/*
 * Lets the user pick Chinese or English with check marks, keeping the choice in language until
 * confirm stores it in AppSettings and returns RESULT_OK. Leaving without confirming stores
 * nothing.
 */
package com.lanmenix.scp50;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import app.device.AppSettings;

import com.lanmenix.smartandroid.linglongjituan.R;

public class ChangeLanguage extends BaseActivity implements View.OnClickListener
{
	/**
	 * The pending choice, 1 or 2, which is written to AppSettings only on confirm.
	 */
	private int language;
	private ImageView chineseCheck, englishCheck;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_language);

		setTitleBar(getString(R.string.change_language));

		chineseCheck = findViewById(R.id.change_language_chinese_check);
		englishCheck = findViewById(R.id.change_language_english_check);

		// 1 is Chinese, 2 is English
		language = AppSettings.getLanguage();
		// Any stored value other than 2 shows the Chinese check.
		if (language == 2) {
			chineseCheck.setVisibility(View.INVISIBLE);
			englishCheck.setVisibility(View.VISIBLE);
		}
		else {
			chineseCheck.setVisibility(View.VISIBLE);
			englishCheck.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.change_language_chinese:
				language = 1;
				chineseCheck.setVisibility(View.VISIBLE);
				englishCheck.setVisibility(View.INVISIBLE);
				break;
			case R.id.change_language_english:
				language = 2;
				chineseCheck.setVisibility(View.INVISIBLE);
				englishCheck.setVisibility(View.VISIBLE);
				break;
			case R.id.change_language_confirm:
				AppSettings.setLanguage(language);
				// RESULT_OK is returned on every confirm, even when the language did not change.
				setResult(RESULT_OK);
				finish();
				break;
		}
	}
}
