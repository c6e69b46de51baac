/*
 * Edits the display name of one mail account. The Addresser comes from the intent extra
 * "addresser". Its address and current name are shown, a text watcher switches the title-bar save
 * button's color and clickability by whether the trimmed name is empty, and saving writes the name
 * through DBAddresser and closes the screen.
 */
package com.cytenix.chatoa4government.activity.mail;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.BaseActivity;
import com.cytenix.chatoa4government.db.DBAddresser;
import com.cytenix.chatoa4government.domain.mail.Addresser;
import com.cytenix.chatoa4government.utils.StringManager;

public class AddresserNameActivity extends BaseActivity implements View.OnClickListener {

    TextView tvEmail;
    EditText EdName;
    TextView tvTitleRight;
    Addresser addresser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mail_activity_addresser_name);
        tvEmail = findViewById(R.id.email_addresser_name);
        EdName = findViewById(R.id.name_addresser_name);
        tvTitleRight = findViewById(R.id.tv_title_right);
        tvTitleRight.setClickable(false);
        tvTitleRight.setTextColor(getResources().getColor(R.color.text_tv_hint));
        tvTitleRight.setOnClickListener(this);
        // The save label is shown on the title's right side, which is the tv_title_right view
        // handled in onClick.
        TitleManager.showTitle(this, 6, StringManager.getString(R.string.addresser_name), R.string.save);
        addresser = getIntent().getParcelableExtra("addresser");
        tvEmail.setText(addresser.account);
        // The text is set before the watcher is added, so filling in the stored name does not
        // change the save button's state.
        EdName.setText(addresser.name);
        EdName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only input counts as empty, e.g. "  " sets the hint color.
                if (!TextUtils.isEmpty(s.toString().trim())) {
                    tvTitleRight.setClickable(true);
                    tvTitleRight.setTextColor(getResources().getColor(R.color.text_tv_normal));
                } else {
                    tvTitleRight.setClickable(false);
                    tvTitleRight.setTextColor(getResources().getColor(R.color.text_tv_hint));
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_title_right:
                String name = StringManager.getStringByTv(EdName);
                // The addresser is changed in place before the database update so both hold the
                // same name.
                addresser.name = name;
                DBAddresser.getInstance().updateAddresserName(addresser);
                finish();
                break;
        }
    }
}
