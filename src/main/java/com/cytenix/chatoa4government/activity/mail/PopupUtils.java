/*
 * Builds and shows the popup windows of the mail screens: the add menu and inbox filter on the
 * mail list, the server-type picker, the attachment and inline-image pickers, the per-mail action
 * menu, the quick reply panel and the sender details panel. Most popups are created through
 * getAndSetPopWindow, which dims the host window to half opacity and restores it when the popup is
 * dismissed. Each click listener does its work first and then dismisses the popup, so the dismiss
 * listener runs last. The popups read and write shared state on other classes: the static inbox
 * list and addresser account on DrameRoApplication, MailActivity.inboxType, and public fields of
 * the calling activities. They hand results back through startActivityForResult request codes or a
 * Handler message.
 */
package com.cytenix.chatoa4government.activity.mail;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wr.ui.AlbumActivity;
import com.dramero.util.PermissionTool;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.DrameRoApplication;
import com.cytenix.chatoa4government.activity.BaseActivity;
import com.cytenix.chatoa4government.activity.FileConfig;
import com.cytenix.chatoa4government.activity.FileSelectorActivity;
import com.cytenix.chatoa4government.adapter.mail.MailAdapter;
import com.cytenix.chatoa4government.adapter.mail.TextCircleView;
import com.cytenix.chatoa4government.adapter.mail.TosAdapter;
import com.cytenix.chatoa4government.db.DBMail;
import com.cytenix.chatoa4government.domain.mail.Mail;
import com.cytenix.chatoa4government.utils.ScreenUtils;
import com.cytenix.chatoa4government.utils.StringManager;
import com.cytenix.chatoa4government.utils.TimeManager;

import java.util.ArrayList;
import java.util.Date;

