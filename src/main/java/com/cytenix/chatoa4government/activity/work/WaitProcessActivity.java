/*
 * Reuses MyApplyActivity's list screen with a different list endpoint and a title taken from the
 * intent's "title" extra.
 */
package com.cytenix.chatoa4government.activity.work;

import android.os.Bundle;
import android.widget.TextView;

import com.cytenix.chatoa4government.R;

/**
 * 待我审批：the applications with a step waiting for the current user, listed and opened like MyApplyActivity's
 * (the detail screen then shows the user's agree/reject buttons).
 */
public class WaitProcessActivity extends MyApplyActivity {

    @Override
    protected void onCreate(Bundle arg0) {
        // The title is set after super.onCreate, which must have set the layout holding
        // message_title.
        super.onCreate(arg0);
        ((TextView) findViewById(R.id.message_title)).setText(getIntent().getStringExtra("title"));
    }

    @Override
    protected String listPath() {
        return "restapi/workflow/getTodoByPage";
    }
}
