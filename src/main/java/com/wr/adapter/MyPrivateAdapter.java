/*
 * Binds each post in a ListView row: avatar, name, foldable text, time, picture grid, praise names
 * and flattened comments, with copy, favorite, delete, praise and comment actions. getView reuses
 * rows through ViewHolder and writes the row position into the ids of the comment button, picture
 * grid and comment list, so showMore and the item listeners find the UserInfo again with
 * getItem(view.getId()). Each server action calls HTTPUtil.HTTPRequstionWrapper on a new thread,
 * updates local database wrappers and the shared mList or UserInfo, then posts refresh() and a
 * Toast through runOnUiThread.
 */
package com.wr.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.ClipboardManager;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.wr.ui.ImagePagerActivity;
import com.wr.ui.MPActivity;
import com.cytenix.chatoa4government.activity.MyListView;
import com.wr.widget.NoScrollGridView;
import com.dramero.COMMON_DATA;
import com.dramero.ChatSDK;
import com.dramero.User;
import com.dramero.bean.Msg;
import com.dramero.bean.MsgSet;
import com.dramero.bean.Praise;
import com.dramero.bean.UserImgs;
import com.dramero.bean.UserInfo;
import com.dramero.db.AreaInfoWapper;
import com.dramero.db.WorkRingCommentDBWapper;
import com.dramero.db.WorkRingNewStuationWapper;
import com.dramero.db.WorkRingPraiseDBWapper;
import com.dramero.db.WorkRingTalkDBWapper;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.FriendChatActivity;
import com.cytenix.chatoa4government.utils.DisplayUtil;
import com.cytenix.chatoa4government.utils.UserUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Holds state shared by all rows: the data list, one "more" popup with its cached size, and
 * currentUserId.
 */
public class MyPrivateAdapter extends BaseAdapter {

    /**
     * Cached child views of one inflated row plus per-row state; stored as the row's tag and kept
     * across recycling, so the state fields must be reset whenever the row is bound to another
     * position or item.
     */
    public class ViewHolder {
        ImageView headImg;  //头像
        TextView name;  //姓名
        TextView talk;   // 省略的文字说说
        TextView talk_all;   //全文的文字
        Button moreBtn;  //全文、收起按钮
        FrameLayout talkContain;  //全文、收起按钮的容器
        TextView time;  //说说时间

        NoScrollGridView gridView; //图片展示用

        ImageView btnComment;  // 更多
        MyListView comment_container;

        TextView delete;   // 删除

        //赞（名字列表）
        TextView goodListView;

        RelativeLayout goodRL;

        // 长按文字相关
        float lastX, lastY;
        /**
         * lastX, lastY and lastTime hold the ACTION_DOWN point and event time of the current touch
         * on talk; isLongPressed stays true from the moment the dialog opens until ACTION_UP, so
         * one press opens only one dialog.
         */
        long lastTime;
        boolean isLongPressed = false;

        /**
         * isInit records that the fold decision (short text plus 全文 button, or full text) has been
         * made for the bound item; isShowShortText tracks whether talk or talk_all is currently
         * shown by the button handler.
         */
        boolean isInit = false;
        boolean isShowShortText = true;

        // position
        int position = -1;
        /**
         * position and item identify what the row was last bound to; getView compares both to
         * detect a recycled row showing different data.
         */
        UserInfo item;
    }

    /**
     * Used for inflation, dialogs and toasts, and cast to MPActivity in getView and most handlers,
     * so an adapter built with any other Context throws ClassCastException as soon as a row is
     * bound.
     */
    private Context mContext;
    /**
     * Held by reference, not copied: deleting a post removes it from this same list, so the
     * caller's list changes too.
     */
    private List<UserInfo> mList;  //数据集
    /**
     * Created lazily on the first showMore call and reused for every row; its like and comment
     * listeners are rebound on each call.
     */
    private PopupWindow mMorePopupWindow;  //点击更多弹出PopupWindow
    /**
     * Measured size of the popup content, cached when the popup is created and used to place it
     * left of, and vertically centred on, the tapped button.
     */
    private int mShowMorePopupWindowWidth;
    private int mShowMorePopupWindowHeight;
    /**
     * Compared with ChatSDK's current user in getView to decide whether the delete view is
     * visible; set by the caller.
     */
    public String currentUserId = "";   //当前用户Id

    public MyPrivateAdapter(Context context) {
        mContext = context;
    }

    /**
     * Takes no copy and does not notify the list; call refresh() afterwards when the ListView
     * already shows data.
     */
    public void setData(List<UserInfo> li) {
        mList = li;
    }

    @Override
    public int getCount() {
        // Throws NullPointerException until setData has supplied a list.
        return mList.size();
    }

    @Override
    public UserInfo getItem(int position) {
        return mList.get(position);
    }

