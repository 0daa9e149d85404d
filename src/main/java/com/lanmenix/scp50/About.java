/*
 * Shows the about screen under its title bar and appends a fixed version string to whatever text
 * the layout already puts in the version label.
 */
package com.lanmenix.scp50;

import android.os.Bundle;
import android.widget.TextView;

import com.lanmenix.smartandroid.linglongjituan.R;

public class About extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        setTitleBar(getString(R.string.about));

        TextView versionLabel = findViewById(R.id.about_version);

        versionLabel.append("5.1.20.0930");
    }
}
