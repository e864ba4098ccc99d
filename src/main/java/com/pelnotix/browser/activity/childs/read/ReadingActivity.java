/*
 * Reading screen that takes a READ_URL string from the launching Intent's extras and binds the
 * title and content views. It then shows an indeterminate spinner with the message loading, which
 * the back key cannot cancel. readUrl stays null when no extras are passed.
 */
package com.pelnotix.browser.activity.childs.read;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.TextView;

import com.pelnotix.browser.R;

public class ReadingActivity extends Activity {

    private TextView titleView;
    private TextView contentView;
    private ProgressDialog progressDialog;

    private String readUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read);
        Bundle extra = this.getIntent().getExtras();
        if (extra != null) {
            readUrl = extra.getString("READ_URL");
        }
        titleView = findViewById(R.id.tv_title);
        contentView = findViewById(R.id.tv_content);
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);// 不可以用"返回键"取消
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("loading");
        progressDialog.show();
    }
}