    /**
     * Every background action calls this from inside runOnUiThread after changing mList or a
     * UserInfo, because notifyDataSetChanged must run on the UI thread.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when a post is deleted.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        View v = null;
        // Without a convertView a row is inflated and its child views are looked up once into a
        // new holder kept as the row's tag.
        if (convertView == null) {
            holder = new ViewHolder();
            // attachToRoot is false because the ListView adds the row itself; passing parent still
            // gives the root proper layout params.
            v = LayoutInflater.from(mContext).inflate(R.layout.friends_circle_item, parent, false);

            holder.gridView = ((NoScrollGridView) v.findViewById(R.id.gridView));
            holder.headImg = (ImageView) v.findViewById(R.id.imgUrl);
            holder.name = (TextView) v.findViewById(R.id.name);

            holder.talkContain = (FrameLayout) v.findViewById(R.id.fl_content);
            holder.talk = (TextView) v.findViewById(com.dramero.R.id.content);
            holder.talk_all = (TextView) v.findViewById(R.id.content_all);
            holder.moreBtn = (Button) v.findViewById(R.id.bt_more);

            holder.time = (TextView) v.findViewById(com.dramero.R.id.time);
            holder.delete = (TextView) v.findViewById(R.id.delete);

            holder.btnComment = (ImageView) v.findViewById(R.id.comment_btn);

            holder.comment_container = (MyListView) v.findViewById(R.id.ll_comment);

            holder.goodListView = (TextView) v.findViewById(R.id.listgood);
            holder.goodRL = (RelativeLayout)v.findViewById(R.id.rl_good);

            // Tag and Position

            v.setTag(holder);
            // A fresh holder already has isInit false and isShowShortText true, so only the
            // position needs recording.
            holder.position = position;
        } else {
            holder = (ViewHolder) convertView.getTag();
            v = convertView;

            // get新的view的时候，原来的初始化信息丢失了

            if (position != holder.position) {
                holder.position = position;
                holder.isInit = false;
                holder.isShowShortText = true;
            }
        }

        final UserInfo mUserInfo = getItem(position);

        // Identity check catches what the position test misses: after a delete or a new setData
        // the same position can hold a different UserInfo, e.g. deleting item 2 moves the old item
        // 3 into position 2.
        if (holder.item != mUserInfo) {
            holder.item = mUserInfo;
            holder.isInit = false;
            holder.isShowShortText = true;
        }

        // Posts with an image URL load it through Universal Image Loader with "x200.jpg" appended
        // to the stored URL; otherwise UserUtils sets the avatar from the user id.
        if (!TextUtils.isEmpty(mUserInfo.getImgUrl())) {
            ImageLoader.getInstance().displayImage(mUserInfo.getImgUrl() + "x200.jpg", holder.headImg);
        } else {
            UserUtils.setUserAvatar(mContext, mUserInfo.getId(), holder.headImg);
        }

        holder.headImg.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String id;
                String userName;
                String headUrl;
                String sex;
                String area;
                String sign;
                // The current user is matched by username and read from COMMON_DATA.myUserInfo;
                // anyone else must be known to ChatSDK, and an unknown id makes the tap do
                // nothing.
                if (mUserInfo.getId().equals(COMMON_DATA.myUserInfo.getUsername())) {
                    id = COMMON_DATA.myUserInfo.getUsername();
                    userName = COMMON_DATA.myUserInfo.getNick();
                    headUrl = COMMON_DATA.myUserInfo.getAvatar();
                    sex = COMMON_DATA.myUserInfo.getSex();
                    sign = COMMON_DATA.myUserInfo.getSign();
                    area = AreaInfoWapper.getInstance().getAddress(
                            COMMON_DATA.myUserInfo.getCountryId(),
                            COMMON_DATA.myUserInfo.getProvinceId(),
                            COMMON_DATA.myUserInfo.getCityId());
                } else {
                    User user = ChatSDK.Instance().getUserByUserId(mUserInfo.getId());
                    if (user == null) {
                        return;
                    }

                    id = user.getUsername();
                    userName = user.getNick();
                    headUrl = user.getAvatar();
                    sex = user.sex;
                    sign = user.sign;
                    area = AreaInfoWapper.getInstance().getAddress(user.countryId, user.provinceId, user.cityId);
                }

                ((MPActivity) mContext).startActivity(new Intent(mContext,
                        FriendChatActivity.class)
                        .putExtra("userId", id)
                        .putExtra("userName", userName)
                        .putExtra("headUrl", headUrl)
                        .putExtra("sex", sex)
                        .putExtra("area", area)
                        .putExtra("signature", sign));

            }
        });

        // Forwards the touch to the list's gesture detector and returns false, so the view's own
        // click handling still runs; the same pattern repeats on name, talk_all, time, delete,
        // btnComment, gridView and comment_container.
        holder.headImg.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((MPActivity) mContext).mListView.mGestureDetector.onTouchEvent(event);
                return false;
            }
        });

        holder.name.setText(mUserInfo.getName());

        holder.name.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((MPActivity) mContext).mListView.mGestureDetector.onTouchEvent(event);
                return false;
            }
        });

        // StringUtils.isEmpty treats null and "" alike, and either hides the text, the button and
        // their container together.
        if (StringUtils.isEmpty(mUserInfo.getTalk())) {
            holder.talk.setVisibility(View.GONE);
            holder.talk_all.setVisibility(View.GONE);
            holder.moreBtn.setVisibility(View.GONE);
            holder.talkContain.setVisibility(View.GONE);
        } else {

            holder.talkContain.setVisibility(View.VISIBLE);
            // Both views get the same text: talk serves as the folded version and talk_all as the
            // full one, and visibility alone decides which the user sees.
            holder.talk.setText(mUserInfo.getTalk());
            holder.talk_all.setText(mUserInfo.getTalk());

            // Anonymous listeners need an effectively final reference; keeping the long-press
            // state on the holder ties it to the row rather than to one listener instance.
            final ViewHolder finalholder = holder;

            // Detects a long press by hand: ACTION_DOWN saves point and time, each ACTION_MOVE
            // asks isLongPressed with a 500 ms threshold, and the first positive result greys the
            // text and opens the copy/favorite dialog; ACTION_UP clears the flag. Returning true
            // consumes every event on talk.
            holder.talk.setOnTouchListener(new OnTouchListener() {

                @Override
                @SuppressWarnings("deprecation")
                public boolean onTouch(final View v, MotionEvent event) {
                    ((MPActivity) mContext).mListView.mGestureDetector.onTouchEvent(event);
                    ((MPActivity)mContext).hideKeyboard();
                /* 关闭评论*/
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        finalholder.lastX = event.getX();
                        finalholder.lastY = event.getY();
                        finalholder.lastTime = event.getEventTime();
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        float nowX = event.getX();
                        float nowY = event.getY();
                        long nowTime = event.getEventTime();

