/*
 * Binds a list of posts, each a UserInfo, to rows of a feed screen: avatar, name, text that
 * collapses past four lines, a picture grid, a likes line and a flattened comment list. getView
 * fills or recycles a row through ViewHolder and stores the row position as the view id of the
 * comment button, picture grid and comment list. Later handlers read that id back through getItem
 * to find the post. Network actions (collect, delete post, delete comment, like, unlike) each call
 * HTTPUtil on a new thread, change mList or the post's own lists, and post refresh back through
 * TDActivity.runOnUiThread. One lazily built PopupWindow serves the like and comment buttons of
 * every row, and many handlers cast the context to TDActivity, so the adapter must live in that
 * activity.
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
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.wr.ui.ImagePagerActivity;
import com.cytenix.chatoa4government.activity.MyListView;
import com.wr.ui.TDActivity;
import com.wr.widget.NoScrollGridView;
import com.dramero.COMMON_DATA;
import com.dramero.ChatSDK;
import com.dramero.User;
import com.dramero.bean.Msg;
import com.dramero.bean.MsgSet;
import com.dramero.bean.Praise;
import com.dramero.bean.UserImgs;
import com.dramero.bean.UserInfo;
import com.dramero.db.WorkRingCommentDBWapper;
import com.dramero.db.WorkRingNewStuationWapper;
import com.dramero.db.WorkRingPraiseDBWapper;
import com.dramero.db.WorkRingTalkDBWapper;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.utils.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Rows come straight from mList by index. getItemId returns the position itself, so ids shift when
 * a post is removed.
 */
public class TalkDetailAdapter extends BaseAdapter {
    /**
     * Used both as a plain Context and, through casts, as the hosting TDActivity for its list
     * view, keyboard helpers, setFriendNO and runOnUiThread.
     */
    private Context mContext = null;
    /**
     * Starts null and is set only by setData. The delete flow removes posts from it directly, and
     * the like flow reads it by position.
     */
    private List<UserInfo> mList = null;
    public String currentUserId = "";

    /**
     * Only stores the context. setData must be called before the list asks for getCount, because
     * mList is still null until then.
     */
    public TalkDetailAdapter(Context context) {
        mContext = context;
    }

    /**
     * Keeps the caller's list reference rather than a copy, so later removals made here are
     * visible to the caller too. Call refresh after replacing it.
     */
    public void setData(List<UserInfo> list) {
        mList = list;
    }

    @Override
    public int getCount() {
        // Throws a NullPointerException if setData has not run yet.
        return mList.size();
    }

    @Override
    public UserInfo getItem(int position) {
        return mList.get(position);
    }

    /**
     * The position doubles as the id. No stable ids are kept across changes to the list.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Wraps notifyDataSetChanged. It must run on the UI thread, which is why every worker thread
     * below posts it through runOnUiThread.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Per-row cache of child views, stored as the row view's tag. It also holds display state that
     * travels with the row through recycling: the text expand state and the manual long-press
     * tracking for the collapsed text.
     */
    public class ViewHolder {
        ImageView headImg;
        TextView name;
        FrameLayout talkContain;
        TextView talk;
        TextView talk_all;
        /**
         * True once the four-line measurement has picked which text view to show for the current
         * position. While it stays true, getView skips the measurement, so an expand or collapse
         * the user made is not undone by a rebind of the same position.
         */
        boolean isInit = false;
        Button moreBtn;
        /**
         * True while the collapsed text view (talk) is the one shown. The more button swaps the
         * views using its current value and then flips it.
         */
        boolean isShowShortText = true;
        TextView time;
        NoScrollGridView gridView;
        ImageView btnComment;
        MyListView comment_container;
        TextView goodListView;
        RelativeLayout goodRL;
        TextView delete;

        /**
         * Set once isLongPressed reports a hold during ACTION_MOVE, so one gesture opens the copy
         * and collect dialog only once. It is cleared on ACTION_UP.
         */
        boolean isLongPressed = false;
        /**
         * Position and event time of the latest ACTION_DOWN on talk. They are the baseline that
         * isLongPressed compares each later move against.
         */
        float lastX;
        float lastY;
        long lastTime;

        /**
         * Position this holder was last bound to, -1 before the first bind. getView compares it
         * with the requested position to detect that a recycled row now shows another post.
         */
        int position = -1;

        public ViewHolder() {
        }
    }

    /**
     * Single popup shared by every row. It is created on the first showMore call and reused, and
     * its like and comment listeners are replaced on each call.
     */
    private PopupWindow mMorePopupWindow;
    /**
     * Measured popup size in pixels, taken once when the popup is built. showMore uses it to place
     * the popup to the left of and level with the anchor.
     */
    private int mShowMorePopupWindowWidth;
    private int mShowMorePopupWindowHeight;

