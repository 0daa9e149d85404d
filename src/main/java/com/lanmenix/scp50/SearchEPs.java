/*
 * Search screen that passes a trimmed keyword from the editor's search action to the EPList
 * fragment and repeats the last search each time the screen resumes.
 */
package com.lanmenix.scp50;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lanmenix.fragment.EPList;
import com.lanmenix.smartandroid.linglongjituan.R;

/**
 * 搜索
 */
public class SearchEPs extends BaseActivity implements View.OnClickListener,
        TextView.OnEditorActionListener {

    private String keyword;
    private EditText searchEdit;
    private EPList epList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_eps);

        searchEdit = findViewById(R.id.search_eps_condition);
        // Focus is dropped here and requested again only after the enter animation, when the soft
        // keyboard is also shown.
        searchEdit.clearFocus();
        searchEdit.setOnEditorActionListener(this);

        epList = (EPList) getSupportFragmentManager().findFragmentById(R.id.search_eps_items);
    }

    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();
        searchEdit.setFocusable(true);
        searchEdit.setFocusableInTouchMode(true);
        searchEdit.requestFocus();
        InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (im != null) {
            // Shows the keyboard when it is hidden; with HIDE_NOT_ALWAYS a later toggle can hide
            // it again.
            im.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onClick(View view) {
        finish();
        overridePendingTransition(R.anim.search_activity_enter, R.anim.search_activity_exit);
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            hideKeyboard();
            keyword = searchEdit.getText().toString().trim();
            // An empty keyword is consumed without a search and, since it replaced the earlier
            // keyword, also stops onResume from repeating the earlier search.
            if (keyword.equals("")) {
                return true;
            }
            epList.search(keyword);
            return true;
        }
        return false;
    }

    // 刷新最新的搜索
    @Override
    protected void onResume() {
        super.onResume();
        // Nothing has been searched yet, or the last entry was empty.
        if(keyword==null || keyword.equals("")) return;
        epList.search(keyword);
    }
}
