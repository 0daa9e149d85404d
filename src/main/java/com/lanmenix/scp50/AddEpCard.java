/*
 * Shows a card list fragment under a title bar with its divider hidden, reloads that list every
 * time the screen resumes, and opens the search screen with custom transition animations when a
 * view using this click listener is tapped.
 */
package com.lanmenix.scp50;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lanmenix.fragment.EPList;
import com.lanmenix.smartandroid.linglongjituan.R;

public class AddEpCard extends BaseActivity implements View.OnClickListener {

    private EPList epList;

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this, SearchEPs.class);
        startActivity(intent);

        overridePendingTransition(R.anim.search_activity_enter, R.anim.search_activity_exit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_ep_card);
        setTitleBar(getString(R.string.card_mall));

        ImageView divider = findViewById(R.id.title_divider);
        divider.setVisibility(View.GONE);

        epList = (EPList) getSupportFragmentManager().findFragmentById(R.id.add_ep_card_eps);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs the fragment's search on every resume, the first included, so the list is reloaded
        // after returning from the search screen.
        epList.search(null);
    }
}