public class PopupUtils {
    public static ListView mWriteMailContactsHintListView;
    public static PopupWindow mPopupWindowContactsHint;
    /**
     * 展示加号弹窗
     */
    public static void showPopupWindowPlus(final MailActivity mainActivity, View rtvPlus) {
        // The layout is inflated with a null parent, so its root layout params are ignored and the
        // popup's size comes only from the width and height passed below.
        View contentView = View.inflate(mainActivity, R.layout.mail_popup_plus, null);
        final PopupWindow mPopWindow = getAndSetPopWindow(mainActivity, contentView, ScreenUtils.dip2px(mainActivity, 150), ViewGroup.LayoutParams.WRAP_CONTENT);
        // An x offset of minus the popup width plus half the anchor width puts the popup's right
        // edge under the anchor's horizontal center. For example, at density 2 the width is 300px;
        // with an 80px anchor the offset is -300 + 40 = -260, so the popup spans from anchor.left
        // - 260 to anchor.left + 40.
        mPopWindow.showAsDropDown(rtvPlus, -mPopWindow.getWidth() + rtvPlus.getWidth() / 2, 0);
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the write row is wired below, but the switch still ends by dismissing the
                // popup for any id.
                switch (v.getId()) {
                    case R.id.ll_popup_write:
                        Intent intent = new Intent(mainActivity, WriteMailActivity.class);
                        // The int extra type 1 marks a new mail, as opposed to the type 2 reply
                        // started from the details screen. The result returns to MailActivity
                        // under request code 2.
                        intent.putExtra("type", 1);
                        mainActivity.startActivityForResult(intent,2);
                        break;
                    default:
                        break;
                }
                mPopWindow.dismiss();
            }
        };
        contentView.findViewById(R.id.ll_popup_write).setOnClickListener(listener);
    }

    /**
     * 展示title弹窗
     */
    public static void showPopupWindowTitle(final MailActivity mailActivity, final View llTitle, final TextView tvInboxCount, final TextView tvStatus) {
        View contentView = View.inflate(mailActivity, R.layout.mail_popup_title, null);
        // This popup is created directly rather than through getAndSetPopWindow, because it needs
        // its own dismiss listener that also turns the title arrow back. It therefore sets focus,
        // background and dimming itself.
        final PopupWindow mPopWindow = new PopupWindow(contentView, ScreenUtils.dip2px(mailActivity, 120), ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置透明度等不可缺一
        mPopWindow.setFocusable(true);
        // The ColorDrawable has zero alpha, so it is fully transparent. Together with setFocusable
        // it lets a touch outside the popup or the back key dismiss it.
        mPopWindow.setBackgroundDrawable(new ColorDrawable(0x00FF0000));
        WindowManager.LayoutParams params = mailActivity.getWindow().getAttributes();
        params.alpha = 0.5f;
        mailActivity.getWindow().setAttributes(params);

        ImageView imgAll = (ImageView) contentView.findViewById(R.id.img_popup_all);
        ImageView imgUnread = (ImageView) contentView.findViewById(R.id.img_popup_unread);
        ImageView imgAttch = (ImageView) contentView.findViewById(R.id.img_popup_attch);
        // Exactly one checkmark is shown, matching the current filter: 0 is all, 1 is unread and 2
        // is attachments. Any other value leaves all three at their layout defaults.
        if (MailActivity.inboxType == 0) {
            imgAll.setVisibility(View.VISIBLE);
            imgUnread.setVisibility(View.INVISIBLE);
            imgAttch.setVisibility(View.INVISIBLE);
        } else if (MailActivity.inboxType == 1) {
            imgAll.setVisibility(View.INVISIBLE);
            imgUnread.setVisibility(View.VISIBLE);
            imgAttch.setVisibility(View.INVISIBLE);
        } else if (MailActivity.inboxType == 2) {
            imgAll.setVisibility(View.INVISIBLE);
            imgUnread.setVisibility(View.INVISIBLE);
            imgAttch.setVisibility(View.VISIBLE);
        }
        // 设置显示在某控件的下方
        mPopWindow.showAsDropDown(llTitle, -mPopWindow.getWidth() / 2 + llTitle.getWidth() / 2, 0);

        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.ll_popup_all:
                        // Selecting all turns the list's refresh and load-more flags back on,
                        // which the other two filters switch off. getInboxMail then refills the
                        // inbox from the server path.
                        mailActivity.lvMails.updataEnable = true;
                        mailActivity.lvMails.loadEnable = true;
                        tvStatus.setText(StringManager.getStringByTv(tvInboxCount));
                        MailActivity.inboxType = 0;
                        mailActivity.getInboxMail();
                        break;
                    case R.id.ll_popup_unread:
                        tvStatus.setText(mailActivity.getResources().getString(R.string.unread_dot));
                        MailActivity.inboxType = 1;
                        // The shared inbox list is cleared and refilled in place rather than
                        // replaced, because mailAdapter is bound to this same list object and
                        // notifyDataSetChanged only redraws that object.
                        DrameRoApplication.inbox.clear();

                        // The unread and attachment views are filtered local query results, so
                        // pull-to-refresh and load-more are disabled while they are shown.
                        mailActivity.lvMails.updataEnable = false;
                        mailActivity.lvMails.loadEnable = false;
                        DrameRoApplication.inbox.addAll(DBMail.getInstance().getUnread(DrameRoApplication.addresser.account));//未读
                        mailActivity.mailAdapter.notifyDataSetChanged();
                        break;
                    case R.id.ll_popup_attch:
                        tvStatus.setText(mailActivity.getResources().getString(R.string.attch_dot));
                        MailActivity.inboxType = 2;
                        DrameRoApplication.inbox.clear();

                        mailActivity.lvMails.updataEnable = false;
                        mailActivity.lvMails.loadEnable = false;
                        DrameRoApplication.inbox.addAll(DBMail.getInstance().selectAttach(DrameRoApplication.addresser.account));//附件
                        mailActivity.mailAdapter.notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
                mPopWindow.dismiss();
            }
        };
        contentView.findViewById(R.id.ll_popup_all).setOnClickListener(listener);
        contentView.findViewById(R.id.ll_popup_unread).setOnClickListener(listener);
        contentView.findViewById(R.id.ll_popup_attch).setOnClickListener(listener);
        // The arrow is set to its open state only after the popup is shown. The dismiss listener
        // below flips it back, so the two calls always come in pairs.
        setCenterTitleDownRotate(mailActivity, llTitle, false);
        mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setCenterTitleDownRotate(mailActivity, llTitle, true);
                // 恢复界面透明度
                WindowManager.LayoutParams params = mailActivity.getWindow().getAttributes();
                params.alpha = 1f;
                mailActivity.getWindow().setAttributes(params);

            }
        });
    }


    /**
     * Callers pass the title arrow as llTitle. It is cast to ImageView, so any other view type
     * throws ClassCastException.
     */
    public static void setCenterTitleDownRotate(Activity act, View llTitle, boolean isClosed) {
        ImageView imgCenterTitle = (ImageView) llTitle;
        //文件箭头的朝上或下
        Animation animation = AnimationUtils.loadAnimation(act, R.anim.mail_rotate_imgv_center_title_down);
        animation.setFillAfter(true);
        imgCenterTitle.startAnimation(animation);

        // isClosed true shows the up image, false shows the down image. showPopupWindowTitle
        // passes false when it opens the popup and true from its dismiss listener.
        if (isClosed) {
            imgCenterTitle.setImageResource(R.drawable.mail_title_bar_up);
        } else {
            imgCenterTitle.setImageResource(R.drawable.mail_title_bar_down);
        }
    }

    /**
     * 展示服务器类型弹窗
     */
    public static void showPopupWindowServerType(final Activity context,final  TextView view) {
        View contentView = View.inflate(context,R.layout.mail_popup_server_type, null);
        // The popup takes the anchor's own width, so the x offset -w/2 + w/2 below is 0 and the
        // popup lines up exactly under the anchor.
        final PopupWindow mPopWindow = getAndSetPopWindow(context, contentView, view.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopWindow.showAsDropDown(view, -mPopWindow.getWidth() / 2 + view.getWidth()/2, 0);
        OnClickListener listener =new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.pop3_server_type:
                        // The choice is written straight into the anchor TextView's text. The
                        // caller reads the server type back from that text, so the strings must
                        // match what it expects.
                        view.setText(context.getResources().getString(R.string.pop3_server));
                        break;
                    case R.id.imap_server_type:
                        view.setText(context.getResources().getString(R.string.imap_server));
                        break;
                    default:
                        break;
                }
                mPopWindow.dismiss();
            }
        };
        contentView.findViewById(R.id.pop3_server_type).setOnClickListener(listener);
        contentView.findViewById(R.id.imap_server_type).setOnClickListener(listener);
    }

    public static void showPopupWindowAddAttach(final WriteMailActivity activity) {
        // The soft keyboard is hidden first so it does not cover this popup, which is placed at
        // the bottom of the screen.
        InputUtills.hide(activity);
        View contentView = View.inflate(activity,R.layout.mail_popup_add_attach, null);
        ImageView ivChoosePhoto = (ImageView)contentView.findViewById(R.id.iv_choosephoto_addattach);
        ImageView ivTakePhoto = (ImageView)contentView.findViewById(R.id.iv_takephoto_addattach);
        ImageView ivChooseFile = (ImageView)contentView.findViewById(R.id.iv_choosefile_addattach);
        // The width is the screen width minus twice 10dp. For example, on a 1080px screen at
        // density 3 this is 1080 - 60 = 1020px, leaving a 30px margin on each side. The same 30px
        // is used as the gap above the bottom edge.
        final PopupWindow mPopWindow = getAndSetPopWindow(activity, contentView,ScreenUtils.getScreenWidth(activity)-ScreenUtils.dip2px(activity,10)*2, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopWindow.showAtLocation(
                View.inflate(activity, R.layout.activity_main, null), Gravity.BOTTOM, 0,
                ScreenUtils.dip2px(activity,10));
        OnClickListener listener =new OnClickListener(){
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.iv_choosephoto_addattach:
                        Intent intent = new Intent(activity, AlbumActivity.class);
                        // This type extra is the String "2", not an int, so the receiving activity
                        // must read it as a String. All three options return under request code 5,
                        // which WriteMailActivity handles as an attachment.
                        intent.putExtra("type", "2");
                        activity.startActivityForResult(intent, 5);
                        break;
                    case R.id.iv_takephoto_addattach:
                        // WriteMailUtils.photo receives the same request code 5, so a camera shot
                        // also arrives as an attachment.
                        WriteMailUtils.photo(activity, 5);
                        break;
                    case R.id.iv_choosefile_addattach:
                        // Without the permission it is asked for; the popup stays open and no
                        // selector starts.
                        if (!PermissionTool.checkPermissionX(activity, 1001, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                            return;
                        }
                        Intent intentFile = new Intent(activity, FileSelectorActivity.class);
                        FileConfig fileConfig = new FileConfig();
                        // The file selector opens at the external storage directory, but with
                        // rootPath "/" the user can navigate above it.
                        fileConfig.theme = 3;
                        fileConfig.startPath = Environment.getExternalStorageDirectory().getPath();
                        fileConfig.rootPath = "/";
                        intentFile.putExtra("fileConfig", fileConfig);
                        intentFile.putExtra("type", "2");
                        // Unlike the permission branch above, this path falls through to the
                        // dismiss below.
                        activity.startActivityForResult(intentFile, 5);
                        break;
                    default:
                        break;
                }
                mPopWindow.dismiss();
            }
        };
        ivChoosePhoto.setOnClickListener(listener);
        ivTakePhoto.setOnClickListener(listener);
        ivChooseFile.setOnClickListener(listener);
    }

    /**
     * Mirrors showPopupWindowAddAttach without the file option. It uses request code 6, so
     * WriteMailActivity can tell inline images apart from attachments under code 5.
     */
    public static void showPopupWindowInsertImg(final WriteMailActivity activity) {
        InputUtills.hide(activity);
        View contentView = View.inflate(activity,R.layout.mail_popup_insert_img, null);
        ImageView ivChoosePhoto = (ImageView)contentView.findViewById(R.id.iv_choosephoto_insertimg);
        ImageView ivTakePhoto = (ImageView)contentView.findViewById(R.id.iv_takephoto_insertimg);
        final PopupWindow mPopWindow = getAndSetPopWindow(activity, contentView,ScreenUtils.getScreenWidth(activity)-ScreenUtils.dip2px(activity,10)*2, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopWindow.showAtLocation(
                View.inflate(activity, R.layout.activity_main, null), Gravity.BOTTOM, 0,
                ScreenUtils.dip2px(activity,10));
        OnClickListener listener =new OnClickListener(){
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.iv_choosephoto_insertimg:
                        Intent intent = new Intent(activity, AlbumActivity.class);
                        intent.putExtra("type", "2");
                        activity.startActivityForResult(intent, 6);
                        break;
                    case R.id.iv_takephoto_insertimg:
                        WriteMailUtils.photo(activity, 6);
                        break;
                    default:
                        break;
                }
                mPopWindow.dismiss();
            }
        };
        ivChoosePhoto.setOnClickListener(listener);
        ivTakePhoto.setOnClickListener(listener);
    }

    /**
     * 邮件列表右下角的菜单
     */
    public static void showPopupWindowMailMore(final MailActivity mailFragment, final int position, final MailAdapter mailAdapter){
        // Position indexes DrameRoApplication.inbox directly, so it must be valid for the current
        // list; an out-of-range value throws before any view is built.
        final Mail mail =DrameRoApplication.inbox.get(position);
        View contentView = View.inflate(mailFragment,R.layout.mail_popup_mail_more, null);
        TextView tvMarkView =(TextView) contentView.findViewById(R.id.tv_mark_read);
        TextView tvMove =(TextView) contentView.findViewById(R.id.tv_move);
        ImageView ivMarkView =(ImageView) contentView.findViewById(R.id.iv_mark_read);
        ImageView ivMove =(ImageView) contentView.findViewById(R.id.iv_move);
        // The first label offers the opposite of the mail's current read state. For example, a
        // seen mail shows mark unread.
        if(mail.isSeen){
            tvMarkView.setText(StringManager.getString(R.string.mark_unread));
        }else{
            tvMarkView.setText(StringManager.getString(R.string.mark_read));
        }
        // A mail of type 0 offers moving to the deleted folder. Any other type offers moving back
        // to the inbox, which matches what moveMail is expected to receive.
        if(  mail.type==0){
            tvMove.setText(StringManager.getString(R.string.move_delete));
        }else{
            tvMove.setText(StringManager.getString(R.string.move_inbox));
        }
        final PopupWindow mPopWindow = getAndSetPopWindow(mailFragment, contentView,ScreenUtils.getScreenWidth(mailFragment)-ScreenUtils.dip2px(mailFragment,10)*2, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopWindow.showAtLocation(
                View.inflate(mailFragment, R.layout.activity_main, null), Gravity.BOTTOM, 0,
                ScreenUtils.dip2px(mailFragment,10));
        ivMarkView.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
               // The read flag is flipped in the shared Mail object, so the adapter sees the
               // change at once. It is then persisted under the current account, and the folder
               // counts are recalculated.
               mail.isSeen = !mail.isSeen;
               DBMail.getInstance().updateMailRead(DrameRoApplication.addresser,mail);
               mailAdapter.notifyDataSetChanged();
               mailFragment.setFolderMailCount();
               mPopWindow.dismiss();

            }
        });
        ivMove.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                // remove(position) both takes the mail out of the shared list and returns it to
                // moveMail. The adapter must be notified after the removal so the list does not
                // show a stale row.
                mailFragment.moveMail(DrameRoApplication.inbox.remove(position));
                mailAdapter.notifyDataSetChanged();
                mailFragment.setFolderMailCount();
                mPopWindow.dismiss();
            }
        });
    }

    /**
     * The popup returned here already dims the activity window to alpha 0.5. The dismiss listener
     * set here restores it to 1. A caller that sets its own dismiss listener replaces this one and
     * must restore the alpha itself, as showPopupForwardReply does.
     */
    public static PopupWindow getAndSetPopWindow(final Activity activity, View contentView, int width, int height) {
        // 一个自定义的布局，作为显示的内容
        final PopupWindow mPopWindow = new PopupWindow(contentView, width, height);
        // 设置透明度等不可缺一
        mPopWindow.setFocusable(true);
        mPopWindow.setBackgroundDrawable(new ColorDrawable(0x00FF0000));
        // The dimming is applied when the popup is built, before it is shown, so any caller that
        // builds a popup must also show and later dismiss it, or the window stays dimmed.
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = 0.5f;
        activity.getWindow().setAttributes(params);
        // 恢复界面
        mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams params = activity.getWindow().getAttributes();
                params.alpha = 1f;
                activity.getWindow().setAttributes(params);
            }
        });
        return mPopWindow;
    }


    /**
     * 邮件详情---回复或转发
     */
    public static void showPopupForwardReply(final MailDetailsActivity activity){
        View contentView = View.inflate(activity,R.layout.mail_popup_forward_reply,null);
        RelativeLayout rlBottom2 = (RelativeLayout) contentView.findViewById(R.id.rl_reply_bottom2);
        TextView toReplyDetails =(TextView) contentView.findViewById(R.id.reply_to_details);
        TextView ccReplyDetails =(TextView) contentView.findViewById(R.id.reply_cc_details);
        final EditText etReplyContent =(EditText) contentView.findViewById(R.id.et_reply_content);
        final TextView btnSititle=(TextView) contentView.findViewById(R.id.btn_send_details);
        // The popup is full screen width with no side margin, unlike the bottom popups above.
        final PopupWindow mPopWindow = getAndSetPopWindow(activity,contentView,ScreenUtils.getScreenWidth(activity), ViewGroup.LayoutParams.WRAP_CONTENT);

        // showOrHideInput toggles the soft keyboard so the user can type into the quick reply
        // field at once.
        InputUtills.showOrHideInput(activity);
        // Any draft left from an earlier opening is carried in tvReplyContent on the activity. The
        // cursor is then moved to its end.
        etReplyContent.setText(StringManager.getStringByTv(activity.tvReplyContent));
        etReplyContent.setSelection(StringManager.getStringByTv(etReplyContent).length());
        // Only the first reply recipient is shown, so replyTos must not be empty or get(0) throws.
        toReplyDetails.setText(StringManager.getString( R.string.to)+ activity.replyTos.get(0));
        if(activity.replyCcs.isEmpty()) {
            ccReplyDetails.setVisibility(View.GONE);
        }else{
            // Every cc address is followed by 、, so ["a","b"] gives the prefix plus "a、b、". The
            // text is then passed through StringManager.removeComma.
            StringBuffer stringBufferccs =new StringBuffer(StringManager.getString(R.string.copy_to2));
            for(int i=0;i<activity.replyCcs.size();i++){
                stringBufferccs.append(activity.replyCcs.get(i)+"、");
            }
            ccReplyDetails.setText(stringBufferccs.toString());
            StringManager.removeComma(ccReplyDetails);
        }

        // The send button's enabled state follows whether the field is empty, both here at opening
        // and in afterTextChanged on every edit.
        if(StringManager.isEmpty(etReplyContent)){
            btnSititle.setEnabled(false);
        }else{
            btnSititle.setEnabled(true);
            btnSititle.setClickable(true);
        }
        etReplyContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3) {
            }

            @Override
            public void beforeTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3) {
            }

            @Override
            public void afterTextChanged(Editable paramEditable) {
                if (TextUtils.isEmpty(paramEditable.toString())) {
                    btnSititle.setEnabled(false);
                }else{
                    btnSititle.setEnabled(true);
                    btnSititle.setClickable(true);
                }
            }

        });
        //跳转回复页
        rlBottom2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, WriteMailActivity.class);
                intent.putStringArrayListExtra("replyTos",activity.replyTos);
                intent.putStringArrayListExtra("replyCcs",activity.replyCcs);
                intent.putExtra("position",activity.position);
                intent.putExtra("type",2);
                activity.startActivity(intent);
                mPopWindow.dismiss();
            }
        });
        //快捷回复
        btnSititle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // isSendding guards against a second quick reply while one is in flight. It is set
                // true below before the worker thread starts, and it is reset only through the
                // handler path.
                if(activity.isSendding){
                    Toast.makeText(activity,R.string.please_email_me_later,Toast.LENGTH_LONG).show();
                    return;
                }
                // The content is read before the field is cleared, because the worker thread only
                // sees this captured copy. The field is cleared before the popup is dismissed, so
                // the dismiss listener copies no sent reply back into tvReplyContent as a draft.
                final String replyContent =StringManager.getStringByTv(etReplyContent);
                etReplyContent.setText("");
                mPopWindow.dismiss();
                DialogManager.showProgressDialog(activity,StringManager.getString( R.string.please_email_me_later));
                activity.isSendding=true;
                // Sending runs on a new thread because SendUtils.send is called synchronously and
                // returns a result code. The outcome goes back to the UI thread as a Handler
                // message.
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        final Mail mail = new Mail();
                        // uid and sendDate are both set to the current time in milliseconds, so
                        // two replies in the same millisecond would share a uid.
                        mail.uid = Long.toString(new Date().getTime());
                        mail.fromContacts = DrameRoApplication.addresser.account;
                        mail.froms = mail.fromContacts + "<" + mail.fromContacts + ">";
                        mail.isSeen = true;
                        // Math.random() * 5 cast to int gives a colour index from 0 to 4.
                        mail.textColor = (int) (Math.random() * 5);
                        mail.sendDate = Long.toString(new Date().getTime());
                        mail.subject ="回复："+activity.mail.subject;

                        // The text preview is built as the reply, then a header with the original
                        // date and sender, then the original preview. Long.parseLong requires the
                        // original sendDate to be a decimal millisecond count, or this thread
                        // throws NumberFormatException.
                        mail.contentHint = replyContent+"在"+TimeManager.getMailTime(Long.parseLong(activity.mail.sendDate))+"，"+activity.mail.fromContacts+"写到:"+activity.mail.contentHint;

                        // The HTML body puts the quoted header in a grey block with the sender in
                        // blue, followed by the original HTML content with its images.
                        mail.contentWithImage =replyContent+"<div style = 'background-color:EEEEEE;padding-bottom:5px;padding-top:5px;margin-bottom:10px;margin-top:10px'>"
                                +"在"+TimeManager.getMailTime(Long.parseLong(activity.mail.sendDate))+"，"+"<font color='#0066FF'>"+activity.mail.fromContacts+"</font>"
                                +"写到:</div>"
                                +activity.mail.contentWithImage;
                        mail.imagesList = new ArrayList<>();
                        // withImage2NoImage derives the image-free body from the HTML and fills
                        // the new empty imagesList from the original mail's images. That filled
                        // list is also the one handed to SendUtils below.
                        mail.contentNoImage =StringManager.withImage2NoImage(mail.contentWithImage, activity.mail.imagesList, mail.imagesList);
                        mail.tosList =new ArrayList<>();
                        mail.tosList.addAll(activity.replyTos);
                        mail.ccsList =new ArrayList<>();
                        mail.ccsList.addAll(activity.replyCcs);
                        mail.bccsList =new ArrayList<>();

                        mail.tos = StringManager.conversionToContactsString(mail.tosList);
                        mail.ccs = StringManager.conversionToContactsString(mail.ccsList);
                        mail.ccs ="";
                        // Message what 3 carries the sent Mail in obj and the value returned by
                        // send in arg1, and is posted to the activity's handler for the UI-side
                        // update.
                        Message msg = Message.obtain();
                        msg.what = 3;
                        msg.obj = mail;
                        msg.arg1 =new SendUtils(DrameRoApplication.addresser, mail, mail.imagesList).send();
                        activity.handler.sendMessage(msg);
                    }
                }.start();
            }
        });
        // This listener replaces the one from getAndSetPopWindow, so it restores the window alpha
        // itself. It also saves the field's text back to tvReplyContent as a draft, which is empty
        // after a quick send.
        mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                activity.tvReplyContent.setText(StringManager.getStringByTv(etReplyContent));
                WindowManager.LayoutParams params = activity.getWindow().getAttributes();
                params.alpha = 1f;
                activity.getWindow().setAttributes(params);
                activity.setTitleBack();
            }
        });
        // The popup is shown only after all listeners are in place, and it sits flush with the
        // bottom edge with no offset.
        mPopWindow.showAtLocation(
                View.inflate(activity, R.layout.activity_main, null), Gravity.BOTTOM, 0, 0);
    }

    /**
     * 邮件详情---详情调转对话
     */
    public static void showPopupWindowDetails(final BaseActivity activity,final  Mail mail) {
        // The sender field fills the name view, the address view and the initials avatar alike.
        final String contactName= mail.fromContacts;
        View contentView = View.inflate(activity,R.layout.mail_popup_mail_details, null);
        TextCircleView ctvDetailsHeadpic =(TextCircleView) contentView.findViewById(R.id.ctv_popup_details);
        TextView  tvFrom =(TextView) contentView.findViewById(R.id.from_name_popup_details);
        TextView  tvFromMail =(TextView) contentView.findViewById(R.id.from_mail_popup_details);
        TextView  date =(TextView) contentView.findViewById(R.id.date_popup_details);
        TextView  tvSubject =(TextView) contentView.findViewById(R.id.tv_subject_popup_details);
        tvFrom.setText(contactName);
        tvFromMail.setText(contactName);
        ctvDetailsHeadpic.setText(StringManager.getCtv(contactName));
        // The mail's sendDate must be a decimal millisecond count for Long.parseLong.
        date.setText(TimeManager.getWeekTime(Long.parseLong(mail.sendDate)));
        tvSubject.setText(mail.subject);
        // Each recipient list is converted from its stored string and passed to setGridView. A
        // list that converts to empty leaves its section at its layout visibility.
        setGridView(activity,StringManager.conversionToContactses(mail.tos),contentView,R.id.ll_item_to);
        setGridView(activity,StringManager.conversionToContactses(mail.ccs),contentView,R.id.ll_item_cc);
        setGridView(activity,StringManager.conversionToContactses(mail.bccs),contentView,R.id.ll_item_bcc);

        final PopupWindow mPopWindow = getAndSetPopWindow(activity, contentView,ScreenUtils.getScreenWidth(activity)-ScreenUtils.dip2px(activity,10)*2, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The popup is shown with the same 10dp side and bottom margins as the other bottom
        // popups.
        mPopWindow.showAtLocation(
                View.inflate(activity, R.layout.mail_activity_mail_details, null), Gravity.BOTTOM, 0,
                ScreenUtils.dip2px(activity,10));

        contentView.findViewById(R.id.from_popup_details).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // The close control is the only one wired here to dismiss the popup. Outside touches and
        // the back key also dismiss it through the settings in getAndSetPopWindow.
        contentView.findViewById(R.id.close_mail_popup_details).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopWindow.dismiss();
            }
        });
    }
    /**
     * gridview
     */
    private static void setGridView(BaseActivity activity, ArrayList<String> contactsList,View contentView,int layoutId) {
       // Only a non-empty list makes its section visible. The section's layout must have the
       // MyGridView as its child at index 1, or the cast fails.
       if(contactsList.size()>0){
           LinearLayout linearLayout = (LinearLayout) contentView.findViewById(layoutId);
           linearLayout.setVisibility(View.VISIBLE);
           MyGridView gridView = (MyGridView) linearLayout.getChildAt(1);
           // The adapter is given the list directly, one cell per address, and the grid is bound
           // to it.
           TosAdapter tosAdapter = new TosAdapter(activity, contactsList);
           gridView.setAdapter(tosAdapter);
           gridView.setOnItemClickListener(new OnItemClickListener() {
               @Override
               public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
               }
           });
       }
    }
}