                        // Once the flag is set, later MOVE events of the same press skip the
                        // check, so no second dialog opens.
                        if (!finalholder.isLongPressed) {
                            // E.g. DOWN at (100, 50) with event time 1000 and MOVE at (100.5, 50)
                            // at 1600: offsets 0.5 and 0, interval 600 ≥ 500, so the dialog opens;
                            // a MOVE at (103, 50) fails because 3 > 1.
                            finalholder.isLongPressed = isLongPressed(finalholder.lastX, finalholder.lastY, nowX, nowY, finalholder.lastTime, nowTime, 500);
                            if (finalholder.isLongPressed) {
                                ((TextView) v).setBackgroundColor(Color.GRAY);
                                new AlertDialog.Builder(mContext).setItems(new String[]{"复制", "收藏"}, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ((TextView) v).setBackgroundColor(Color.WHITE);
                                        // Index 0 is 复制 (copy); the only other item is 收藏
                                        // (favorite).
                                        if (which == 0) {
                                            // Uses the deprecated android.text.ClipboardManager,
                                            // hence the @SuppressWarnings on onTouch; setText puts
                                            // the view's whole text on the clipboard.
                                            ClipboardManager clipboardManager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                            clipboardManager.setText(((TextView) v).getText());
                                        } else {
		/*收藏*/
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The favorite request sends the poster's id and the
                                                    // displayed text; it runs on a new thread and
                                                    // reports back through runOnUiThread, since a Toast
                                                    // must be shown from the UI thread.
                                                    List<BasicNameValuePair> valuePairs = new ArrayList<BasicNameValuePair>();
                                                    valuePairs.add(new BasicNameValuePair("collection.fromId", mUserInfo.getId()));
                                                    valuePairs.add(new BasicNameValuePair("collection.talk", ((TextView) v).getText().toString()));
                                                    final HttpRequestionState requestionState = HTTPUtil.HTTPRequstionWrapper("app/collectionTalk.action", valuePairs, false);
                                                    // getState() true means success; otherwise the
                                                    // wrapper's getErrInfo() text is shown unchanged.
                                                    if (requestionState.getState()) {
                                                        ((MPActivity) mContext).runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                Toast.makeText(mContext, "收藏成功", Toast.LENGTH_SHORT).show();
                                                            }
                                                        });
                                                        // Returning here keeps the error toast from being
                                                        // posted after a success.
                                                        return;
                                                    }
                                                    ((MPActivity) mContext).runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(mContext, requestionState.getErrInfo(), Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                }
                                            }).start();
                                        }
                                    }
                                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        ((TextView) v).setBackgroundColor(Color.WHITE);
                                    }
                                }).show().setCanceledOnTouchOutside(true);
                            }
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        finalholder.isLongPressed = false;
                    }

                    return true;
                }
            });

            holder.talk_all.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    ((MPActivity) mContext).mListView.mGestureDetector.onTouchEvent(event);
                    return false;
                }
            });

            // 允许长按选择文本
            holder.talk.setTextIsSelectable(true);
            holder.talk_all.setTextIsSelectable(true);

            // Long press on the full text opens the same copy/favorite dialog with the same
            // request as the hand-made detection on talk.
            holder.talk_all.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View v) {
                    ((TextView) v).setBackgroundColor(Color.GRAY);
                    new AlertDialog.Builder(mContext).setItems(new String[]{"复制", "收藏"}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((TextView) v).setBackgroundColor(Color.WHITE);
                            if (which == 0) {
                                ClipboardManager clipboardManager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboardManager.setText(((TextView) v).getText());
                            } else {
		/*收藏*/
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        List<BasicNameValuePair> valuePairs = new ArrayList<BasicNameValuePair>();
                                        valuePairs.add(new BasicNameValuePair("collection.fromId", mUserInfo.getId()));
                                        valuePairs.add(new BasicNameValuePair("collection.talk", ((TextView) v).getText().toString()));
                                        final HttpRequestionState requestionState = HTTPUtil.HTTPRequstionWrapper("app/collectionTalk.action", valuePairs, false);
                                        if (requestionState.getState()) {
                                            ((MPActivity) mContext).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(mContext, "收藏成功", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                            return;
                                        }
                                        ((MPActivity) mContext).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(mContext, requestionState.getErrInfo(), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }).start();
                            }
                        }
                    }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            ((TextView) v).setBackgroundColor(Color.WHITE);
                        }
                    }).show().setCanceledOnTouchOutside(true);
                    // 返回true，事件不再散发，即单击事件不再触发
                    return true;
                }
            });

            // The same dialog again for talk, registered through the standard long-click path.
            holder.talk.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View v) {
                    ((TextView) v).setBackgroundColor(Color.GRAY);
                    new AlertDialog.Builder(mContext).setItems(new String[]{"复制", "收藏"}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((TextView) v).setBackgroundColor(Color.WHITE);
                            if (which == 0) {
                                ClipboardManager clipboardManager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                clipboardManager.setText(((TextView) v).getText());
                            } else {
		/*收藏*/
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        List<BasicNameValuePair> valuePairs = new ArrayList<BasicNameValuePair>();
                                        valuePairs.add(new BasicNameValuePair("collection.fromId", mUserInfo.getId()));
                                        valuePairs.add(new BasicNameValuePair("collection.talk", ((TextView) v).getText().toString()));
                                        final HttpRequestionState requestionState = HTTPUtil.HTTPRequstionWrapper("app/collectionTalk.action", valuePairs, false);
                                        if (requestionState.getState()) {
                                            ((MPActivity) mContext).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(mContext, "收藏成功", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                            return;
                                        }
                                        ((MPActivity) mContext).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(mContext, requestionState.getErrInfo(), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }).start();
                            }
                        }
                    }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            ((TextView) v).setBackgroundColor(Color.WHITE);
                        }
                    }).show().setCanceledOnTouchOutside(true);

                    // 返回true，事件不再散发，即单击事件不再触发
                    return true;
                }
            });

            boolean notDeal = true;
            // Runs at most once per holder and item: isInit is set in the body, and it is reset
            // only when the row is rebound to a new position or item.
            for (int i = 0; notDeal && !holder.isInit; i++) {
                // Available width is the display width minus 82 dp converted to pixels, from
                // textViewMaxWidth.
                int textWidth = textViewMaxWidth();

                TextPaint paint = holder.talk_all.getPaint();
                // getDesiredWidth measures the whole text as one unwrapped line, which the test
                // compares with four times the available width; e.g. with 834 px available the
                // limit is 3336 px, so text measuring 4000 px is folded and text measuring 3000 px
                // is not.
                int measuredWidth = (int) Layout.getDesiredWidth(holder.talk_all.getText().toString(), 0, holder.talk_all.getText().length(), paint);

                // 文字超过四行宽度时显示省略文字和“全文”按钮
                if (measuredWidth > textWidth * 4) {
                    holder.talk.setVisibility(View.VISIBLE);
                    holder.talk_all.setVisibility(View.GONE);

                    holder.moreBtn.setVisibility(View.VISIBLE);
                    // Setting the label here matters because a recycled button may still read 收起
                    // from the previous post.
                    holder.moreBtn.setText("全文");
                } else {
                    holder.talk.setVisibility(View.GONE);
                    holder.talk_all.setVisibility(View.VISIBLE);

                    // Short text needs no button; isShowShortText stays true but is read only by
                    // the button's click handler.
                    holder.moreBtn.setVisibility(View.GONE);
                }

                holder.isInit = true;
            }

            final ViewHolder holder1 = holder;
            // Swaps talk and talk_all and the button label together, then flips isShowShortText,
            // so the three stay in step; e.g. a folded post shows talk_all and 收起 after one tap
            // and returns to talk and 全文 after the next.
            holder.moreBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean called_isShowShortText = holder1.isShowShortText;
                    if (called_isShowShortText) {
                        holder1.talk.setVisibility(View.GONE);
                        holder1.talk_all.setVisibility(View.VISIBLE);

                    } else {
                        holder1.talk.setVisibility(View.VISIBLE);
                        holder1.talk_all.setVisibility(View.GONE);
                    }

                    toogleMoreButton(holder1.moreBtn);
                    //  reset
                    holder1.isShowShortText = !called_isShowShortText;
                }
            });
        }

        // 时间

        holder.time.setText(mUserInfo.getTime());

        holder.time.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((MPActivity) mContext).mListView.mGestureDetector.onTouchEvent(event);
                return false;
            }
        });

        // For other users the delete view is INVISIBLE rather than GONE, so it keeps its place in
        // the layout.
        if (currentUserId.equals(ChatSDK.Instance()
                .getCurrentUser())) {

            holder.delete.setVisibility(View.VISIBLE);
        } else {
            holder.delete.setVisibility(View.INVISIBLE);
        }

        holder.delete.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((MPActivity) mContext).mListView.mGestureDetector.onTouchEvent(event);
                return false;
            }
        });

        // 删除

        holder.delete.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Only the positive button sends anything; the negative listener is empty and the
                // dialog just closes.
                new AlertDialog.Builder(mContext)
                        .setTitle("确认删除吗？")
                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        new Thread(new Runnable() {

                                            @Override
                                            public void run() {
                                                List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                                                // The server deletes the post by its talkId.
                                                params.add(new BasicNameValuePair("talkId", mUserInfo.getTalkId()));

                                                final HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper("app/deleteTalkV2.action", params, false);
                                                if (state.getState()) {

                                                    // The item is removed from the list on the UI thread,
                                                    // right before refresh().

                                                    try {
                                                        // Local rows are removed through both database
                                                        // wrappers by talkId only after server success; any
                                                        // Throwable is swallowed so the list update below
                                                        // still runs.
                                                        WorkRingTalkDBWapper.getInstance().deleteTalkByTalkId(mUserInfo.getTalkId());
                                                        WorkRingNewStuationWapper.getInstance().deleteNewSituationByTalkId(mUserInfo.getTalkId());
                                                    } catch (Throwable t) {
                                                    }

                                                    ((MPActivity) mContext).runOnUiThread(new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            // Removal is by object rather than index, so a
                                                            // position change since the click cannot remove the
                                                            // wrong post.
                                                            mList.remove(mUserInfo);
                                                            refresh();
                                                            Toast.makeText(mContext, "删除成功", Toast.LENGTH_SHORT).show();
                                                        }
                                                    });

                                                    return;
                                                }

                                                ((MPActivity) mContext).runOnUiThread(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(mContext, state.getErrInfo(), Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }
                                        }).start();
                                    }
                                })
                        .setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {

                                    }
                                }).show().setCanceledOnTouchOutside(true);


            }
        });

        // The row position is kept as the view id so showMore can find the post with
        // getItem(v.getId()); it is rewritten on every bind, so a recycled button points at its
        // current row.
        holder.btnComment.setId(position);
        holder.btnComment.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                ((MPActivity) mContext).mListView.mGestureDetector.onTouchEvent(ev);
                return false;
            }
        });

        holder.btnComment.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // showMore receives the button itself, whose id carries the row position.
                showMore(v);
            }
        });

        // gridView
        if (mList != null && mList.size() > 0) {
            // Cells take a third of the width left after the 82 dp margin, minus 1 px spacing;
            // e.g. width 1080 and a margin of 246 px give (834 / 3) - 1 = 277 px.
            WindowManager wm = ((MPActivity) mContext).getWindowManager();
            int width = wm.getDefaultDisplay().getWidth();
            int left = DisplayUtil.dip2px(mContext, 82);
            // 特别规定
            if (mUserInfo.getUi().size() == 4) {
                int horizontal = 1;
                int cellWidth = ((width - left) / 3) - horizontal;
                holder.gridView.setNumColumns(2);
                holder.gridView.setColumnWidth(cellWidth);
                holder.gridView.setHorizontalSpacing(1);
                holder.gridView.setVerticalSpacing(1);
            } else {
                int horizontal = 1;
                int cellWidth = ((width - left) / 3) - horizontal;
                holder.gridView.setNumColumns(3);
                holder.gridView.setColumnWidth(cellWidth);
                holder.gridView.setHorizontalSpacing(1);
                holder.gridView.setVerticalSpacing(1);
            }

            // The id carries the row position for the item listeners below, which call
            // getItem(parent.getId()).
            holder.gridView.setId(position);
            holder.gridView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent ev) {
                    ((MPActivity) mContext).mListView.mGestureDetector.onTouchEvent(ev);
                    return false;
                }
            });
            holder.gridView.setVisibility(View.VISIBLE);
            // A new MyGridAdapter is built on every bind from the post's picture list.
            final MyGridAdapter myGridAdapter = new MyGridAdapter(mUserInfo.getUi(), mContext);
            holder.gridView.setAdapter(myGridAdapter);
            holder.gridView.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // position here is the tapped picture index, shadowing getView's row position;
                    // the row comes from the grid's id. Full URLs come from each entry's urls
                    // field and thumbnails from the grid adapter, both indexed alike, and the
                    // picture index becomes the pager's start page.
                    UserInfo u = getItem(parent.getId());
                    String[] picList = new String[u.getUi().size()];
                    String[] thumList = new String[u.getUi().size()];
                    for (int i = 0; i < u.getUi().size(); i++) {
                        picList[i] = u.getUi().get(i).urls;
                        thumList[i] = myGridAdapter.getItemUrl(i);
                    }

                    imageBrower(position, u.getId(), picList, thumList);
                }

            });

            holder.gridView.setOnItemLongClickListener(new OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position, long id) {

                    // The dialog has one item, so which is 0 for that choice; the picture URL is
                    // read before the thread starts.
                    new AlertDialog.Builder(mContext).setItems(new String[]{"收藏"}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
      /*选择图片收藏*/
                            UserInfo userInfo = getItem(parent.getId());
                            final String url = userInfo.getUi().get(position).getUrls();
                            if (which == 0) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        List<BasicNameValuePair> valuePairs = new ArrayList<BasicNameValuePair>();
                                        valuePairs.add(new BasicNameValuePair("collection.fromId", mUserInfo.getId()));
                                        // Picture favorites send collection.pics where text
                                        // favorites send collection.talk, to the same endpoint;
                                        // fromId is the post's user.
                                        valuePairs.add(new BasicNameValuePair("collection.pics", url));
                                        final HttpRequestionState requestionState = HTTPUtil.HTTPRequstionWrapper("app/collectionTalk.action", valuePairs, false);
                                        if (requestionState.getState()) {
                                            ((MPActivity) mContext).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(mContext, "收藏成功", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                            return;
                                        }
                                        ((MPActivity) mContext).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(mContext, requestionState.getErrInfo(), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }).start();
                            }
                        }
                    }).show().setCanceledOnTouchOutside(true);
                    return true;
                }
            });
        }

        // 好友赞信息
        new HorizontalListViewAdapter(mContext).setData(mUserInfo.praises);

        // With praises, the name line gets LinkMovementMethod so its ClickableSpans receive
        // touches, and BufferType.SPANNABLE keeps the spans; INVISIBLE keeps the block's space
        // when there are none.
        if(mUserInfo.praises.size()>0) {
            holder.goodRL.setVisibility(View.VISIBLE);
            holder.goodListView.setMovementMethod(LinkMovementMethod.getInstance());
            holder.goodListView.setText(addClickPart(mUserInfo.praises), BufferType.SPANNABLE);
        }else
        {
            holder.goodRL.setVisibility(View.INVISIBLE);
        }

        // 评论adapter
        CommentAdapter commentAdapter = new CommentAdapter(mContext);

        // Comments of every MsgSet are flattened in order into one list, so positions count across
        // sets; e.g. sets of 2 and 3 messages give positions 0 to 4, the second set starting at 2.
        // The click handlers pass these positions to mUserInfo.getPos.
        if (mUserInfo.getMsgSets().size() > 0) {
            List<Msg> l = new ArrayList<Msg>();
            for (int i = 0; i < mUserInfo.getMsgSets().size(); i++) {
                List<Msg> tl = mUserInfo.getMsgSets().get(i).getMsgs();
                for (int j = 0; j < tl.size(); j++) {
                    l.add(tl.get(j));
                }
            }

            commentAdapter.setData(l);
        } else {
            // An empty list still gets an adapter, so a recycled row drops the previous post's
            // comments.
            commentAdapter.setData(new ArrayList<Msg>());
        }

        holder.comment_container.setAdapter(commentAdapter);
        holder.comment_container.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                ((MPActivity) mContext).mListView.mGestureDetector.onTouchEvent(ev);
                return false;
            }
        });
        // Row position as id again, read as parent.getId() by the item click handler and handed to
        // setFriendNO.
        holder.comment_container.setId(position);

        holder.comment_container.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Records the row, the comment position and the tapped view's on-screen rectangle,
                // then shows the keyboard when the comment is from another user or no message is
                // found, and hides it for the current user's own comment; any Throwable is
                // swallowed and the tap has no further effect.
                try {
                    int id1 = parent.getId();
                    Rect r = new Rect();
                    view.getGlobalVisibleRect(r);
                    ((MPActivity) mContext).setFriendNO(id1, position, r);

                    Msg msg = mUserInfo.getPos(position);
                    if (msg != null) {
                        String from = msg.getFromId();
                        if (!from.equals(COMMON_DATA.myUserInfo.getUsername())) {
                            ((MPActivity) mContext).showKeyboard();
                        } else {
                            ((MPActivity) mContext).hideKeyboard();
                        }
                    } else {
                        ((MPActivity) mContext).showKeyboard();
                    }

                } catch (Throwable t) {
                }
            }
        });

        holder.comment_container
                .setOnItemLongClickListener(new OnItemLongClickListener() {

                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent,
                                                   final View view, final int position, long id) {

                        // Own comments, matched by username, offer copy and delete, others only
                        // copy; the row is grey while the dialog is open. A Throwable, e.g. from a
                        // null message, returns false so the long press is not consumed.
                        try {
                            final Msg msg = mUserInfo.getPos(position);
                            view.setBackgroundColor(Color.GRAY);
                            if (msg.getFromId().equals(COMMON_DATA.myUserInfo.getUsername())) {

                                new AlertDialog.Builder(mContext).setItems(new String[]{"复制","删除"}, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
        /*长按的我自己的评论，选择复制或删除*/
                                        view.setBackgroundColor(Color.WHITE);
                                        if (which == 0) {
                    /*复制*/
                                            ClipboardManager clipboardManager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                            clipboardManager.setText(msg.getContext());
                                        } else {
                      /*删除*/
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    List<BasicNameValuePair> p = new ArrayList<BasicNameValuePair>();
                                                    // The comment's id is sent under the parameter name
                                                    // talkId.
                                                    p.add(new BasicNameValuePair("talkId", msg.getId()));
                                                    final HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper("app/deleteCommentV2.action", p, false);
                                                    if (state.getState()) {
                                                        try {
                                                            // The message is looked up again by position once
                                                            // the response arrives, and its id drives the local
                                                            // delete; errors there are swallowed.
                                                            Msg msg = mUserInfo.getPos(position);


                                                            WorkRingCommentDBWapper.getInstance().deleteCommentByCommentId(msg.getId());
                                                        } catch (Throwable t) {
                                                        }

                                                        // The in-memory removal runs on the worker thread;
                                                        // only refresh and the toast are posted to the UI
                                                        // thread.
                                                        mUserInfo.removePos(position);

                                                        ((MPActivity) mContext).runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                refresh();
                                                                Toast.makeText(mContext, "删除评论成功", Toast.LENGTH_SHORT).show();
                                                            }
                                                        });

                                                        return;
                                                    }

                                                    ((MPActivity) mContext).runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Failure shows a fixed network message rather than
                                                            // the wrapper's error text.
                                                            Toast.makeText(mContext, "删除评论失败," + "请检查网络连接", Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                }
                                            }).start();
                                        }
                                    }
                                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        view.setBackgroundColor(Color.WHITE);
                                    }
                                }).show().setCanceledOnTouchOutside(true);
                            } else {
                /*长按的不是我自己的评论*/
                                view.setBackgroundColor(Color.GRAY);
                                new AlertDialog.Builder(mContext).setItems(new String[]{"复制"}, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        view.setBackgroundColor(Color.WHITE);
                                        if (which == 0) {
                                            ClipboardManager cmb = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                            cmb.setText(msg.getContext());
                                        }
                                    }
                                }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        view.setBackgroundColor(Color.WHITE);
                                    }
                                }).show().setCanceledOnTouchOutside(true);
                            }
                            // 返回true，事件不再散发，即单击事件不再触发
                            return true;
                        } catch (Throwable t) {
                            return false;
                        }
                    }
                });
        commentAdapter.refresh();

        return v;
    }

    /**
     * 生成点赞好友名单的富文本，名字可点击
     *
     * @param list
     */

    private SpannableStringBuilder addClickPart(List<Praise> list) {
        // Builds the praise line: an icon, the names joined by ", " in green without underline,
        // then a count suffix. Names come from ChatSDK when the user is known, else from the
        // Praise's stored name. The caller passes only non-empty lists; the trailing ", " is cut
        // at its last occurrence.
        StringBuilder stringBuilder = new StringBuilder();

        for (int i = 0; i < list.size(); i++) {
            User user = ChatSDK.Instance().getUserByUserId(list.get(i).userId);
            if (user != null) {
                stringBuilder.append(user.getNick() + ", ");
            } else {
                stringBuilder.append(list.get(i).name + ", ");
            }

        }
        // E.g. names Ann and Bo build "Ann, Bo, "; lastIndexOf finds 7, leaving "Ann, Bo".
        String like = stringBuilder.substring(0,
                stringBuilder.lastIndexOf(", "));
        ImageSpan imgSpan = new ImageSpan(mContext,
                R.drawable.friendring_praise,
                ImageSpan.ALIGN_BASELINE);
        // The character "0" is covered by the ImageSpan, so the icon takes one character and every
        // name offset shifts by 1.
        SpannableString spanString = new SpannableString("0");
        spanString.setSpan(imgSpan, 0, 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableStringBuilder stringBuilder2 = new SpannableStringBuilder(
                spanString);
        stringBuilder2.append(like);
        String[] likePerson = like.split(", ");

        if (likePerson.length > 0) {
            for (int i = 0; i < likePerson.length; i++) {
                String name = likePerson[i];
                // Span start is the name's first occurrence in like plus the icon's length; e.g.
                // in "0Ann, Bo" Ann spans 1 to 4 and Bo spans 6 to 8.
                int start = like.indexOf(name) + spanString.length();

                stringBuilder2.setSpan(new ClickableSpan() {
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        // Overrides the default link look: green from R.color.green and no
                        // underline.
                        ds.setColor(mContext.getResources().getColor(R.color.green));
                        ds.setUnderlineText(false);
                    }

                    @Override
                    public void onClick(View widget) {
                    }

                }, start, start + name.length(),
                        0);

            }
        }


        // The count is the number of split names, e.g. "等2位好友觉得很赞" for two praises.
        SpannableStringBuilder stringBuilder1 = stringBuilder2.append("等"
                + likePerson.length + "位好友觉得很赞");
        return stringBuilder1;
    }

    private void imageBrower(int position, String id, String[] urls, String[] tumList) {

        // Passes full URLs, thumbnails, the start index and the poster id as extras to
        // ImagePagerActivity; the two arrays are built with the same length by the grid handler.
        Intent intent = new Intent(mContext, ImagePagerActivity.class);
        intent.putExtra("image_urls", urls);
        intent.putExtra("image_thumurls", tumList);
        intent.putExtra("image_index", position);
        intent.putExtra("image_user", id);

        mContext.startActivity(intent);
    }

    private void showMore(final View v) {
        // Built once: the background drawable lets setOutsideTouchable dismiss on outside touches,
        // and the content is measured with UNSPECIFIED specs because it has not been laid out yet,
        // so its size is known before the first show.
        if (mMorePopupWindow == null) {

            LayoutInflater mLayoutInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View contentView = mLayoutInflater.inflate(R.layout.layout_more, null,
                    false);

            mMorePopupWindow = new PopupWindow(contentView,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            mMorePopupWindow.setBackgroundDrawable(new BitmapDrawable());
            // 点击PopupWindow外隐藏pw
            mMorePopupWindow.setOutsideTouchable(true);
            mMorePopupWindow.setTouchable(true);

            // 需要手动测量宽高
            contentView.measure(MeasureSpec.UNSPECIFIED,
                    MeasureSpec.UNSPECIFIED);
            mShowMorePopupWindowWidth = contentView.getMeasuredWidth();
            mShowMorePopupWindowHeight = contentView.getMeasuredHeight();
        }

        // Tapping while the popup shows only dismisses it; the listeners below are still rebound.
        if (mMorePopupWindow.isShowing()) {
            mMorePopupWindow.dismiss();
        }

        else {
            int v_height = v.getHeight();
            // Offsets put the popup left of v and centre it vertically on v, since showAsDropDown
            // anchors at v's bottom; e.g. popup height 100 and button height 40 give -70, so the
            // popup spans from 30 above v's top to 30 below its bottom.
            mMorePopupWindow.showAsDropDown(v, -mShowMorePopupWindowWidth, -(mShowMorePopupWindowHeight + v_height) / 2);

            // 是赞，还是取消赞
            boolean mIsLiked = false;

            // The label becomes 取消 when the current user's username is among the post's praises,
            // otherwise 赞.
            UserInfo userInfo = getItem(v.getId());
            for (int i = 0, j = userInfo.praises.size(); i < j; i++) {
                String praiseId = userInfo.praises.get(i).userId;
                if (praiseId.equals(COMMON_DATA.myUserInfo.getUsername())) {
                    mIsLiked = true;
                    break;
                }
            }

            if (mIsLiked) {
                ((TextView) mMorePopupWindow.getContentView().findViewById(R.id.like)).setText("取消");
            } else {
                ((TextView) mMorePopupWindow.getContentView().findViewById(R.id.like)).setText("赞");
            }

        }

        // Listeners are replaced on every call so they capture this v, the button of the row that
        // opened the popup.
        View contentView = mMorePopupWindow.getContentView();
        TextView like = (TextView) contentView.findViewById(R.id.like);
        TextView comment = (TextView) contentView.findViewById(R.id.comment);

        like.setOnClickListener(new OnClickListener() {
            @Override
            public synchronized void onClick(View view) {
                if (mMorePopupWindow.isShowing()) {
                    mMorePopupWindow.dismiss();
                }

                // v's id is the row position set in getView, read at click time.
                final int position = v.getId();
                final UserInfo mUserInfo = getItem(position);
                //评论框选择
                Rect r = new Rect();
                view.getGlobalVisibleRect(r);
                ((MPActivity) mContext).setFriendNO(position, -1, r);

                // 是赞，还是取消赞
                boolean mIsLiked = false;

                // The scan finds the index of the current user's praise, which the unlike path
                // removes after the server agrees.
                int praisePos = 0;
                for (int i = 0, j = mUserInfo.praises.size(); i < j; i++) {
                    String praiseId = mUserInfo.praises.get(i).userId;
                    if (praiseId.equals(COMMON_DATA.myUserInfo.getUsername())) {
                        mIsLiked = true;
                        praisePos = i;
                        break;
                    }
                }

                if (mIsLiked) {
                    // 取消赞
                    final int praiseIndex = praisePos;
                    new Thread(new Runnable() {

                        @Override
                        public void run() {

                            // The talkId is read from mList by position on the worker thread.
                            String talkId = mList.get(position).getTalkId();

                            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                            params.add(new BasicNameValuePair("talkId", talkId));
                            final HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper("app/deletePraiseV2.action", params, false);
                            if (state.getState()) {

                                try {
                                    // The praise found before the request is dropped from the
                                    // database by its id and from the post's list by index; a
                                    // database failure is ignored, and any other Throwable is
                                    // printed and skips the toast.
                                    Praise p = mUserInfo.praises.get(praiseIndex);
                                    try {
                                        WorkRingPraiseDBWapper.getInstance().deletePraiseByPraiseId(p.id);
                                    } catch (Throwable t) {
                                    }
                                    mUserInfo.praises.remove(praiseIndex);

                                    ((MPActivity) mContext).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            refresh();
                                            Toast.makeText(mContext, "取消赞", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }

                                return;
                            }

                            try {
                                ((MPActivity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Failure still refreshes, so the row redraws with the
                                        // praises unchanged.
                                        refresh();
                                        Toast.makeText(mContext, "取消赞失败，请检查网络设置", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }


                    }).start();
                } else {
                    //  将赞传到服务器
                    new Thread(new Runnable() {

                        @Override
                        public void run() {

                            // time and updateTime stay empty strings if the response lacks them.
                            String time = "";
                            String updateTime = "";

                            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                            final String talkId = mUserInfo.getTalkId();
                            params.add(new BasicNameValuePair("talkId", talkId));

                            final HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper("app/praiseTalk.action", params, false);
                            if (state.getState()) {
                                String praiseId = "";
                                try {
                                    // The new praise's id, pubtime and updatetime come from the
                                    // response's data object; a parse failure leaves them empty,
                                    // but the praise is still added.
                                    JSONObject json = state.resultData().getJSONObject("data");
                                    praiseId = json.getString("id");
                                    time = json.getString("pubtime");
                                    updateTime = json.getString("updatetime");
                                } catch (Throwable t) {
                                }

                                // Built locally with the current user's nick and username, so the
                                // name line and the next showMore scan see it without reloading.
                                Praise praise = new Praise();
                                praise.id = praiseId;
                                praise.talkId = talkId;
                                praise.time = time;
                                praise.updateTime = updateTime;
                                praise.name = COMMON_DATA.myUserInfo.getNick();
                                praise.userId = COMMON_DATA.myUserInfo.getUsername();
                                mUserInfo.praises.add(praise);
                                WorkRingPraiseDBWapper.getInstance().insertPraise(praise);
                                ((MPActivity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        refresh();
                                        Toast.makeText(mContext, "点赞", Toast.LENGTH_SHORT).show();
                                    }
                                });

                                return;
                            }

                            ((MPActivity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refresh();
                                    Toast.makeText(mContext, "点赞失败,请检查网络连接", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }).start();
                }
            }
        });

        comment.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                if (mMorePopupWindow.isShowing()) {
                    mMorePopupWindow.dismiss();
                }
                // Like the like action, passes -1 as the comment position to setFriendNO, here
                // with the button's rectangle, then opens the keyboard.
                int id = v.getId();
                Rect r = new Rect();
                v.getGlobalVisibleRect(r);
                ((MPActivity) mContext).setFriendNO(id, -1, r);
                ((MPActivity) mContext).showKeyboard();
            }
        });
    }

    private void toogleMoreButton(Button moreBtn) {

        // Flips between 全文 and 收起; any label other than 全文 becomes 全文.
        String s = (String) moreBtn.getText();
        if ("全文".equals(s)) {
            moreBtn.setText("收起");
        } else {
            moreBtn.setText("全文");
        }
    }

    private boolean mesureDescription(TextView talk, TextView talk_all) {
        // Picks folded or full text from talk_all's line count; getLineCount returns 0 until the
        // view has been laid out, so before layout it picks the full text.
        if (talk_all.getLineCount() > 4) {
            talk.setVisibility(View.VISIBLE);
            talk_all.setVisibility(View.GONE);
            return true;
        } else {
            talk.setVisibility(View.GONE);
            talk_all.setVisibility(View.VISIBLE);
            return false;
        }

    }

    int textViewMaxWidth() {
        int retValue = 0;
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // Screen width in pixels minus 82 dp converted through DisplayUtil, recomputed on each
        // call.
        retValue = wm.getDefaultDisplay().getWidth() - DisplayUtil.dip2px(mContext, 82);

        return retValue;
    }

    static boolean isLongPressed(float lastX, float lastY, float thisX, float thisY, long lastTime, long thisTime, long longPressTime) {
        // True only when the pointer moved at most 1 px on each axis, measured as absolute
        // offsets, and at least longPressTime ms passed; e.g. lastTime 1000 and thisTime 1499 with
        // no movement give 499, below a 500 ms threshold, so false.
        float offsetX = Math.abs(thisX - lastX);
        float offsetY = Math.abs(thisY - lastY);
        long intervalTime = thisTime - lastTime;
        if (offsetX <= 1 && offsetY <= 1 && intervalTime >= longPressTime) {
            return true;
        }
        return false;
    }

}
