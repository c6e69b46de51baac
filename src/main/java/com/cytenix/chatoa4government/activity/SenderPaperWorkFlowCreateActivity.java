/*
 * Shows a form for starting an outgoing-document workflow and submits it to the OA server.
 * onCreate binds the views and grid adapters, then starts two background requests: one fetches the
 * approvers a user may pick and preselects the first, the other obtains a document id that both
 * the web office editor and the submit request use. The user fills in a number, title, security
 * and urgency labels, a remark, an approver, people to notify, and attachments picked through a
 * file selector and kept in paralmMap1. submitApp validates the form, uploads each attachment on a
 * worker thread, joins the results into comma-separated fields and posts them. The shared
 * progressShow flag, cleared on dialog cancel or in onDestroy, keeps late worker results away from
 * the UI.
 */
package com.cytenix.chatoa4government.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dramero.ChatSDK;
import com.dramero.User;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.dramero.util.PermissionTool;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.utils.DisplayUtil;
import com.cytenix.chatoa4government.utils.FileUploader;
import com.cytenix.chatoa4government.utils.StringUtils;
import com.cytenix.chatoa4government.utils.UploadState;
import com.cytenix.chatoa4government.utils.UserUtils;
import com.cytenix.webview.WebViewActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * 发文流程
 */
public class SenderPaperWorkFlowCreateActivity extends BaseActivity implements View.OnClickListener {

    private Calendar currentDate = Calendar.getInstance();
    private String title;
    private InputMethodManager inputMethodManager;
    private TextView titleTextView;
    private LinearLayout llAppCreateAttach1;
    private EditText filenoEditText;
    private EditText filetitleEditText;
    private EditText reasonEditText;
    private TextView secretTypeEditText;
    private TextView responseTypeEditText;
    /**
     * Read only by onBackPressed, where a true value swallows the back key.
     */
    private boolean isLoading = false;
    /**
     * Written by the getID worker thread, either with the server's generated id or with the
     * current time in milliseconds; it stays empty until that thread finishes, and goEditOffice
     * and submitApp read whatever it holds when they run.
     */
    private String fileId = "";
    private ImageView fileImageView;

    /**
     * Maps the label shown in secretTypeEditText to the code posted as security; the keys are
     * exactly the choices offered by selectSecretType, so a label picked there always has a code.
     */
    private Map<String, String> secretTypeMap = new HashMap<String, String>() {
        {
            put("一般", "0");
            put("内部", "1");
        }
    };

    /**
     * Same mapping for urgency, e.g. the middle choice of selectResponseType maps to "1"; the keys
     * match the labels that dialog offers.
     */
    private Map<String, String> responseTypeMap = new HashMap<String, String>() {
        {

            put("一般", "0");
            put("较急", "1");
            put("特急", "2");
        }
    };

    /**
     * Each GridAdapter reads its list straight from approvals or notifies, so every change to one
     * of those lists must be followed by notifyDataSetChanged on the matching adapter for the grid
     * to show it.
     */
    GridView gvApproval;
    GridView gvRelate;
    GridAdapter approvalAdapter;
    GridAdapter relateAdapter;
    /**
     * Usernames chosen as approvers; submitApp refuses to send while this list is empty.
     */
    private List<String> approvals = new ArrayList<String>();
    /**
     * Usernames to copy; showApprovalDialog keeps entries unique but sets no limit, and submitApp
     * joins them into copyto.
     */
    private List<String> notifies = new ArrayList<String>();

