/*
 * Shows the auto-delete options as a radio group under the auto_delete_email title;
 * DeletedEmailSettingsActivity opens it. The listener's body is empty, so picking an option
 * changes only the group's checked button.
 */
package com.cytenix.chatoa4government.activity.mail;

import android.os.Bundle;
import android.widget.RadioGroup;

import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.BaseActivity;
import com.cytenix.chatoa4government.utils.StringManager;

public class AutoDeleteEmailActivity extends BaseActivity {

    RadioGroup mainTabGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mail_activity_auto_delete_email);
        mainTabGroup = findViewById(R.id.main_tab_group);
        TitleManager.showTitle(this, 0, StringManager.getString(R.string.auto_delete_email));
        mainTabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
            }
        });
    }
}
