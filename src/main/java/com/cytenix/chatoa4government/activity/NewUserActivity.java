/*
 * Adds a user on the OA server from a form that takes a mobile number, a name, a role and a
 * department. On creation it loads the role list on a worker thread behind a progress dialog and
 * stores it in mRoleList, which the role chooser copies when opened. The department comes from a
 * picker activity started for a result, and its display name is looked up in the ChatSDK
 * department map. Submission checks the fields in order, then posts from a worker thread and
 * returns to the UI thread through runOnUiThread, where the shared progressShow flag decides
 * whether the result is still shown.
 */
package com.cytenix.chatoa4government.activity;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dramero.ChatSDK;
import com.dramero.Department;
import com.dramero.Role;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.friend.PickUserGroupNoCheckboxActivity;
import com.cytenix.chatoa4government.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class NewUserActivity extends BaseActivity implements OnClickListener {
    /**
     * Read from the "title" intent extra and used both as the header text and as the role dialog
     * title.
     */
    private String title;
    private TextView titleTextView;
    private EditText userIdEditText;
    private EditText userNameEditText;
    /**
     * Despite the name this is a plain TextView that opens the role chooser when tapped; submitApp
     * checks only its text to decide whether a role was chosen.
     */
    private TextView roleEditText;
    private TextView departmentEditText;
    /**
     * Shared by both progress dialogs: set true when one opens and cleared only when the submit
     * dialog is cancelled, so late worker-thread callbacks know to leave the UI alone.
     */
    private boolean progressShow;
    /**
     * Checked by onBackPressed; it starts false in this class.
     */
    private boolean isLoading = false;
    private String departmentId;
    public static final int REQUEST_CODE_SELECT_DEPARTMENT = 100;
    /**
     * Replaced as a whole by getRoleList after a successful parse; if loading fails it stays empty
     * and the role dialog shows no rows.
     */
    private List<Role> mRoleList = new ArrayList<>();
    /**
     * Set from the tapped role row and sent as the roleId parameter.
     */
    private String roleId;

    private InputMethodManager inputMethodManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_user);
        // The title must be read before initViews, which writes it into the header.
        title = getIntent().getStringExtra("title");
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        initViews();
        initListener();
        getRoleList();
    }

    private void initViews() {
        titleTextView = (TextView) findViewById(R.id.tv_title);
        userIdEditText = (EditText) findViewById(R.id.edt_user_id);
        userNameEditText = (EditText) findViewById(R.id.edt_name);
        roleEditText = (TextView) findViewById(R.id.edt_pid);
        departmentEditText = (TextView) findViewById(R.id.edt_department_id);
        titleTextView.setText(title);
    }

    private void initListener() {
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_ok).setOnClickListener(this);
        findViewById(R.id.edt_pid).setOnClickListener(this);
        findViewById(R.id.edt_department_id).setOnClickListener(this);
    }

    /**
     * 验证手机号是否正确
     */
    public static boolean isMobileNO(String mobile) {
        if (TextUtils.isEmpty(mobile))
            return false;
        Pattern p = null;
        Matcher m = null;
        boolean b = false;
        p = Pattern.compile("[1]\\d{10}"); // 验证手机号

        m = p.matcher(mobile);
        b = m.matches();
        return b;
    }

    /**
     * Stops at the first failing check and shows only that toast. The role and department checks
     * test the displayed text, not roleId or departmentId.
     */
    private void submitApp() {
        if (StringUtils.isEmpty(userIdEditText.getText().toString())) {
            Toast.makeText(this, "请输入用户手机号", Toast.LENGTH_SHORT).show();
            return;
        } else if (!isMobileNO(userIdEditText.getText().toString())) {
            Toast.makeText(this, "请输入合法手机号", Toast.LENGTH_SHORT).show();
            return;
        }

        if (StringUtils.isEmpty(userNameEditText.getText().toString())) {
            Toast.makeText(this, "请输入用户名称", Toast.LENGTH_SHORT).show();
            return;
        }

        if (StringUtils.isEmpty(roleEditText.getText().toString())) {
            Toast.makeText(this, "请选择职务", Toast.LENGTH_SHORT).show();
            return;
        }

        if (StringUtils.isEmpty(departmentEditText.getText().toString())) {
            Toast.makeText(this, "请选择部门", Toast.LENGTH_SHORT).show();
            return;
        }

        progressShow = true;
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setCanceledOnTouchOutside(false);
        // Cancelling with the back key clears progressShow so the callbacks below skip dismiss,
        // toast and finish; the request itself keeps running.
        pd.setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                progressShow = false;
            }
        });
        pd.setMessage("正在新增用户...");
        pd.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The field texts are read here, on the worker thread, when it runs.
                List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                params.add(new BasicNameValuePair("userId", userIdEditText.getText().toString()));
                params.add(new BasicNameValuePair("userName", userNameEditText.getText().toString()));
                params.add(new BasicNameValuePair("roleId", roleId));
                params.add(new BasicNameValuePair("departmentId", departmentId));

                final HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/user/addUser", params, false);
                if (state.getState()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // If the dialog was cancelled, success does not finish the activity
                            // and the user stays on the form.
                            if (!progressShow) {
                                return;
                            }
                            pd.dismiss();
                            Toast.makeText(NewUserActivity.this, "添加用户成功", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                } else {
                    // On failure the form stays open and the server's error text is shown.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (!progressShow) {
                                return;
                            }
                            pd.dismiss();
                            Toast.makeText(NewUserActivity.this, state.getErrInfo(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }


    /**
     * The dialog cannot be cancelled, so progressShow stays true and every branch (success, parse
     * error, request failure) reaches dismiss. Only the success branch changes mRoleList.
     */
    private void getRoleList() {
        progressShow = true;
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setCancelable(false);
        pd.setMessage("正在加载中...");
        pd.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/role/roleList", params, false);
                if (state.getState()) {
                    try {
                        JSONObject jsonObject = state.jsonObject;
                        // Expects an "obj" array of objects with "id" and "name"; a missing key or
                        // wrong type throws and falls into the catch, which just dismisses the
                        // dialog.
                        JSONArray jsonArray = jsonObject.getJSONArray("obj");
                        List<Role> applications = new ArrayList<Role>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject temp = (JSONObject) jsonArray.get(i);
                            String id = temp.getString("id");
                            String name = temp.getString("name");
                            Role role = new Role();
                            role.roleId = id;
                            role.roleName = name;
                            applications.add(role);
                        }
                        // Assigned only after the whole loop, so a partial list is never
                        // published.
                        mRoleList = applications;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (!progressShow) {
                                    return;
                                }
                                pd.dismiss();
                            }
                        });
                    } catch (Exception e) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (!progressShow) {
                                    return;
                                }
                                pd.dismiss();
                            }
                        });
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (!progressShow) {
                                return;
                            }
                            pd.dismiss();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Copies mRoleList when the dialog opens, so the rows and the click index always refer to the
     * same list even if mRoleList is replaced meanwhile.
     */
    private void showRoleDialog() {
        final List<Role> roleList = new ArrayList<Role>();
        roleList.addAll(mRoleList);
        Builder builder = new Builder(this);
        builder.setTitle(title);
        builder.setAdapter(new BaseAdapter() {

            @Override
            public int getCount() {
                return roleList.size();
            }

            @Override
            public Object getItem(int position) {
                return roleList.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // Inflated only when there is no recycled row to reuse.
                    convertView = View.inflate(NewUserActivity.this, R.layout.row_role, null);
                }
                TextView name = (TextView) convertView.findViewById(R.id.name);
                Object item = getItem(position);
                if (item == null) {
                    return convertView;
                }

                Role model = (Role) item;
                name.setText(model.roleName);
                return convertView;
            }

        }, new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the tapped row's position in the copied roleList.
                Role obj = roleList.get(which);
                roleId = obj.roleId;
                roleEditText.setText(obj.roleName);
            }

        });
        builder.show();
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Cancel closes the form without sending anything.
            case R.id.tv_cancel:// 关闭
                finish();
                break;
            case R.id.tv_ok://添加用户
                submitApp();
                break;
            case R.id.edt_pid:
                showRoleDialog();
                break;
            case R.id.edt_department_id:
                selectDepartmentItem();
                break;

            default:
                break;
        }
    }

    public void selectDepartmentItem() {
        // The picker's result comes back to onActivityResult under this request code.
        startActivityForResult(new Intent(this, PickUserGroupNoCheckboxActivity.class), REQUEST_CODE_SELECT_DEPARTMENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for the department request is handled; other results leave the form
        // unchanged.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_SELECT_DEPARTMENT) {
                // The picker returns only an id; the name shown comes from ChatSDK's department
                // map keyed by that id.
                departmentId = data.getStringExtra("departmentId");
                Map<String, Department> allDepartments = ChatSDK.Instance().getAllDepartments();
                Department department = allDepartments.get(departmentId);
                departmentEditText.setText(department.getDepartName());
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onPause() {
        super.onPause();


    }

    private void hideKeyboard() {
        // Skipped when the window's soft input state is already hidden, and needs a focused view
        // to supply the window token.
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void back(View view) {
        finish();
    }

    @Override
    public void onBackPressed() {
        // While isLoading is true the back key is ignored; otherwise normal back handling applies.
        if (isLoading) {
            return;
        }
        super.onBackPressed();
    }
}