    /**
     * Replaced as a whole by getApproverList's worker rather than filled in place;
     * showApprovalDialog copies it when offering approvers, so before that request ends the
     * approver dialog lists nobody.
     */
    private List<User> mApproverList = new ArrayList<User>();//可选审批人列表

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workflow_sendpaper_create);
        title = this.getIntent().getStringExtra("title");
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // initViews must run before getApproverList, because the approver worker posts a UI update
        // that adds to approvals and notifies approvalAdapter, which initViews creates.
        initViews();
        initListener();
        getApproverList();
        // Runs at the same time as the approver request; neither waits for the other.
        getID();
    }

    //获取审批人列表
    private void getApproverList() {
        //显示进度条
        progressShow = true;
        // The dialog cannot be cancelled, so the screen stays blocked while the list loads; each
        // of the three outcomes below, success, parse exception and request failure, dismisses it
        // on the UI thread.
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setCancelable(false);
        pd.setMessage("正在加载中...");
        pd.show();

        new Thread(new Runnable() {
            public void run() {
                List<BasicNameValuePair> parambList = new ArrayList<BasicNameValuePair>();
                HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/approverList", parambList, false);
                if (state.getState()) {
                    try {
                        // Expects obj to be an array of objects each carrying an id; ids the chat
                        // SDK cannot resolve to a User are skipped, so three ids with one unknown
                        // yield two approvers.
                        JSONArray jsonArray = state.jsonObject.getJSONArray("obj");
                        List<User> mUsers = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            String approverId = ((JSONObject) jsonArray.get(i)).getString("id");
                            User approver = ChatSDK.Instance().getUserByUserId(approverId);
                            if (approver != null) {//添加到审批人列表
                                mUsers.add(approver);
                            }
                        }
                        // The list is built locally and swapped in by a single assignment, so the
                        // field never holds a half-filled list.
                        mApproverList = mUsers;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // Preselects the first resolved approver's username; with an empty
                                // result nothing is added and the user must pick an approver by
                                // hand.
                                User user = mApproverList.isEmpty() ? null : mApproverList.get(0);
                                if (user != null) {
                                    approvals.add(user.getUsername());
                                    approvalAdapter.notifyDataSetChanged();
                                }

                                // progressShow is also the flag submitApp clears on cancel. Here
                                // the dialog is not cancelable, so the check only matters once a
                                // submit dialog has been shown and cancelled, or after onDestroy.
                                if (!progressShow) {
                                    return;
                                }

                                pd.dismiss();
                            }
                        });
                    } catch (Exception e) {
                        // A malformed response still has to close the non-cancelable dialog,
                        // otherwise the screen would stay blocked.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!progressShow) {
                                    return;
                                }
                                pd.dismiss();
                            }
                        });
                    }
                } else {
                    // Request failure closes the dialog the same way and shows no message.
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
     * Asks the server for an id for the new document in the background. Any failure, whether the
     * request reports an error or reading obj throws, falls back to the decimal string of the
     * current time in milliseconds, so fileId always ends up non-empty.
     */
    private void getID() {
        new Thread(new Runnable() {
            public void run() {
                List<BasicNameValuePair> paramList = new ArrayList<BasicNameValuePair>();
                HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/GenID/genID", paramList, false);
                if (state.getState()) {
                    try {
                        // obj is converted with toString, so a numeric id arrives as its decimal
                        // text.
                        fileId = state.jsonObject.get("obj").toString();
                    } catch (Exception e) {
                        String time = String.valueOf(new Date().getTime());
                        fileId = time;
                    }
                } else {
                    String time = String.valueOf(new Date().getTime());
                    fileId = time;
                }
            }
        }).start();
    }

    /**
     * Looks up the form views and wires both grids; it must run before initListener, which
     * attaches listeners to views found here.
     */
    private void initViews() {
        titleTextView = (TextView) findViewById(R.id.tv_title);
        filenoEditText = (EditText) findViewById(R.id.edt_file_no);
        filetitleEditText = (EditText) findViewById(R.id.edt_file_title);
        reasonEditText = (EditText) findViewById(R.id.edt_reason);
        secretTypeEditText = (TextView) findViewById(R.id.tv_secret_level);
        responseTypeEditText = (TextView) findViewById(R.id.tv_response);
        fileImageView = (ImageView) findViewById(R.id.file_office);
        gvApproval = (GridView) findViewById(R.id.gv_approval);
        gvApproval.setSelector(new ColorDrawable(Color.TRANSPARENT));// 去点击效果
        gvRelate = (GridView) findViewById(R.id.gv_relate);
        gvRelate.setSelector(new ColorDrawable(Color.TRANSPARENT));// 去点击效果
        approvalAdapter = new GridAdapter(this, true);
        gvApproval.setAdapter(approvalAdapter);
        // Tapping an approver asks for confirmation, then removes the entry at the tapped position
        // from approvals and refreshes the grid; Cancel or an outside touch leaves it in place.
        gvApproval.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                new AlertDialog.Builder(SenderPaperWorkFlowCreateActivity.this)
                        .setTitle("确认删除吗？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                approvals.remove(position);
                                approvalAdapter.notifyDataSetChanged();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show()
                        .setCanceledOnTouchOutside(true);
            }
        });

        // Same delete-on-confirm behaviour for the notify grid, working on notifies.
        relateAdapter = new GridAdapter(this, false);
        gvRelate.setAdapter(relateAdapter);
        gvRelate.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                new AlertDialog.Builder(SenderPaperWorkFlowCreateActivity.this)
                        .setTitle("确认删除吗？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                notifies.remove(position);
                                relateAdapter.notifyDataSetChanged();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show()
                        .setCanceledOnTouchOutside(true);
            }
        });

        titleTextView.setText(title);
        // Container for the attachment icons that getAttachView adds and removes.
        llAppCreateAttach1 = (LinearLayout) findViewById(R.id.ll_attach1);
    }

    /**
     * Every clickable view routes to this activity's onClick, which dispatches on the view id.
     */
    private void initListener() {
        secretTypeEditText.setOnClickListener(this);
        responseTypeEditText.setOnClickListener(this);
        fileImageView.setOnClickListener(this);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_ok).setOnClickListener(this);
        findViewById(R.id.img_cost_approval_add).setOnClickListener(this);
        findViewById(R.id.img_cost_relate_add).setOnClickListener(this);
        findViewById(R.id.img_add_attach1).setOnClickListener(this);
    }

    /**
     * Opens a single-choice list whose labels are the keys of secretTypeMap; picking one writes it
     * into secretTypeEditText and closes the dialog. Index 0 is only highlighted at first: nothing
     * is written unless an item is tapped, and Cancel keeps the current text.
     */
    public void selectSecretType(int id) {
        final String[] type = {"一般", "内部"};
        new AlertDialog.Builder(SenderPaperWorkFlowCreateActivity.this)
                .setTitle("请选择密级类型")
                .setSingleChoiceItems(type, 0, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        secretTypeEditText.setText(type[which]);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("取消", null)
                .show()
                .setCanceledOnTouchOutside(true);

    }

    /**
     * Opens the server-side office editor in WebViewActivity for the current fileId, passed as a
     * params map extra. The current milliseconds are appended as the query string, so every call
     * builds a different URL.
     */
    public void goEditOffice() {
        java.util.Date date = new java.util.Date();
        Intent intent = new Intent(SenderPaperWorkFlowCreateActivity.this, WebViewActivity.class);
        intent.putExtra("title", "编辑发文");
        intent.putExtra("url", ChatSDK.getHttpOABaseUrl() + "restapi/weboffice/weboffice?" + date.getTime());
        Map<String, String> params = new HashMap<String, String>();
        params.put("fileId", fileId);
        // The cast selects the Serializable overload of putExtra, since params is declared as a
        // plain Map.
        intent.putExtra("params", (HashMap) params);
        startActivity(intent);
    }

    /**
     * Works like selectSecretType for urgency; the three labels are the keys of responseTypeMap.
     */
    public void selectResponseType(int id) {
        final String[] type = {"一般", "较急", "特急"};
        new AlertDialog.Builder(SenderPaperWorkFlowCreateActivity.this)
                .setTitle("请选择缓急类型")
                .setSingleChoiceItems(type, 0, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        responseTypeEditText.setText(type[which]);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("取消", null)
                .show()
                .setCanceledOnTouchOutside(true);
    }

    /**
     * Shared by the UI and worker threads: set true when a loading or submit dialog is shown,
     * cleared by the submit dialog's cancel listener and by onDestroy. Workers read it before
     * touching their dialog, and the upload loop reads it to stop early.
     */
    private boolean progressShow;

    /**
     * Validates on the UI thread, showing a toast for the first failing rule and returning, in
     * this order: file number, title, security label, urgency label, remark, at least one
     * approver. Only after all pass does it show the progress dialog and move uploads and the
     * request to a new thread.
     */
    private void submitApp() {

        if (StringUtils.isEmpty(filenoEditText.getText().toString())) {
            Toast.makeText(this, "请输入文件标号", Toast.LENGTH_SHORT).show();
            return;
        }

        if (StringUtils.isEmpty(filetitleEditText.getText().toString())) {
            Toast.makeText(this, "请输入文件标题", Toast.LENGTH_SHORT).show();
            return;
        }

        // The check runs on the mapped code rather than on the label, so only text that is one of
        // the map's keys can pass, which means a level must have been chosen.
        if (StringUtils.isEmpty(secretTypeMap.get(secretTypeEditText.getText().toString()))) {
            Toast.makeText(this, "请选择密级类型", Toast.LENGTH_SHORT).show();
            return;
        }

        if (StringUtils.isEmpty(responseTypeMap.get(responseTypeEditText.getText().toString()))) {
            Toast.makeText(this, "请选择缓急类型", Toast.LENGTH_SHORT).show();
            return;
        }
        if (StringUtils.isEmpty(reasonEditText.getText().toString())) {
            Toast.makeText(this, "请填写发文备注", Toast.LENGTH_SHORT).show();
            return;
        }

        if (approvals.size() == 0) {
            Toast.makeText(this, "请选择办理人", Toast.LENGTH_SHORT).show();
            return;
        }

        //显示进度条
        progressShow = true;
        // Per-submit flag, unlike the shared progressShow: a later submit setting progressShow
        // back to true cannot revive this cancelled submit.
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        final ProgressDialog pd = new ProgressDialog(this);
        // Outside touches do not close the dialog, but the back key cancels it, which runs the
        // listener below.
        pd.setCanceledOnTouchOutside(false);
        // Cancelling clears progressShow and marks this submit cancelled. The worker thread checks
        // progressShow between upload attempts and before touching the UI, and this submit's own
        // flag before it sends the workflow, so a cancelled submit sends nothing.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelled.set(true);
                progressShow = false;
            }
        });
        pd.setMessage("正在发起发文流程...");
        pd.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                String attach1 = "";

                // Copies the attachment paths from paralmMap1 at start; HashMap keeps no order, so
                // the attachments may be sent in an order other than the one in which they were
                // picked.
                List<String> attach1List = new ArrayList<String>(SenderPaperWorkFlowCreateActivity.this.paralmMap1.values());

                for (int i = 0; i < attach1List.size(); i++) {

                    String fileSavePath2 = attach1List.get(i);
                    String name;
                    String size;

                    String ret = "";

                    // Each pass uploads the file once. A failed upload ends the whole submit;
                    // otherwise ret gets two separators and is non-empty, so the loop ends after
                    // one successful pass.
                    while (StringUtils.isEmpty(ret)) {
                        if (!progressShow) {
                            return;
                        }

                        //上传文件
                        UploadState tempUploadState = FileUploader.uploadFile(fileSavePath2);

                        // retCode -1 marks an upload failure; any other code is taken as success,
                        // with retInfo used as the server's reference to the file.
                        if (tempUploadState.retCode == -1) {
                            //上传错误,网络错误等
                            if (!progressShow) {
                                return;
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Skips dismissing when the activity is finishing; the
                                        // surrounding try discards anything thrown while
                                        // dismissing or showing the toast.
                                        if (!isFinishing()) {
                                            pd.dismiss();
                                        }
                                        Toast.makeText(getApplicationContext(), "网络错误,请检查网络连接", Toast.LENGTH_SHORT).show();
                                    } catch (Throwable e) {
                                    }
                                }
                            });
                            return;
                        }
                        // Name and byte length are read from the local file after the upload
                        // succeeds.
                        File source = new File(fileSavePath2);
                        name = source.getName();
                        size = String.valueOf(source.length());
                        // Entry format is retInfo|name|size, e.g. a retInfo of R for report.pdf of
                        // 2048 bytes gives R|report.pdf|2048.
                        ret = tempUploadState.retInfo + "|" + name + "|" + size;
                    }
                    // Entries are joined with commas, so two files give R1|a.pdf|10,R2|b.doc|20;
                    // with no attachments attach1 stays empty.
                    if (i == 0) {
                        attach1 = ret;

                    } else {
                        attach1 += "," + ret;
                    }
                }

                List<BasicNameValuePair> parambList = new ArrayList<BasicNameValuePair>();
                // Field values are read from the views at send time, after all uploads, so they
                // reflect the form as it is then.
                parambList.add(new BasicNameValuePair("security", secretTypeMap.get(secretTypeEditText.getText().toString())));
                parambList.add(new BasicNameValuePair("urgency", responseTypeMap.get(responseTypeEditText.getText().toString())));
                parambList.add(new BasicNameValuePair("remark", reasonEditText.getText().toString()));
                parambList.add(new BasicNameValuePair("fileNumber", filenoEditText.getText().toString()));
                parambList.add(new BasicNameValuePair("title", filetitleEditText.getText().toString()));
                // fileId ties this workflow to the document edited through goEditOffice.
                parambList.add(new BasicNameValuePair("id", fileId));
                parambList.add(new BasicNameValuePair("attach1", attach1));

                // Usernames are joined with commas, e.g. approvals holding a and b gives a,b.
                String approver = "";
                for (int i = 0; i < approvals.size(); i++) {
                    if (i == 0) {
                        approver = approvals.get(i);
                    } else {
                        approver = approver + "," + approvals.get(i);
                    }
                }
                parambList.add(new BasicNameValuePair("approver", approver));

                // Same join for notifies; an empty list sends an empty copyto.
                String copyto = "";
                for (int i = 0; i < notifies.size(); i++) {
                    if (i == 0) {
                        copyto = notifies.get(i);
                    } else {
                        copyto = copyto + "," + notifies.get(i);
                    }
                }
                parambList.add(new BasicNameValuePair("copyto", copyto));


                // A cancel that comes after this check no longer stops the request; it only makes
                // the result callbacks below return without touching the dialog.
                if (cancelled.get()) {
                    return;
                }
                HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/workflow/startSenderPaper", parambList, false);

                if (state.getState()) {

                    // On success the screen closes; on failure the server's error text is shown
                    // and the form stays open for another attempt.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (!progressShow) {
                                return;
                            }
                            pd.dismiss();
                            Toast.makeText(SenderPaperWorkFlowCreateActivity.this, "发起发文流程成功", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });

                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (!progressShow) {
                                return;
                            }
                            pd.dismiss();
                            Toast.makeText(SenderPaperWorkFlowCreateActivity.this, state.getErrInfo(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            }
        }).start();
    }

    /**
     * The title also selects the mode: exactly "审批人" restricts choices to mApproverList and adds
     * to approvals, any other title lists every user the chat SDK knows and adds to notifies. The
     * candidates are copied when the dialog opens, so later changes to the sources do not show in
     * it.
     */
    private void showApprovalDialog(final String title) {
        final List<User> contactList = new ArrayList<>();
        if (title.equals("审批人")) {//审批人仅显示可选审批人
            contactList.addAll(mApproverList);
        } else {
            contactList.addAll(ChatSDK.Instance().getAllUsers().values());
        }
        new AlertDialog.Builder(SenderPaperWorkFlowCreateActivity.this)
                .setTitle(title)
                .setAdapter(new BaseAdapter() {

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {

                        if (convertView == null) {
                            convertView = View.inflate(SenderPaperWorkFlowCreateActivity.this, R.layout.row_contact, null);
                        }

                        ImageView avatar = (ImageView) convertView.findViewById(R.id.avatar);
                        TextView unreadMsgView = (TextView) convertView.findViewById(R.id.unread_msg_number);
                        TextView nameTextview = (TextView) convertView.findViewById(R.id.name);
                        TextView textHeader = (TextView) convertView.findViewById(R.id.header);

                        User user = (User) getItem(position);
                        if (user == null) {
                            return convertView;
                        }
                        // 设置nick，nick为空时用username代替显示

                        String username = user.getNick();
                        if (TextUtils.isEmpty(username)) {
                            username = user.getUsername();
                        }
                        String header = user.getHeader();
                        // A section header is shown on the first row and wherever the header
                        // differs from the previous row's, so consecutive rows with equal headers
                        // show it once; an empty header hides the view.
                        if (position == 0 || header != null && !header.equals(((User) getItem(position - 1)).getHeader())) {
                            if ("".equals(header)) {
                                textHeader.setVisibility(View.GONE);
                            } else {
                                textHeader.setVisibility(View.VISIBLE);
                                textHeader.setText(header);
                            }
                        } else {
                            textHeader.setVisibility(View.GONE);
                        }
                        nameTextview.setText(username);

                        // 隐藏未读数
                        if (unreadMsgView != null) {
                            unreadMsgView.setVisibility(View.INVISIBLE);
                        }

                        // Avatar URLs get the x200.jpg suffix appended; users without one get an
                        // avatar from UserUtils keyed by username.
                        if (!TextUtils.isEmpty(user.getAvatar())) {
                            ImageLoader.getInstance().displayImage(user.getAvatar() + "x200.jpg", avatar);
                        } else {
                            UserUtils.setUserAvatar(SenderPaperWorkFlowCreateActivity.this, user.getUsername(), avatar);
                        }
                        return convertView;
                    }

                    @Override
                    public long getItemId(int position) {
                        return position;
                    }

                    @Override
                    public Object getItem(int position) {
                        return contactList.get(position);
                    }

                    @Override
                    public int getCount() {
                        return contactList.size();
                    }
                }, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The username, not the nickname, is stored, and the grids later look
                        // users up by that string.
                        User user = contactList.get(which);
                        user.getNick();
                        String name = user.getUsername();
                        if ("审批人".equals(title)) {
                            // Duplicates are refused in both modes; in approver mode a second
                            // entry is also refused once one is present.
                            if (approvals.contains(name)) {
                                Toast.makeText(getApplicationContext(), "已添加过该人", Toast.LENGTH_SHORT).show();
                            } else {
                                if (approvals.size() == 1) {
                                    Toast.makeText(getApplicationContext(), "只能选择一个审批人", Toast.LENGTH_SHORT).show();
                                } else {
                                    approvals.add(name);
                                    approvalAdapter.notifyDataSetChanged();
                                }
                            }
                        } else {
                            if (notifies.contains(name)) {
                                Toast.makeText(getApplicationContext(), "已添加过该人", Toast.LENGTH_SHORT).show();
                            } else {
                                notifies.add(name);
                                relateAdapter.notifyDataSetChanged();
                            }

                        }
                    }
                })
                .show();
    }

    /**
     * Single dispatcher for the listeners registered in initListener; ids not listed fall to
     * default and do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                finish();
                break;

            case R.id.tv_ok:
                submitApp();
                break;

            case R.id.tv_secret_level:
                selectSecretType(v.getId());
                break;

            case R.id.tv_response:
                selectResponseType(v.getId());
                break;

            case R.id.file_office:
                goEditOffice();
                break;

            case R.id.img_cost_approval_add:
                showApprovalDialog("审批人");
                break;

            case R.id.img_cost_relate_add:
                showApprovalDialog("知会相关人");
                break;

            case R.id.img_add_attach1:
                showFileSelect();
                break;

            default:
                break;

        }
    }

    /**
     * Request code shared by showFileSelect and onActivityResult so the file picker's result is
     * recognised.
     */
    public static final int REQUEST_CODE_SELECT_FILE1 = 101;

    /**
     * Needs READ_EXTERNAL_STORAGE under request code 1001; when PermissionTool reports it missing,
     * the picker does not open and the user has to tap again. Otherwise FileSelectorActivity opens
     * at the external storage directory with / as its root.
     */
    void showFileSelect() {
        if (!PermissionTool.checkPermissionX(this, 1001, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return;
        }
        Intent intent = new Intent(getApplicationContext(), FileSelectorActivity.class);

        FileConfig fileConfig = new FileConfig();

        fileConfig.theme = 3;
        fileConfig.startPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        fileConfig.rootPath = "/";
        intent.putExtra("fileConfig", fileConfig);
        startActivityForResult(intent, REQUEST_CODE_SELECT_FILE1);
    }

    /**
     * Attachments to upload: the key is the selection time in milliseconds as a string, the value
     * is the file path. The key is also the tag of the attachment icon, which is how a tap on the
     * icon finds its entry.
     */
    private Map<String, String> paralmMap1 = new HashMap<>();

    /**
     * onActivityResult passes the map key here, not the file path. The icon is tagged with that
     * key, and tapping it removes both the map entry and the icon at once, with no confirmation.
     */
    private void getAttachView(String path) {
        final ImageView m = new ImageView(this);
        m.setPadding(5, 0, 5, 0);
        m.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        m.setImageResource(R.drawable.chat_item_file);
        m.setTag(path);
        llAppCreateAttach1.addView(m);
        m.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SenderPaperWorkFlowCreateActivity.this.paralmMap1.remove(v.getTag());
                llAppCreateAttach1.removeView(v);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_SELECT_FILE1) {
                // Only the first path in the picker's result is used.
                List<String> list = data.getStringArrayListExtra("result");
                String path = list.get(0);
                String instr = String.valueOf(new Date().getTime());
                this.paralmMap1.put(instr, path);
                getAttachView(instr);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the flag makes pending worker callbacks skip dismissal and stops the upload
        // loop at its next check.
        progressShow = false;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void back(View view) {
        finish();
    }

    @Override
    public void onBackPressed() {
        // While isLoading is true, the back key does nothing.
        if (isLoading) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * 适配器
     */
    public class GridAdapter extends BaseAdapter {
        /**
         * Chooses which activity list this adapter reads: true for approvals, false for notifies.
         * The adapter keeps no copy, so its count always follows the live list.
         */
        private boolean isApproval; //true审批人 false相关人
        private int selectedPosition = -1;
        private boolean shape;
        private LayoutInflater inflater;

        public GridAdapter(Context context, boolean isApproval) {

            inflater = LayoutInflater.from(context);
            this.isApproval = isApproval;
        }

        public boolean isShape() {
            return shape;
        }

        public void setShape(boolean shape) {
            this.shape = shape;
        }

        @Override
        public int getCount() {
            if (isApproval) {
                return approvals.size();
            } else {
                return notifies.size();
            }
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        /**
         * GridView Item设置
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New rows are inflated once and their image and text views cached in the tag;
            // recycled rows reuse them.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(SenderPaperWorkFlowCreateActivity.this).inflate(
                        R.layout.selectitem, null);

                // Each cell is fixed at 30 by 48 dp, converted to pixels for the device density.
                convertView.setLayoutParams(new AbsListView.LayoutParams(DisplayUtil.dip2px(SenderPaperWorkFlowCreateActivity.this, 30), DisplayUtil.dip2px(
                        SenderPaperWorkFlowCreateActivity.this, 48)));

                holder.image = (ImageView) convertView.findViewById(R.id.img_app_item);
                holder.name = (TextView) convertView.findViewById(R.id.txt_app_item);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            //显示图片
            try {
                String approver = "";
                if (isApproval) {
                    approver = approvals.get(position);
                } else {
                    approver = notifies.get(position);
                }
                // The stored string is looked up as a user id; when it resolves to no User, the
                // cell is returned without an avatar or nickname being set.
                User user = ChatSDK.Instance().getUserByUserId(approver);

                if (user != null) {
                    //设置头像
                    if (!TextUtils.isEmpty(user.getAvatar())) {
                        ImageLoader.getInstance().displayImage(user.getAvatar() + "x200.jpg", holder.image);
                    }

                    //设置昵称
                    if (!TextUtils.isEmpty(user.getNick())) {
                        holder.name.setText(user.getNick());
                    }
                }

            } catch (Throwable e) {
                // Any Throwable while binding a cell shows this toast and closes the whole screen,
                // not just the cell.
                Toast.makeText(getApplicationContext(), "内存空间不足,请稍后再试", Toast.LENGTH_SHORT).show();
                finish();
            }
            return convertView;
        }

        /**
         * Cached views of one grid cell, stored as that cell's tag.
         */
        public class ViewHolder {
            ImageView image;
            TextView name;
        }
    }

}
