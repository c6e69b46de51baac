/*
 * Shows the deleted-email settings screen under its title. Only the auto-delete row gets this
 * activity as click listener, and tapping it opens AutoDeleteEmailActivity. afterDays and
 * cbDeleteFromServer are looked up but not used further here.
 */
package com.cytenix.chatoa4government.activity.mail;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.BaseActivity;
import com.cytenix.chatoa4government.utils.StringManager;

public class DeletedEmailSettingsActivity extends BaseActivity implements View.OnClickListener {

    TextView afterDays;
    RelativeLayout rl_auto_delete;
    CheckBox cbDeleteFromServer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mail_activity_deleted_email_settings);
        afterDays = findViewById(R.id.after_days);
        cbDeleteFromServer = findViewById(R.id.cb_delete_from_server);
        rl_auto_delete = findViewById(R.id.rl_auto_delete);
        rl_auto_delete.setOnClickListener(this);
        TitleManager.showTitle(this, 0, StringManager.getString(R.string.deleted_email_settings));
    }

    @Override
    public void onClick(View v) {
        // Only rl_auto_delete is registered with this listener, so that case is the one reached.
        switch (v.getId()) {
            case R.id.rl_auto_delete:
                startActivity(new Intent(DeletedEmailSettingsActivity.this, AutoDeleteEmailActivity.class));
                break;
        }
    }
}
