/*
 * Collects a new department's name, description and parent department, then posts them to the OA
 * server from a background thread. Tapping the parent field opens a picker activity for a result.
 * onActivityResult keeps the returned id in parentDepartmentId and shows the matching name from
 * the SDK's department map. Confirm runs submitApp, which checks the three fields, shows a
 * progress dialog and sends the request. Results come back on the UI thread, where progressShow
 * decides whether they are still shown. On success the activity closes; on failure it stays open
 * and shows the server's error text.
 */
package com.cytenix.chatoa4government.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dramero.ChatSDK;
import com.dramero.Department;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.friend.PickUserGroupNoCheckboxActivity;
import com.cytenix.chatoa4government.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class NewDepartmentActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code passed to startActivityForResult when the picker opens and matched again in
     * onActivityResult, so only results carrying this code fill in the parent department.
     */
    public static final int REQUEST_CODE_SELECT_DEPARTMENT = 100;

    // 输入法管理器
    private InputMethodManager inputMethodManager;
    /**
     * True while the submit dialog is live. The dialog's cancel listener clears it, so a result
     * that arrives after the user cancelled is dropped: no dismiss, no toast, no finish.
     */
    private boolean progressShow;

    /**
     * onBackPressed ignores the back key while this is true.
     */
    private boolean isLoading = false;

    private TextView titleTextView;
    private String title;
    private EditText departmentNameEditText;
    /**
     * A TextView used as a click target rather than free input. Its text is the parent's display
     * name, while parentDepartmentId holds the id sent to the server.
     */
    private TextView parentDepartmentEditText;
    /**
     * Set only in onActivityResult; submitApp's empty check looks at the shown name, not at this
     * id.
     */
    private String parentDepartmentId;
    private EditText departmentDescEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews and initListener look up views by id.
        setContentView(R.layout.activity_new_department);

        Intent intent = getIntent();
        // The title comes from the launching intent's "title" extra and is shown in the header by
        // initViews.
        title = intent.getStringExtra("title");

        inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        initViews();
        initListener();
    }

    private void initViews() {
        titleTextView = (TextView) findViewById(R.id.tv_title);
        parentDepartmentEditText = (TextView) findViewById(R.id.edt_pid);
        departmentDescEditText = (EditText) findViewById(R.id.edt_desc);
        departmentNameEditText = (EditText) findViewById(R.id.edt_name);

        titleTextView.setText(title);
    }

    private void initListener() {
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_ok).setOnClickListener(this);
        // Tapping the parent field goes through onClick to selectDepartmentItem instead of opening
        // the keyboard.
        findViewById(R.id.edt_pid).setOnClickListener(this);
    }

    private void submitApp() {
        // Checks run in the order name, parent, description. The first empty field shows a toast
        // and returns before any dialog or network work starts.
        if (StringUtils.isEmpty(departmentNameEditText.getText().toString())) {
            Toast.makeText(NewDepartmentActivity.this, "请输入部门名称", Toast.LENGTH_SHORT).show();
            return;
        }
        if (StringUtils.isEmpty(parentDepartmentEditText.getText().toString())) {
            Toast.makeText(NewDepartmentActivity.this, "请选择上级部门", Toast.LENGTH_SHORT).show();
            return;
        }
        if (StringUtils.isEmpty(departmentDescEditText.getText().toString())) {
            Toast.makeText(NewDepartmentActivity.this, "请输入部门描述", Toast.LENGTH_SHORT).show();
            return;
        }
        // Set before the dialog is shown so that even a very fast result still finds it true.
        progressShow = true;
        final ProgressDialog pd = new ProgressDialog(this);
        // Touches outside the dialog are ignored, but the back key can still cancel it. That only
        // clears progressShow; the request thread keeps running.
        pd.setCanceledOnTouchOutside(false);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                progressShow = false;
            }
        });
        pd.setMessage("正在发起新建部门...");
        pd.show();
        // The network call runs off the main thread; the form values are read from the views
        // inside this thread.
        new Thread(new Runnable() {
            public void run() {

                List<NameValuePair> nv = new ArrayList<NameValuePair>();
                nv.add(new BasicNameValuePair("departmentName", departmentNameEditText.getText().toString()));
                nv.add(new BasicNameValuePair("departmentDesc", departmentDescEditText.getText().toString()));
                // Sends the picked id, not the displayed name.
                nv.add(new BasicNameValuePair("parentDepartmentId", parentDepartmentId));
                // HttpRequestionState carries the success flag read below and the error text shown
                // on failure.
                final HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/department/addDepartment", nv, false);
                if (state.getState()) {
                    NewDepartmentActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // If the user cancelled the dialog, the outcome is dropped silently
                            // and the activity stays open.
                            if (!progressShow) {
                                return;
                            }
                            pd.dismiss();
                            Toast.makeText(NewDepartmentActivity.this, "添加部门成功", Toast.LENGTH_SHORT).show();
                            // On success the activity closes without setting a result code.
                            NewDepartmentActivity.this.finish();

                        }
                    });
                } else {
                    NewDepartmentActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!progressShow) {
                                return;
                            }
                            pd.dismiss();
                            // The form is kept as entered so the user can correct it and submit
                            // again.
                            Toast.makeText(NewDepartmentActivity.this, state.getErrInfo(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            }

        }).start();
    }

    @Override
    public void onClick(View v) {
        // Handles the three views registered in initListener.
        switch (v.getId()) {
            case R.id.edt_pid:
                selectDepartmentItem();
                break;
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.tv_ok:
                submitApp();
                break;
        }

    }

    /**
     * 选择部门
     */
    public void selectDepartmentItem() {
        // Launched with no extras. A successful return must carry a "departmentId" extra together
        // with RESULT_OK.
        Intent intent = new Intent(this, PickUserGroupNoCheckboxActivity.class);
        startActivityForResult(intent, REQUEST_CODE_SELECT_DEPARTMENT);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled pick leaves any earlier selection, and its id, unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == REQUEST_CODE_SELECT_DEPARTMENT) {
            parentDepartmentId = intent.getStringExtra("departmentId");
            // The returned id is looked up in the SDK's cached department map to get the name to
            // display.
            Department department = ChatSDK.Instance().getAllDepartments().get(parentDepartmentId);
            parentDepartmentEditText.setText(department.getDepartName());
        }
    }


    protected void onDestroy() {
        super.onDestroy();
    }

    protected void onPause() {
        super.onPause();
    }

    /**
     * 返回
     *
     * @param view
     */
    public void back(View view) {
        // Its signature matches the form Android requires for handlers named in a layout's onClick
        // attribute.
        finish();
    }

    /**
     * 隐藏软键盘
     */
    private void hideKeyboard() {
        // Hides the keyboard only when the window's soft-input mode is not already state-hidden
        // and some view has focus, because the window token comes from the focused view.
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onBackPressed() {
        if (isLoading) {
            return;
        }
        super.onBackPressed();
    }


}