    /**
     * Fills one row. A new row inflates friends_circle_item and caches its views. A recycled row
     * takes its holder from the tag. Every listener is set again on each call, because the
     * closures capture this call's mUserInfo, holder and position, and a recycled view may now
     * show a different post.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.friends_circle_item, parent, false);
            holder.gridView = (NoScrollGridView) convertView.findViewById(R.id.gridView);
            holder.headImg = (ImageView) convertView.findViewById(R.id.imgUrl);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.talkContain = (FrameLayout) convertView.findViewById(R.id.fl_content);
            holder.talk = (TextView) convertView.findViewById(com.dramero.R.id.content);
            holder.talk_all = (TextView) convertView.findViewById(R.id.content_all);
            holder.moreBtn = (Button) convertView.findViewById(R.id.bt_more);
            holder.time = (TextView) convertView.findViewById(com.dramero.R.id.time);
            holder.delete = (TextView) convertView.findViewById(R.id.delete);
            holder.btnComment = (ImageView) convertView.findViewById(R.id.comment_btn);
            holder.comment_container = (MyListView) convertView.findViewById(R.id.ll_comment);
            holder.goodListView = (TextView) convertView.findViewById(R.id.listgood);
            holder.goodRL = (RelativeLayout) convertView.findViewById(R.id.rl_good);
            convertView.setTag(holder);
            // A fresh holder starts unmeasured with the short text chosen. Recording the position
            // lets later rebinds at the same place keep that state.
            holder.position = position;
        } else {
            // Reused row. Its holder was stored as the tag when the view was first inflated.
            holder = (ViewHolder)convertView.getTag();
            if (position != holder.position) {
                //复用到新位置时重置文本展开状态
                holder.position = position;
                holder.isInit = false;
                holder.isShowShortText = true;
            }
        }
        // Final so the many anonymous listeners below can capture this row's post.
        final UserInfo mUserInfo = getItem(position);
        // The avatar is requested only when a URL exists, with the fixed suffix x200.jpg appended
        // to the stored URL before it goes to the image loader.
        if (TextUtils.isEmpty(mUserInfo.getImgUrl()) == false) {
            ImageLoader.getInstance().displayImage(mUserInfo.getImgUrl() + "x200.jpg", holder.headImg);
        }
        // Registering a click listener, even an empty one, makes the avatar clickable. Its
        // onTouchEvent then keeps receiving the rest of each gesture after ACTION_DOWN.
        holder.headImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Avatar touches also go to the activity list's gesture detector. Returning false leaves
        // the view's own touch handling in place. The same forwarding is repeated on the name,
        // full text, time, delete, comment button, grid and comment list.
        holder.headImg.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((TDActivity) mContext).mListView.mGestureDetector.onTouchEvent(event);
                return false;
            }
        });
        holder.name.setText(mUserInfo.getName());
        holder.name.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((TDActivity) mContext).mListView.mGestureDetector.onTouchEvent(event);
                return false;
            }
        });
        // Empty text hides both text views, the more button and their container. It also clears
        // the text so a recycled row shows nothing from its previous post.
        if (StringUtils.isEmpty(mUserInfo.getTalk())) {
            holder.talk.setText("");
            holder.talk_all.setText("");
            holder.talk.setVisibility(View.GONE);
            holder.talk_all.setVisibility(View.GONE);
            holder.moreBtn.setVisibility(View.GONE);
            holder.talkContain.setVisibility(View.GONE);
        } else {
            // Final copy of the holder for the touch listener below, which keeps its long-press
            // state in it.
            final ViewHolder holder2 = holder;
            holder.talkContain.setVisibility(View.VISIBLE);
            holder.talk.setText(mUserInfo.getTalk());
            holder.talk_all.setText(mUserInfo.getTalk());
            // Detects long presses by hand. ACTION_DOWN records the start point and time, each
            // ACTION_MOVE asks isLongPressed with a 500 ms threshold, and ACTION_UP clears the
            // flag. Before that, every event is forwarded to the gesture detector and the keyboard
            // is hidden. True is returned for every action, so this listener consumes the whole
            // gesture.
            holder.talk.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    ((TDActivity) mContext).mListView.mGestureDetector.onTouchEvent(event);
                    ((TDActivity)mContext).hideKeyboard();
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        holder2.lastX = event.getX();
                        holder2.lastY = event.getY();
                        holder2.lastTime = event.getEventTime();
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        float currentX = event.getX();
                        float currentY = event.getY();
                        long currentTime = event.getEventTime();

                        // Once the flag is set, further moves skip detection until ACTION_UP, so
                        // the dialog is not opened again during the same hold.
                        if (!holder2.isLongPressed) {
                            holder2.isLongPressed = isLongPressed(holder2.lastX, holder2.lastY, currentX, currentY, holder2.lastTime, currentTime, 500);
                            if (holder2.isLongPressed) {
                                ((TextView) v).setBackgroundColor(Color.GRAY);
                                // Items are 复制 (copy) at index 0 and 收藏 (collect) at index 1. Any
                                // index other than 0 takes the collect branch.
                                new AlertDialog.Builder(mContext)
                                        .setItems(new String[]{"复制", "收藏"}, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ((TextView) v).setBackgroundColor(Color.WHITE);
                                                if (which == 0) {
                                                    // Uses the older android.text.ClipboardManager to
                                                    // put the pressed view's current text on the
                                                    // clipboard.
                                                    ClipboardManager copy = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                                    copy.setText(((TextView) v).getText());
                                                } else {
                                                    // Collecting sends the poster's id and the shown
                                                    // text to app/collectionTalk.action off the UI
                                                    // thread. The toast is posted back through
                                                    // runOnUiThread and shows 收藏成功 (collected) or the
                                                    // server's error text.
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
                                                            pairs.add(new BasicNameValuePair("collection.fromId", mUserInfo.getId()));
                                                            pairs.add(new BasicNameValuePair("collection.talk", ((TextView) v).getText().toString()));

                                                            HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper("app/collectionTalk.action", pairs, false);
                                                            if (state.getState()) {
                                                                ((TDActivity) mContext).runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        Toast.makeText(mContext, "收藏成功", Toast.LENGTH_SHORT).show();
                                                                    }
                                                                });
                                                            } else {
                                                                ((TDActivity) mContext).runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        Toast.makeText(mContext, state.getErrInfo(), Toast.LENGTH_SHORT).show();
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    }).start();
                                                }
                                            }
                                        })
                                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                ((TextView) v).setBackgroundColor(Color.WHITE);
                                            }
                                        })
                                        .show()
                                        .setCanceledOnTouchOutside(true);
                            }
                        }
                        return true;
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        // End of the gesture. The next press starts detection afresh from its own
                        // ACTION_DOWN.
                        holder2.isLongPressed = false;
                        return true;
                    }
                    // Any other action is consumed without changing the tracking state.
                    return true;
                }
            });

            // The full-text view only forwards touches and returns false. The platform's own
            // long-click detection therefore still drives the listener set on it below.
            holder.talk_all.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    ((TDActivity) mContext).mListView.mGestureDetector.onTouchEvent(motionEvent);
                    return false;
                }
            });

            holder.talk.setTextIsSelectable(true);
            holder.talk_all.setTextIsSelectable(true);

            // Long press on the full text opens the same copy and collect dialog, acting on the
            // pressed view's text. Returning true marks the long click handled, so TextView does
            // not also start its own selection mode.
            holder.talk_all.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View v) {
                    ((TextView) v).setBackgroundColor(Color.GRAY);
                    new AlertDialog.Builder(mContext)
                            .setItems(new String[]{"复制", "收藏"}, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ((TextView) v).setBackgroundColor(Color.WHITE);
                                    if (which == 0) {
                                        ClipboardManager copy = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                        copy.setText(((TextView) v).getText());
                                    } else {
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
                                                pairs.add(new BasicNameValuePair("collection.fromId", mUserInfo.getId()));
                                                pairs.add(new BasicNameValuePair("collection.talk", ((TextView) v).getText().toString()));

                                                HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper("app/collectionTalk.action", pairs, false);
                                                if (state.getState()) {
                                                    ((TDActivity) mContext).runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(mContext, "收藏成功", Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                } else {
                                                    ((TDActivity) mContext).runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(mContext, state.getErrInfo(), Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                }
                                            }
                                        }).start();
                                    }
                                }
                            })
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    ((TextView) v).setBackgroundColor(Color.WHITE);
                                }
                            })
                            .show()
                            .setCanceledOnTouchOutside(true);
                    return true;
                }
            });

            // Same copy and collect dialog for the collapsed text view's long click.
            holder.talk.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View v) {
                    ((TextView) v).setBackgroundColor(Color.GRAY);
                    new AlertDialog.Builder(mContext)
                            .setItems(new String[]{"复制", "收藏"}, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ((TextView) v).setBackgroundColor(Color.WHITE);
                                    if (which == 0) {
                                        ClipboardManager copy = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                        copy.setText(((TextView) v).getText());
                                    } else {
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
                                                pairs.add(new BasicNameValuePair("collection.fromId", mUserInfo.getId()));
                                                pairs.add(new BasicNameValuePair("collection.talk", ((TextView) v).getText().toString()));

                                                HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper("app/collectionTalk.action", pairs, false);
                                                if (state.getState()) {
                                                    ((TDActivity) mContext).runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(mContext, "收藏成功", Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                } else {
                                                    ((TDActivity) mContext).runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(mContext, state.getErrInfo(), Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                }
                                            }
                                        }).start();
                                    }
                                }
                            })
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    ((TextView) v).setBackgroundColor(Color.WHITE);
                                }
                            })
                            .show()
                            .setCanceledOnTouchOutside(true);
                    return true;
                }
            });

            // The loop body runs at most once, and only when the holder has not yet been measured
            // for this position. The update clause clears needMe after the first pass.
            for (boolean needMe = true; needMe && (!holder.isInit); needMe = false) {
                // Width of one text line: the screen width minus a fixed 82 dp padding.
                int mapWidth = textViewMaxWidth();
                TextPaint p = holder.talk_all.getPaint();
                //length和画出来的文字数不是一一对应的,所以用该计算方案
                if ((int) Layout.getDesiredWidth(holder.talk_all.getText().toString(), 0, holder.talk_all.getText().length(), p) > (mapWidth * 4)) {//超过4行
                    holder.talk.setVisibility(View.VISIBLE);
                    holder.talk_all.setVisibility(View.GONE);
                    holder.moreBtn.setVisibility(View.VISIBLE);
                } else {
                    holder.talk.setVisibility(View.GONE);
                    holder.talk_all.setVisibility(View.VISIBLE);
                    holder.moreBtn.setVisibility(View.GONE);
                }

                // Marking the holder measured stops later rebinds at this position from resetting
                // the view the user chose.
                holder.isInit = true;
            }

            final ViewHolder holder3 = holder;
            // Reads the flag first to decide which view to show, then flips the button label and
            // finally the flag. Two taps return the row to the collapsed view and the original
            // label.
            holder.moreBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder3.isShowShortText) {
                        holder3.talk.setVisibility(View.GONE);
                        holder3.talk_all.setVisibility(View.VISIBLE);
                    } else {
                        holder3.talk.setVisibility(View.VISIBLE);
                        holder3.talk_all.setVisibility(View.GONE);
                    }

                    toogleMoreButton(holder3.moreBtn);
                    holder3.isShowShortText = !holder3.isShowShortText;
                }
            });
        }

        holder.time.setText(mUserInfo.getTime());
        holder.time.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((TDActivity) mContext).mListView.mGestureDetector.onTouchEvent(event);
                return false;
            }
        });
        // The delete control shows only when the post's id matches the current SDK user. INVISIBLE
        // rather than GONE keeps its space in the layout.
        if (mUserInfo.getId().equals(ChatSDK.Instance().getCurrentUser()))
            holder.delete.setVisibility(View.VISIBLE);
        else
            holder.delete.setVisibility(View.INVISIBLE);

        holder.delete.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((TDActivity) mContext).mListView.mGestureDetector.onTouchEvent(event);
                return false;
            }
        });
        // Asks 确认删除吗？ (confirm delete?). Only 确定 (OK) acts. 取消 (cancel) has an empty handler, and
        // the dialog closes itself.
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(mContext)
                        .setTitle("确认删除吗？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Sends the post's talkId to app/deleteTalkV2.action on a worker
                                // thread. A failure only shows the server's error text and leaves
                                // the list unchanged.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        //删除朋友圈信息
                                        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                                        params.add(new BasicNameValuePair("talkId", mUserInfo.getTalkId()));
                                        HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper("app/deleteTalkV2.action", params, false);

                                        if (state.getState()) {
                                            // The item is removed from the backing list on the UI
                                            // thread once the server confirms the delete. The local
                                            // database rows for the talk and its news are removed
                                            // here, and a failure there does not stop the update.

                                            try {
                                                WorkRingTalkDBWapper.getInstance().deleteTalkByTalkId(mUserInfo.getTalkId());
                                                WorkRingNewStuationWapper.getInstance().deleteNewSituationByTalkId(mUserInfo.getTalkId());
                                            } catch (Throwable throwable) {

                                            }

                                            ((TDActivity) mContext).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Removes the post by object rather than by index,
                                                    // so the right post is dropped even if positions
                                                    // shifted while the request ran.
                                                    mList.remove(mUserInfo);
                                                    refresh();
                                                    Toast.makeText(mContext, "删除成功", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        } else {
                                            ((TDActivity) mContext).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(mContext, state.getErrInfo(), Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }
                                    }
                                }).start();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        })
                        .show()
                        .setCanceledOnTouchOutside(true);
            }
        });
        // The row position is stored as the comment button's view id. showMore and its listeners
        // read it back with v.getId() to find the post.
        holder.btnComment.setId(position);
        holder.btnComment.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((TDActivity) mContext).mListView.mGestureDetector.onTouchEvent(event);
                return false;
            }
        });
        // Opens or closes the shared like and comment popup next to this button.
        holder.btnComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMore(v);
            }
        });

        //==============================图片九宫格=======================================

        if (mList != null && mList.size() > 0) {
            // Column width is computed from the full display width, not from the list's own width.
            int parentWidth = ((TDActivity)mContext).getWindowManager().getDefaultDisplay().getWidth();

            int maxTextWidth = 0;
            // The same fixed 82 dp side padding used for the text width, converted to pixels by
            // DisplayUtil.
            int pading = DisplayUtil.dip2px(mContext, 82);

            // Grid cells are separated by 1 px both ways.
            int divide = 1;  //图片九宫格之间的间隔
            // Four pictures use two columns, giving a 2x2 layout. Every other count uses three.
            // The column width is the same in both branches: (screen − padding) / 3 − 1, for
            // example (1080 − 246) / 3 − 1 = 277 px.
            if (mUserInfo.getUi().size() == 4) {
                maxTextWidth = (parentWidth - pading) / 3 - 1;
                holder.gridView.setNumColumns(2);
                holder.gridView.setColumnWidth(maxTextWidth);
                holder.gridView.setHorizontalSpacing(divide);
                holder.gridView.setVerticalSpacing(divide);
            } else {
                maxTextWidth = (parentWidth - pading) / 3 - 1;
                holder.gridView.setNumColumns(3);
                holder.gridView.setColumnWidth(maxTextWidth);
                holder.gridView.setHorizontalSpacing(divide);
                holder.gridView.setVerticalSpacing(divide);
            }

            // The grid's id carries the row position. The item handlers find the post with
            // getItem(parent.getId()).
            holder.gridView.setId(position);
            holder.gridView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    ((TDActivity) mContext).mListView.mGestureDetector.onTouchEvent(event);
                    return false;
                }
            });
            holder.gridView.setVisibility(View.VISIBLE);

            // A new grid adapter is made on every bind, over the post's picture list. It also
            // supplies the thumbnail URLs handed to the viewer.
            final MyGridAdapter myGridAdapter = new MyGridAdapter(mUserInfo.getUi(), mContext);
            holder.gridView.setAdapter(myGridAdapter);

            holder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // For each picture in order, urls takes the entry's urls field and thumbUrls
                    // takes the grid adapter's URL at the same index, so both arrays line up with
                    // the cells.
                    UserInfo oneInfo = getItem(parent.getId());
                    String[] urls = new String[oneInfo.getUi().size()];
                    String[] thumbUrls = new String[oneInfo.getUi().size()];
                    for (int i = 0; i < oneInfo.getUi().size(); i++) {
                        urls[i] = oneInfo.getUi().get(i).urls;
                        thumbUrls[i] = myGridAdapter.getItemUrl(i);
                    }

                    // Here position is the tapped cell, not the row. It becomes the starting index
                    // in the image viewer.
                    imageBrower(position, oneInfo.getId(), urls, thumbUrls);
                }
            });

            // Long press on a picture offers only 收藏 (collect). The URL is read when the item is
            // chosen and sent as collection.pics with the poster's id to
            // app/collectionTalk.action.
            holder.gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                    new AlertDialog.Builder(mContext)
                            .setItems(new String[]{"收藏"}, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    final String url = getItem(parent.getId()).getUi().get(position).getUrls();
                                    if (i == 0) {
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
                                                pairs.add(new BasicNameValuePair("collection.fromId", mUserInfo.getId()));
                                                pairs.add(new BasicNameValuePair("collection.pics", url));

                                                HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper("app/collectionTalk.action", pairs, false);
                                                if (state.getState()) {
                                                    ((TDActivity) mContext).runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(mContext, "收藏成功", Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                } else {
                                                    ((TDActivity) mContext).runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(mContext, state.getErrInfo(), Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                }
                                            }
                                        }).start();
                                    }
                                }
                            }).show().setCanceledOnTouchOutside(true);
                    return true;
                }
            });

            ((TDActivity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    myGridAdapter.notifyDataSetChanged();
                }
            });
        }
        //========================点赞和评论--start===========================
        HorizontalListViewAdapter horizontalAdapter = new HorizontalListViewAdapter(mContext);
        horizontalAdapter.setData(mUserInfo.praises);

        // With at least one like, the likes line is built by addClickPart and uses
        // LinkMovementMethod so its ClickableSpans receive taps. With none, the area is INVISIBLE
        // and keeps its space.
        if (mUserInfo.praises.size() > 0) {
            holder.goodRL.setVisibility(View.VISIBLE);
            holder.goodListView.setMovementMethod(LinkMovementMethod.getInstance());
            holder.goodListView.setText(addClickPart(mUserInfo.praises), TextView.BufferType.SPANNABLE);
        } else {
            holder.goodRL.setVisibility(View.INVISIBLE);
        }

        // Comments from every MsgSet are flattened in order into one list, so a row index in
        // comment_container counts across all sets. With no sets, an empty list is bound so a
        // recycled row shows no old comments.
        CommentAdapter commentAdapter = new CommentAdapter(mContext);
        if (mUserInfo.getMsgSets().size() > 0) {
            List<Msg> msgList = new ArrayList();
            for (int i = 0; i < mUserInfo.getMsgSets().size(); i++) {
                List<Msg> msgListchild = mUserInfo.getMsgSets().get(i).getMsgs();
                for (int j = 0; j < msgListchild.size(); j++) {
                    msgList.add(msgListchild.get(j));
                }
            }
            commentAdapter.setData(msgList);
        } else {
            commentAdapter.setData(new ArrayList<Msg>());
        }

        holder.comment_container.setAdapter(commentAdapter);
        holder.comment_container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((TDActivity) mContext).mListView.mGestureDetector.onTouchEvent(event);
                return false;
            }
        });
        // The comment list's id carries the row position. Its click handler passes that id to
        // setFriendNO as the post index.
        holder.comment_container.setId(position);
        holder.comment_container.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // A comment tap reports the post position, the comment index and the tapped row's
                // on-screen rectangle to setFriendNO, then shows or hides the keyboard. Any
                // exception is caught and the tap is ignored.
                try {
                    int comment_group_position = parent.getId();
                    Rect rect = new Rect();
                    view.getGlobalVisibleRect(rect);
                    ((TDActivity) mContext).setFriendNO(comment_group_position, position, rect);
                    // getPos resolves the comment for this index. A null result is handled like
                    // someone else's comment, and the keyboard opens.
                    Msg msg = mUserInfo.getPos(position);
                    if (msg != null) {
                        // The comment's fromId is compared with the own username. A match hides
                        // the keyboard, any other author shows it.
                        if (msg.getFromId().equals(COMMON_DATA.myUserInfo.getUsername())) {
                            //是自己则不需要弹出键盘
                            ((TDActivity) mContext).hideKeyboard();
                        } else {
                            //是别人就弹出
                            ((TDActivity) mContext).showKeyboard();
                        }
                    } else {
                        //没有对应评论也弹出
                        ((TDActivity) mContext).showKeyboard();
                    }
                } catch (Throwable throwable) {
                }
            }
        });
        holder.comment_container.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position, long id) {
                // Own comments, whose fromId equals the own username, get copy and delete.
                // Comments by others get copy only. An exception anywhere here is caught and false
                // is returned, leaving the long click unhandled.
                try {
                    final Msg msg = mUserInfo.getPos(position);
                    view.setBackgroundColor(Color.GRAY);
                    if (msg.getFromId().equals(COMMON_DATA.myUserInfo.getUsername())) {
                        new AlertDialog.Builder(mContext).setItems(new String[]{"复制", "删除"}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                view.setBackgroundColor(Color.WHITE);
                                if (i == 0) {
                                    ClipboardManager copy = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                    copy.setText(msg.getContext());
                                } else {
                                    // Posts the comment's id, under the parameter name talkId, to
                                    // app/deleteCommentV2.action. On success the local row is
                                    // deleted with errors ignored, the comment is dropped with
                                    // removePos and the list refreshes. On failure a network hint
                                    // toast appears.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            //删除评论
                                            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                                            params.add(new BasicNameValuePair("talkId", msg.getId()));
                                            HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper("app/deleteCommentV2.action", params, false);

                                            if (state.getState()) {
                                                try {
                                                    //删除本地评论
                                                    Msg theMsg = mUserInfo.getPos(position);
                                                    WorkRingCommentDBWapper.getInstance().deleteCommentByCommentId(theMsg.getId());
                                                } catch (Throwable e) {
                                                }

                                                // removePos runs on the worker thread. Only refresh
                                                // and the toast are posted to the UI thread.
                                                mUserInfo.removePos(position);
                                                ((TDActivity) mContext).runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        refresh();
                                                        Toast.makeText(mContext, "删除评论成功", Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            } else {
                                                ((TDActivity) mContext).runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(mContext, "删除评论失败,请检查网络连接", Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }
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
                        view.setBackgroundColor(Color.GRAY);
                        new AlertDialog.Builder(mContext).setItems(new String[]{"复制"}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                view.setBackgroundColor(Color.WHITE);
                                if (i == 0) {
                                    ClipboardManager copy = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                    copy.setText(msg.getContext());
                                }
                            }
                        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                view.setBackgroundColor(Color.WHITE);
                            }
                        }).show().setCanceledOnTouchOutside(true);
                    }
                    return true;
                } catch (Throwable throwable) {
                }
                return false;
            }
        });
        // Redraws the comment list after its adapter and handlers are bound.
        commentAdapter.refresh();
        //========================点赞和评论--end===========================
        return convertView;
    }

    /**
     * Builds the likes line: a like icon over a placeholder character, then the likers' names
     * joined by ", ", each colored green without underline through a ClickableSpan, then a count.
     * A name is the ChatSDK user's nickname when known, otherwise the name stored on the praise.
     * The list must not be empty, because lastIndexOf would return −1 and substring would throw.
     */
    private SpannableStringBuilder addClickPart(List<Praise> praises) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < praises.size(); i++) {
            User clickUser = ChatSDK.Instance().getUserByUserId(praises.get(i).userId);
            if (clickUser != null) {
                sb.append(clickUser.getNick() + ", ");
            } else {
                sb.append(praises.get(i).name + ", ");
            }
        }
        // Drops the trailing ", " added after the last name.
        String clickStr = sb.substring(0, sb.lastIndexOf(", "));

        //形成用","分割的字符串
        //最终效果是: "点赞图标"  名字  名字...
        ImageSpan imageSpan = new ImageSpan(mContext, R.drawable.friendring_praise, ImageSpan.ALIGN_BASELINE);

        // The one placeholder character is covered by the image span. Every name offset below is
        // shifted by its length, 1.
        SpannableString spanString = new SpannableString("0");
        spanString.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableStringBuilder ss = new SpannableStringBuilder(spanString);
        ss.append(clickStr);

        //得到点赞的个数
        String[] tempStr = clickStr.split(", ");
        if (tempStr.length > 0) {

            for (int i = 0; i < tempStr.length; i++) {
                String tempStr_i = tempStr[i];
                // Example: names Ann and Bo give clickStr "Ann, Bo" and text "0Ann, Bo". Ann spans
                // 1 to 4, and Bo, found at 5 in clickStr, spans 6 to 8.
                int startIndex = clickStr.indexOf(tempStr_i) + spanString.length();
                ss.setSpan(new ClickableSpan() {
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(mContext.getResources().getColor(R.color.green)); //设置文字颜色
                        ds.setUnderlineText(false); //去掉下划线
                    }

                    // Tapping a name does nothing. The span only supplies the color and the
                    // removed underline.
                    @Override
                    public void onClick(View widget) {
                    }
                }, startIndex, startIndex + tempStr_i.length(), 0);
            }
        }

        // Appends 等N位好友觉得很赞 (N friends like this), where N is the number of names split from
        // clickStr.
        ss.append("等" + tempStr.length + "位好友觉得很赞");
        return ss;
    }


    /**
     * 图片浏览
     *
     * @param position  图片的位置
     * @param userId    发布者的userId
     * @param urls      所有图片的url
     * @param thumbUrls 所有缩略图的url
     */
    private void imageBrower(int position, String userId, String[] urls, String[] thumbUrls) {
        // Sends the full and thumbnail URL arrays, the start index and the poster's id as extras
        // under fixed keys, and the viewer must read those same keys.
        Intent intent = new Intent(mContext, ImagePagerActivity.class);
        intent.putExtra("image_urls", urls);
        //传递缩略图的url
        intent.putExtra("image_thumurls", thumbUrls);
        intent.putExtra("image_index", position);
        intent.putExtra("image_user", userId);
        mContext.startActivity(intent);
    }


    /**
     * Toggles the shared popup beside the anchor, the comment button whose id holds the row
     * position. When hidden, the popup is shown with its like label set to 取消 (cancel) if the own
     * username is already among the post's praises, or 赞 (like) otherwise. When showing, it is
     * dismissed. The like and comment listeners are replaced on every call so they act on this
     * anchor's row.
     */
    private void showMore(final View v) {
        if (mMorePopupWindow == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View contentView = inflater.inflate(R.layout.layout_more, null, false);
            mMorePopupWindow = new PopupWindow(contentView,
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // A non-null background lets the popup handle touches outside its area and dismiss
            // itself on them.
            mMorePopupWindow.setBackgroundDrawable(new BitmapDrawable());
            mMorePopupWindow.setOutsideTouchable(true);//响应区域外的touch事件
            mMorePopupWindow.setTouchable(true);//响应区域内的touch事件

            // Measure specs of 0 are UNSPECIFIED, so the content reports its natural wrap-content
            // size.
            contentView.measure(0, 0);
            mShowMorePopupWindowWidth = contentView.getMeasuredWidth();
            mShowMorePopupWindowHeight = contentView.getMeasuredHeight();
        }
        if (mMorePopupWindow.isShowing() == false) {
            int offset = v.getHeight();
            // Shifted left by its own width, and up by half of popup height plus anchor height,
            // which centers it vertically on the anchor. Example: with a 60 px anchor and a 100 px
            // popup the y offset is −80, so the top lands 20 px above the anchor and both centers
            // meet.
            mMorePopupWindow.showAsDropDown(v, -mShowMorePopupWindowWidth, -(mShowMorePopupWindowHeight + offset) / 2);
            UserInfo userInfo = getItem(v.getId());
            boolean isPraised = false;
            for (int i = 0; i < userInfo.praises.size(); i++) {
                Praise praise = userInfo.praises.get(i);
                if (praise.userId.equals(COMMON_DATA.myUserInfo.getUsername())) {
                    isPraised = true;
                    break;
                }
            }
            if (isPraised) {
                ((TextView) (mMorePopupWindow.getContentView().findViewById(R.id.like))).setText("取消");
            } else {
                ((TextView) (mMorePopupWindow.getContentView().findViewById(R.id.like))).setText("赞");
            }
        } else {
            mMorePopupWindow.dismiss();
        }
        View contentView2 = mMorePopupWindow.getContentView();
        final TextView likeBtn = (TextView) contentView2.findViewById(R.id.like);
        final TextView commentBtn = (TextView) contentView2.findViewById(R.id.comment);
        // The synchronized modifier locks only this listener instance, which is created fresh on
        // each showMore call.
        likeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public synchronized void onClick(View view) {
                if (mMorePopupWindow.isShowing()) mMorePopupWindow.dismiss();

                final int position = v.getId();
                final UserInfo mUserInfo = getItem(position);

                Rect rect = new Rect();
                view.getGlobalVisibleRect(rect);
                ((TDActivity) mContext).setFriendNO(position, -1, rect);

                boolean isPraised = false;
                int praisedPos = 0;
                // Finds the own like, if any. The index found is reused later on the worker thread
                // to remove that praise.
                for (int i = 0; i < mUserInfo.praises.size(); i++) {
                    Praise praise = mUserInfo.praises.get(i);
                    if (praise.userId.equals(COMMON_DATA.myUserInfo.getUsername())) {
                        isPraised = true;
                        praisedPos = i;
                        break;
                    }
                }

                if (isPraised) {//取消
                    final int iPos = praisedPos;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

                            UserInfo tempInfo = mList.get(position);
                            String fatherId = tempInfo.getTalkId();
                            params.add(new BasicNameValuePair("talkId", fatherId));
                            // Unliking posts only the post's talkId to app/deletePraiseV2.action.
                            HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper("app/deletePraiseV2.action", params, false);

                            if (state.getState()) {
                                try {
                                    // The praise at the remembered index is deleted from the local
                                    // database with errors ignored, then removed from the post,
                                    // and the list refreshes. An exception in this block is
                                    // printed, and then no refresh or toast follows.
                                    Praise praise = mUserInfo.praises.get(iPos);
                                    try {
                                        //从数据库中删除赞
                                        WorkRingPraiseDBWapper.getInstance().deletePraiseByPraiseId(praise.id);
                                    } catch (Throwable e) {
                                    }
                                    mUserInfo.praises.remove(iPos);
                                    //取消自己赞
                                    ((TDActivity) mContext).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            refresh();
                                            Toast.makeText(mContext, "取消赞", Toast.LENGTH_SHORT).show();
                                        }
                                    });

                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    ((TDActivity) mContext).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A failure still refreshes, so the row redraws from
                                            // its unchanged praise list.
                                            refresh();
                                            Toast.makeText(mContext, "取消赞失败，请检查网络设置", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }).start();

                } else {//点赞
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String id = "";
                            String pubTime = "";
                            String updateTime = "";
                            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                            // Liking posts the post's talkId to app/praiseTalk.action on a worker
                            // thread.
                            String fatherId = mUserInfo.getTalkId();

                            params.add(new BasicNameValuePair("talkId", fatherId));
                            HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper("app/praiseTalk.action", params, false);

                            if (state.getState()) {
                                try {
                                    // The response's data object gives the new praise id. pubtime
                                    // and updatetime are optional and stay empty strings when
                                    // absent. If data or id cannot be read, the praise is still
                                    // added locally with an empty id.
                                    JSONObject data = state.resultData().getJSONObject("data");
                                    //点赞的返回数据
                                    id = data.getString("id");
                                    try {
                                        pubTime = data.getString("pubtime");
                                        updateTime = data.getString("updatetime");
                                    } catch (Throwable e) {
                                    }
                                } catch (Throwable e) {
                                }
                                //自己的点赞也是存成赞数据
                                Praise praise = new Praise();
                                praise.id = id;
                                praise.talkId = fatherId;
                                praise.time = pubTime;
                                praise.updateTime = updateTime;
                                praise.name = COMMON_DATA.myUserInfo.getNick();
                                praise.userId = COMMON_DATA.myUserInfo.getUsername();
                                // The new praise is appended in memory and inserted into the local
                                // database before the refresh is posted. The next showMore then
                                // labels the button 取消.
                                mUserInfo.praises.add(praise);
                                //本地数据库的保存的赞也要更新
                                WorkRingPraiseDBWapper.getInstance().insertPraise(praise);

                                ((TDActivity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        refresh();  //全部刷新一次
                                        Toast.makeText(mContext, "点赞", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else {
                                //失败也全部刷新一次
                                ((TDActivity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        refresh();
                                        Toast.makeText(mContext, "点赞失败,请检查网络连接", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }).start();
                }
            }
        });
        commentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses the popup, reports the post position with −1 as the comment index and
                // the comment button's rectangle, then opens the keyboard for a new comment.
                if (mMorePopupWindow.isShowing()) mMorePopupWindow.dismiss();
                int position = v.getId();
                Rect rect = new Rect();
                v.getGlobalVisibleRect(rect);
                ((TDActivity) mContext).setFriendNO(position, -1, rect);
                ((TDActivity) mContext).showKeyboard();
            }
        });
    }


    /**
     * Flips the label between 全文 (full text) and 收起 (collapse). Any label other than 全文, including
     * 收起, becomes 全文.
     */
    private void toogleMoreButton(final Button btn) {
        String curString = (String) btn.getText();
        String strAll = "全文";
        if (strAll.equals(curString)) {
            curString = "收起";
        } else {
            curString = strAll;
        }
        btn.setText(curString);
    }

    /**
     * The same four-line decision as in getView, but by the laid-out line count. It gives a
     * meaningful result only after textView has been laid out, since getLineCount is 0 before
     * then. Returns true when the collapsed view is chosen.
     */
    private boolean mesureDescription(final TextView talk, final TextView textView) {
        //超过4行时显示talk，否则显示textView
        if (textView.getLineCount() > 4) {
            talk.setVisibility(View.VISIBLE);
            textView.setVisibility(View.GONE);
            return true;
        } else {
            talk.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
            return false;
        }
    }

    int textViewMaxWidth() {
        // Reads the display width from the window manager service instead of the activity, so it
        // needs only a Context.
        int parentWidth = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();

        int maxTextWidth = 0;
        int pading = DisplayUtil.dip2px(mContext, 82);
        // Example: a 1080 px screen with the padding converted to 246 px gives 834 px.
        maxTextWidth = (parentWidth - pading);

        return maxTextWidth;
    }

    /**
     * True when the pointer stayed within 1 px on each axis and at least longPressTime ms passed
     * since the down event. Example: a down at (10, 10) at 1000 ms and a move to (10.5, 10) at
     * 1600 ms give offsets 0.5 and 0 and an interval of 600 ≥ 500, so true. A move to (12, 10)
     * fails on X however long the hold.
     */
    static boolean isLongPressed(float lastX, float lastY, float thisX, float thisY, long lastDownTime, long thisEventTime, long longPressTime) {
        float offsetX = Math.abs(thisX - lastX);
        float offsetY = Math.abs(thisY - lastY);
        long intervalTime = thisEventTime - lastDownTime;
        if (offsetX <= 1 && offsetY <= 1 && intervalTime >= longPressTime) {
            return true;
        }
        return false;
    }
}
