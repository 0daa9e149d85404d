/*
 * Shows the applicant's name, ID number and chosen card issuer, and on click sends a card
 * application on a helper thread while a progress dialog is shown. On success it opens a success
 * screen whose message depends on whether the server reports automatic approval, and registers
 * with the shared observer hub so that a later hub notification closes this screen; it unregisters
 * when destroyed.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.core.ActivityHelper;
import app.core.ObserverHub;
import app.core.RequestBuilder;
import app.device.AppSettings;
import app.listener.ActionListener;

import com.lanmenix.smartandroid.linglongjituan.R;

import java.util.Observable;
import java.util.Observer;

public class ApplyEpCard extends BaseActivity implements View.OnClickListener, Observer, ActionListener {

    private String epId;

    private ActivityHelper api;

    @Override
    public void onFailure(int requestCode) {
        api.dismissProgressDialog();
        api.showLastMessage();
    }

    @Override
    public void onSuccess(int requestCode) {
        // remove waiting net box dialog
        api.dismissProgressDialog();

        // Registering only after a successful application means only a screen whose request went
        // through is closed by a hub notification.
        ObserverHub.getInstance().addObserver(this);
        String isAutoAudit = api.queryField("ApplyForCard", "IsAuto");
        // IsAuto equal to "1" picks the immediate success text; any other value, including a
        // missing one, picks the request-applied text.
        if (isAutoAudit != null && isAutoAudit.equals("1")) {
            api.startSuccessActivity(getString(R.string.apply_card), getString(R.string.apply_card_success));
        } else {
            api.startSuccessActivity(getString(R.string.apply_card), getString(R.string.request_applied));
        }
    }

    @Override
    public void onClick(View v) {
        api.showProgressDialog();
        // now apply card
        api.startRequest(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.apply_ep_card);

        api = new ActivityHelper(this);

        TextView accName = findViewById(R.id.apply_ep_card_acc_name);
        TextView epName = findViewById(R.id.apply_ep_card_ep_name);
        TextView id = findViewById(R.id.apply_ep_card_id);

        setTitleBar(getString(R.string.apply_card));
        
        Intent intent = getIntent();

        // EPID is kept for the application request, while EPName is only appended to its label.
        epId = intent.getStringExtra("EPID");
        epName.append(intent.getStringExtra("EPName"));

        id.setText(api.queryField("AccountLogin", "IDNo"));

        accName.setText(api.queryField("AccountLogin", "AccName"));
    }

    @Override
    public boolean runRequest(int requestCode) {
        // Combines the current account number, the card account number and the EPID kept from the
        // intent into the ApplyForCard request.
        String request = RequestBuilder.buildApplyCard(AppSettings.getAccNum(), api.getCardAccNum(), epId, "1");
        return api.sendRequest("ApplyForCard", request);
    }

    @Override
    public void update(Observable observable, Object data) {
        // self destruct
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ObserverHub.getInstance().deleteObserver(this);
    }
}
