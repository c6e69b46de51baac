/*
 * Adds two small behaviours to input fields. One is a clear button whose visibility follows
 * whether the field has text; the other is a checkbox that switches a field between hidden and
 * shown password input.
 */
package com.cytenix.chatoa4government.activity.mail;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

/**
 * 输入框的清除按钮和密码显示开关
 */
public class EditTextUtils {

	/** The clear button shows while the field has text; a tap empties the field. */
	public static void visibleDelete(final EditText editText, final ImageView delete) {
		// Sets the starting state, because the watcher only reacts to later edits; INVISIBLE keeps
		// the button's space in the layout.
		delete.setVisibility(editText.length() > 0 ? View.VISIBLE : View.INVISIBLE);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				delete.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
			}
		});
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Emptying the text fires afterTextChanged, which hides the button again.
				editText.setText("");
			}
		});
	}

	/** The password shows while the box is checked. */
	public static void setPsdHide(final EditText editText, CheckBox checkBox) {
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The text class is combined with one of the two password variations; the box's
				// state when it is wired up is not applied until it first changes.
				editText.setInputType(InputType.TYPE_CLASS_TEXT
						| (isChecked ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
				// Moves the cursor back to the end of the text after the input type change.
				editText.setSelection(editText.length());
			}
		});
	}
}
