/*
 * Creates a group chat in two steps. save checks the typed name and opens a contact picker for a
 * result. onActivityResult then does the creation on a background thread. That thread rejects
 * emoji-like characters and derives the group id from the current user plus the pinyin of the
 * name. It stops if the SDK already holds that id, otherwise it registers the group on the server
 * and then in the SDK. Each of the five reported outcomes dismisses the shared progressDialog on
 * the UI thread; only success sets RESULT_OK and finishes.
 */
package com.cytenix.chatoa4government.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dramero.ChatSDK;
import com.dramero.Group;
import com.dramero.Hanzi2PinyinUtil;
import com.dramero.UpdateTime;
import com.dramero.User;
import com.dramero.db.UserDao;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.cytenix.chatoa4government.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 创建群组
 */
public class NewGroupActivity extends BaseActivity {
    private EditText groupNameEditText;
    /**
     * Created anew in each onActivityResult call and dismissed by whichever UI-thread callback the
     * worker posts.
     */
    private ProgressDialog progressDialog;
    private CheckBox memberCheckbox;
    private CheckBox checkBox;
    private LinearLayout openInviteContainer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_group);
        groupNameEditText = (EditText) findViewById(R.id.edit_group_name);
    }

    public void save(View v) {
        String name = groupNameEditText.getText().toString().trim();
        // The name is trimmed first, so leading and trailing spaces are dropped, but any inner
        // space rejects it. A rejected name opens the AlertDialog activity with a "msg" extra; a
        // valid one goes to the contact picker.
        if (TextUtils.isEmpty(name) || name.contains(" ")) {
            Intent intent = new Intent(this, AlertDialog.class);
            intent.putExtra("msg", "群名不能为空或者包含空格");
            startActivity(intent);
        } else {
            // 通过Intent传递群名称
            startActivityForResult(new Intent(this, GroupPickContactsActivity.class).putExtra("groupName", name), 0);
        }
    }

    /**
     * requestCode is not checked, so any RESULT_OK result starts creation. data is expected to
     * carry the "newmembers" string array.
     */
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both strings are read on the main thread before the worker starts. st7 is later prefixed
        // to an exception's message.
        final String st6 = getResources().getString(R.string.Is_to_create_a_group_chat);
        final String st7 = getResources().getString(R.string.Failed_to_create_groups);
        if (resultCode == RESULT_OK) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(st6);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            new Thread(new Runnable() {
                public void run() {
                    // 调用sdk创建群组方法
                    String groupName = groupNameEditText.getText().toString().trim();
                    // The name is read again from the field inside the worker, so the thread uses
                    // whatever the field holds when it runs.
                    int length = groupName.length();

                    // Scans UTF-16 chars one at a time. An emoji outside the Basic Multilingual
                    // Plane arrives as two surrogate halves, and isEmojiCharacter flags the first
                    // of them.
                    for (int i = 0; i < length; ++i) {
                        char item = groupName.charAt(i);
                        if (isEmojiCharacter(item)) {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    Toast.makeText(NewGroupActivity.this, "建群失败,群名不能包含表情", Toast.LENGTH_LONG).show();
                                }
                            });
                            return;
                        }

                    }
                    // Example: if getCurrentUser gives "u1" and doTran returns "Xiao Zu", the id
                    // becomes "u1xiaozu" after spaces are removed and letters lowercased.
                    String groupId = (ChatSDK.Instance().getCurrentUser() + Hanzi2PinyinUtil.doTran(groupName)).replace(" ", "").toLowerCase();
                    Group group = ChatSDK.Instance().getAllGroups().get(groupId);
                    // The same user with a name of the same pinyin yields the same id, so such a
                    // duplicate is turned away before any network call.
                    if (group != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                Toast.makeText(NewGroupActivity.this, "已经存在该群", Toast.LENGTH_LONG).show();
                            }
                        });
                        return;
                    }

                    final String[] newmembers = data.getStringArrayExtra("newmembers");
                    // Members are joined with commas: ["a","b","c"] becomes "a,b,c", and an empty
                    // array leaves "". A null array throws inside the try and is reported with
                    // st7.
                    String desc = "";
                    try {
                        for (int i = 0; i < newmembers.length; i++) {
                            if (i == 0) {
                                desc = newmembers[i];
                            } else {
                                desc += "," + newmembers[i];
                            }
                        }
                        List<NameValuePair> nv = new ArrayList<NameValuePair>();
                        nv.add(new BasicNameValuePair("invitedUserId", desc));
                        nv.add(new BasicNameValuePair("groupId", groupId));
                        nv.add(new BasicNameValuePair("groupName", groupName));
                        nv.add(new BasicNameValuePair("inviteUserId", ChatSDK.Instance().getCurrentUser()));
                        // The server is called first; the SDK's createGroup runs only after the
                        // server reports success.
                        HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper("app/addGroup.action", nv, false);
                        if (state.getState()) {
                            if (ChatSDK.Instance().createGroup(groupId, newmembers, "")) {
                                UpdateTime ut = ChatSDK.Instance().getUpdateTime();
                                // Refreshes groups since the stored last group time. When that
                                // returns false, a Group is built here and added to the SDK and
                                // the database instead.
                                if (!ChatSDK.Instance().groupList(ut.getGroupLastTime(), ChatSDK.Instance().isLogined())) {
                                    // 把群组和groupID信息存入数据库
                                    Group mGroup = new Group();
                                    mGroup.setGroupId(groupId);
                                    mGroup.setGroupName(groupName);
                                    mGroup.setIsOwner(true);
                                    for (int i = 0; i < newmembers.length; i++) {
                                        User user = ChatSDK.Instance().getUserByUserId(newmembers[i]);
                                        // Each member id is mapped to whatever User the SDK
                                        // returns for it.
                                        mGroup.getMembersMap().put(newmembers[i], user);
                                    }
                                    ChatSDK.Instance().putGroup(mGroup);
                                    UserDao dao = new UserDao(NewGroupActivity.this);
                                    // Writes the locally built group to the database through
                                    // UserDao.
                                    dao.updateGroup(mGroup);
                                }

                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        progressDialog.dismiss();
                                        // Tells the caller that the group was created.
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        progressDialog.dismiss();
                                        // Failure in the SDK step and failure on the server show
                                        // the same message.
                                        Toast.makeText(NewGroupActivity.this, "建群失败,请检查网络连接", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        } else {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    progressDialog.dismiss();
                                    Toast.makeText(NewGroupActivity.this, "建群失败,请检查网络连接", Toast.LENGTH_LONG).show();
                                }
                            });

                        }

                    } catch (final Throwable e) {
                        // Any Throwable thrown by the server call, the SDK calls or the member
                        // loop ends here, and its message is shown after st7.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                progressDialog.dismiss();
                                Toast.makeText(NewGroupActivity.this, st7 + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }).start();

        }
    }

    /**
     * 判断是否是表情（不属于普通字符范围的字符，如代理字符）
     *
     * @param codePoint char
     * @return boolean
     */
    private static boolean isEmojiCharacter(char codePoint) {
        // Returns true for any char outside the allowed ranges. For example, 0x41 'A' gives false;
        // 0x1 gives true because it is a control char other than tab, LF or CR; 0xD83D gives true
        // because it lies between 0xD7FF and 0xE000; 0xFFFE and 0xFFFF also give true.
        return !((codePoint == 0x0) || (codePoint == 0x9) || (codePoint == 0xA) || (codePoint == 0xD) || ((codePoint >= 0x20) && (codePoint <= 0xD7FF)) || ((codePoint >= 0xE000) && (codePoint <= 0xFFFD)) || ((codePoint >= 0x10000) && (codePoint <= 0x10FFFF)));

    }
}
