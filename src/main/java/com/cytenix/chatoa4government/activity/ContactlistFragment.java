/*
 * Builds the contacts screen from three parts: a short list of fixed entry rows identified by
 * sentinel usernames such as item_groups, an organisation tree of departments and users, and a
 * full-screen search popup. The tree comes from initDatas, which flattens the SDK's departments
 * and users into sorted OrgBean records with integer ids and parent ids; refresh rebuilds it
 * whenever the fragment becomes visible. A tap on either list resolves a username either to a
 * feature screen or, through the SDK's local user lookup, to a one-to-one chat. Tapping the query
 * bar slides the content up and opens the popup. Each keystroke there starts a background search
 * whose results are posted back to the UI thread as adapter sections, and dismissing the popup
 * slides everything back.
 */
package com.cytenix.chatoa4government.activity;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.tree.Node;
import com.tree.TreeListViewAdapter;
import com.tree.bean.OrgBean;
import com.wr.ui.NSActivity;
import com.wr.ui.WRActivity;
import com.dramero.COMMON_DATA;
import com.dramero.ChatSDK;
import com.dramero.ChatType;
import com.dramero.DepartOrUser;
import com.dramero.Department;
import com.dramero.Group;
import com.dramero.SearchItem;
import com.dramero.SearchType;
import com.dramero.User;
import com.dramero.db.AreaInfoWapper;
import com.dramero.db.ChatRecordWapper;
import com.dramero.db.UserDao;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.mail.MailActivity;
import com.cytenix.chatoa4government.adapter.ContactAdapter;
import com.cytenix.chatoa4government.adapter.OrgTreeAdapter;
import com.cytenix.chatoa4government.adapter.SearchAdapter;
import com.cytenix.chatoa4government.adapter.SearchItemAdapter;
import com.cytenix.chatoa4government.db.DBAddresser;
import com.cytenix.chatoa4government.db.DBMail;
import com.cytenix.chatoa4government.db.DBProtocol;
import com.cytenix.chatoa4government.domain.mail.Addresser;
import com.cytenix.chatoa4government.domain.mail.Protocol;
import com.cytenix.chatoa4government.friend.FriendListActivity;
import com.cytenix.chatoa4government.friend.NewFriendsMsgActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

/**
 * 通讯人列表
 */
public class ContactlistFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, PopupWindow.OnDismissListener {
    public static final String TAG = "ContactlistFragment";
    private ListView listView;
    /**
     * Mirrors the last value passed to onHiddenChanged; onResume refreshes unread counts only
     * while this is false. It starts false, so the first resume always refreshes.
     */
    private boolean hidden;
    private RelativeLayout rl_title;
    private LinearLayout ll_fragment_contact_list;
    View progressBar;
    private ListView mTree;

    /**
     * Adapter over the SDK's special contact list; its rows carry the sentinel usernames that the
     * list's item click listener dispatches on.
     */
    private ContactAdapter adapter;
    /**
     * Tree adapter for mTree, replaced by a new instance on every refresh. The tree click
     * listeners read and cast this field at click time, so they always use the newest adapter. It
     * stays null if construction in onActivityCreated throws.
     */
    private TreeListViewAdapter mAdapter;
    /**
     * Flat node records for the tree, cleared and refilled by initDatas; the same list object is
     * handed to each new OrgTreeAdapter.
     */
    private List<OrgBean> mDatas = new ArrayList<>();

    private User toBeProcessUser;
    private String toBeProcessUsername;
    private EditText searchEditText;
    private TextView cancelTextView;
    private ListView filterListView;
    /**
     * Adapter currently shown in the search popup. It is replaced on every text change, and
     * onItemClick reads positions from whichever instance this field holds.
     */
    private SearchAdapter searchAdapter;
    ImageButton clearSearch;
    /**
     * Full-screen search popup built once in onActivityCreated; every dismissal reaches resetUI
     * through onDismiss.
     */
    private PopupWindow popupWindow;
    /**
     * Row of shortcut buttons shown while the search text is empty; the text watcher swaps it with
     * filterListView.
     */
    private LinearLayout btnListLayout;

    TextView query;
    private TextView searchFriendTextView;
    private TextView searchRecordTextView;
    private TextView searchWorkRingTextView;

    //搜索控件
    private View searchView;
    Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contacts, container, false);
    }

    /**
     * Wires every view, adapter and listener. The early return for a state saved during an account
     * conflict leaves all of these fields unset.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 账号冲突后重建时不做初始化
        if (savedInstanceState != null && savedInstanceState.getBoolean("isConflict", false))
            return;
        // Kept in a field for the list's touch listener and for hideSoftKeyboard.
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        listView = (ListView) getView().findViewById(R.id.list);
        query = (TextView) getView().findViewById(R.id.query);
        query.setHint(R.string.search);
        query.setOnClickListener(this);
        rl_title = (RelativeLayout) getView().findViewById(R.id.rl_title_bar);
        ll_fragment_contact_list = (LinearLayout) getView().findViewById(R.id.ll_fragment_contact_list);
        // The upper list shows only the SDK's special contacts. Ordinary users appear in the
        // organisation tree instead, because initDatas filters the same sentinel keys out.
        adapter = new ContactAdapter(getActivity(), R.layout.row_contact, ChatSDK.Instance().getSpecialContactList());
        listView.setAdapter(adapter);
        mTree = (ListView) getView().findViewById(R.id.id_tree);
        // mDatas must be filled before the tree adapter is built from it.
        initDatas();
        try {
            // Any failure while building the tree adapter is only logged; mTree then receives
            // whatever mAdapter holds, which is null on first creation.
            mAdapter = new OrgTreeAdapter<OrgBean>(mTree, getActivity(), mDatas, 1);
            mAdapter.setOnTreeNodeClickListener(new TreeListViewAdapter.OnTreeNodeClickListener() {
                @Override
                public void onClick(Node node, int position) {
                    // Taps on non-leaf nodes do nothing here.
                    if (node.isLeaf()) {
                        // Maps the tree node id back to its OrgBean; a leaf that is an empty
                        // department fails the check below and is ignored.
                        OrgBean orgBean = ((OrgTreeAdapter<OrgBean>) mAdapter).getNodeId(node.getId());
                        if (orgBean != null && !orgBean.isDepartment()) {
                            // A user whose department id is 我的设备 and whose username is the
                            // logged-in user's opens a ChatActivity of type Chat2OtherResource
                            // addressed to the current account, not a friend chat.
                            if (orgBean.user.getDepartId().equals("我的设备") && orgBean.user.getUsername().equals(COMMON_DATA.myUserInfo.getUsername())) {
                                Intent intent = new Intent(getActivity(), ChatActivity.class);
                                intent.putExtra("chatType", ChatType.Chat2OtherResource.ordinal());
                                intent.putExtra("userId", ChatSDK.getCurrentUser());
                                intent.putExtra("userName", "我的电脑");
                                startActivity(intent);
                            } else {
                                // 进入聊天页面
                                String userId = "", userName = "", headUrl = "", sex = "", sign = "";
                                String area = "";
                                // The logged-in user is described from COMMON_DATA.myUserInfo.
                                // Anyone else must exist in the SDK's local user store; otherwise
                                // the tap is dropped.
                                if (orgBean.user.getUsername().equals(COMMON_DATA.myUserInfo.getUsername())) {
                                    userId = COMMON_DATA.myUserInfo.getUsername();
                                    userName = COMMON_DATA.myUserInfo.getNick();
                                    headUrl = COMMON_DATA.myUserInfo.getAvatar();
                                    sex = COMMON_DATA.myUserInfo.getSex();
                                    sign = COMMON_DATA.myUserInfo.getSign();
                                    area = AreaInfoWapper.getInstance().
                                            getAddress(COMMON_DATA.myUserInfo.getCountryId(), COMMON_DATA.myUserInfo.getProvinceId(), COMMON_DATA.myUserInfo.getCityId());
                                } else {
                                    User user = ChatSDK.Instance().getUserByUserId(orgBean.user.getUsername());
                                    if (user == null)
                                        return; // 本地联系人库中没有这个联系人的话,不做处理
                                    userId = user.getUsername();
                                    userName = user.getNick();
                                    headUrl = user.getAvatar();
                                    sex = user.sex;
                                    sign = user.sign;
                                    area = AreaInfoWapper.getInstance().
                                            getAddress(user.countryId, user.provinceId, user.cityId);
                                }
                                // FriendChatActivity receives the peer's display data as string
                                // extras; area is the address text that AreaInfoWapper resolves
                                // from the country, province and city ids.
                                startActivity(new Intent(getActivity(), FriendChatActivity.class).putExtra("userId", userId)
                                        .putExtra("userName", userName).putExtra("headUrl", headUrl).putExtra("sex", sex).putExtra("area", area).putExtra("signature", sign));
                            }
                        }
                    }
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
        mTree.setAdapter(mAdapter);

        // Rows whose username is a sentinel open the matching feature screen; any other row opens
        // a chat through the same self-or-other branch as the tree.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String strJsessionID = COMMON_DATA.strCookie;
                Intent intent;
                // The whole dispatch below keys on this username.
                String userId = adapter.getItem(position).getUsername();

                // The work-circle screen gets the session cookie as JSESSIONID and the logged-in
                // username as mobile.
                if ("item_friends_circle".equals(userId)) {
                    intent = new Intent(getActivity(), WRActivity.class);
                    intent.putExtra("JSESSIONID", strJsessionID);
                    intent.putExtra("title", "工作圈");
                    intent.putExtra("type", "0");
                    intent.putExtra("mobile", COMMON_DATA.myUserInfo.getUsername());
                    startActivity(intent);
                } else if ("item_new_friends".equals(userId)) {
                    // 申请与通知
                    User user = ChatSDK.Instance().getSpecialContactMap().get("item_new_friends");
                    user.setUnreadMsgCount(0);
                    startActivity(new Intent(getActivity(), NewFriendsMsgActivity.class));
                } else if ("item_newsituation_circle".equals(userId)) {
                    // 动态
                    intent = new Intent(getActivity(), NSActivity.class);
                    intent.putExtra("title", "新的动态");
                    User user = ChatSDK.Instance().getSpecialContactMap().get("item_newsituation_circle");
                    if (user != null)
                        user.setUnreadMsgCount(0);
                    startActivity(intent);
                } else if ("item_my_friends".equals(userId)) {
                    // 我的好友
                    User user = ChatSDK.Instance().getSpecialContactMap().get("item_my_friends");
                    user.setUnreadMsgCount(0);
                    startActivity(new Intent(getActivity(), FriendListActivity.class));
                } else if ("item_groups".equals(userId)) {
                    // 群聊
                    startActivity(new Intent(getActivity(), GroupsActivity.class));
                } else if ("item_disks".equals(userId)) {
                    // 网络硬盘
                    startActivity(new Intent(getActivity(), NetDiskActivity.class));
                } else if ("item_email".equals(userId)) {
                    // 邮箱
                    String username = ChatSDK.getCurrentUser() + "@mail.company.example";
                    // Every tap registers the mail account again: the address is the current
                    // username at the mail domain and the password is the chat login password.
                    // IMAP on port 143 and SMTP on port 25 are stored before MailActivity is
                    // started with the same credentials.
                    String password = ChatSDK.getCurrentPassword();
                    Protocol incomingProtocol = new Protocol("imap", "mail.company.example", "143", false);
                    Protocol outgoingProtocol = new Protocol("smtp", "mail.company.example", "25", false);
                    Addresser addresser = new Addresser(username, password, username, true, incomingProtocol, outgoingProtocol);
                    DBAddresser.getInstance().addAddresser(addresser);
                    DBMail.getInstance().createTable(addresser);
                    DBProtocol.getInstance(ChatSDK.Instance().getContext()).addProtocol(incomingProtocol);
                    DBProtocol.getInstance(ChatSDK.Instance().getContext()).addProtocol(outgoingProtocol);
                    intent = new Intent(getActivity(), MailActivity.class);
                    intent.putExtra("title", "邮箱");
                    intent.putExtra("userId", username);
                    intent.putExtra("password", password);
                    startActivity(intent);
                } else {
                    // 进入聊天页面
                    String userId1 = "", userName1 = "", headUrl1 = "", sex1 = "", sign1 = "";
                    String area1 = "";
                    // Same self-or-other branch as the tree listener; a user missing from the
                    // local store makes the tap a no-op.
                    if (adapter.getItem(position).getUsername().equals(COMMON_DATA.myUserInfo.getUsername())) {
                        userId1 = COMMON_DATA.myUserInfo.getUsername();
                        userName1 = COMMON_DATA.myUserInfo.getNick();
                        headUrl1 = COMMON_DATA.myUserInfo.getAvatar();
                        sex1 = COMMON_DATA.myUserInfo.getSex();
                        sign1 = COMMON_DATA.myUserInfo.getSign();
                        area1 = AreaInfoWapper.getInstance().
                                getAddress(COMMON_DATA.myUserInfo.getCountryId(), COMMON_DATA.myUserInfo.getProvinceId(), COMMON_DATA.myUserInfo.getCityId());
                    } else {
                        User user = ChatSDK.Instance().getUserByUserId(adapter.getItem(position).getUsername());
                        if (user == null)
                            return; // 本地联系人库中没有这个联系人的话,不做处理
                        userId1 = user.getUsername();
                        userName1 = user.getNick();
                        headUrl1 = user.getAvatar();
                        sex1 = user.sex;
                        sign1 = user.sign;
                        area1 = AreaInfoWapper.getInstance().
                                getAddress(user.countryId, user.provinceId, user.cityId);
                    }
                    startActivity(new Intent(getActivity(), FriendChatActivity.class).putExtra("userId", userId1)
                            .putExtra("userName", userName1).putExtra("headUrl", headUrl1).putExtra("sex", sex1).putExtra("area", area1).putExtra("signature", sign1));
                }
            }
        });
        // Hides the soft keyboard when the list is touched, unless the window's soft input mode is
        // already SOFT_INPUT_STATE_HIDDEN.
        listView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 隐藏软键盘
                if (getActivity().getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
                    if (getActivity().getCurrentFocus() != null)
                        inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                }
                // Returning false leaves the touch unconsumed, so scrolling and item clicks still
                // work.
                return false;
            }
        });

        progressBar = getView().findViewById(R.id.progress_bar);

        //搜索初始化
        searchView = LayoutInflater.from(getActivity()).inflate(R.layout.popup_window_search, null);
        // The popup's views come from a separately inflated layout, not from the fragment's own
        // view, so they are looked up on searchView.
        searchEditText = (EditText) searchView.findViewById(R.id.popup_window_et_search);
        searchEditText.setFocusable(true);
        // Every edit runs a fresh search, and the results arrive asynchronously as sections
        // appended to a new SearchAdapter.
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty query shows the shortcut buttons and any text shows the results list.
                // btnListLayout and filterListView are assigned further down in this method,
                // before any text can be typed.
                if (s.toString().equals("")) {
                    btnListLayout.setVisibility(View.VISIBLE);
                    filterListView.setVisibility(View.GONE);
                } else {
                    btnListLayout.setVisibility(View.GONE);
                    filterListView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                final FragmentActivity activity = getActivity();
                // A new adapter for each keystroke. The worker thread below writes only to this
                // captured instance, so a slow search for an older query fills an adapter that is
                // no longer displayed instead of mixing into the current one.
                final SearchAdapter currentAdapter = new SearchAdapter(activity);
                searchAdapter = currentAdapter;
                // Text watcher callbacks run on the UI thread, where runOnUiThread runs the task
                // at once. The field and the displayed adapter therefore change together before
                // the worker starts.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        filterListView.setAdapter(searchAdapter);
                        searchAdapter.notifyDataSetChanged();
                    }
                });
                // The worker runs five lookups in a fixed order and posts one UI task per
                // non-empty result. Tasks posted from one thread run in order, so sections appear
                // as contacts, groups, friend records, group records, then work circle.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Contact matches come from the local UserDao; each user becomes a
                        // SEARCH_CONTACT item showing nick, avatar and signature.
                        Map<String, com.dramero.User> tmpContactList = new UserDao(activity).getContactList(s.toString());
                        List<SearchItem> searchItems = new ArrayList<SearchItem>();
                        Iterator it = tmpContactList.values().iterator();

                        while (it.hasNext()) {
                            com.dramero.User user = (com.dramero.User) it.next();
                            SearchItem item = new SearchItem(SearchType.SEARCH_CONTACT);
                            item.setUserName(user.getNick());
                            item.setUserId(user.getUsername());
                            item.setHeadUrl(user.getAvatar());
                            item.setDesc(user.sign);
                            searchItems.add(item);
                        }
                        if (searchItems.size() > 0) {
                            final List<SearchItem> finalSearchItems = searchItems;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    currentAdapter.addSection("联系人", new SearchItemAdapter(activity, 0, R.layout.row_search, finalSearchItems));
                                    currentAdapter.notifyDataSetChanged();
                                }
                            });
                        }


                        // Group matches are filtered by the SDK on the same text, and group items
                        // carry an empty description.
                        Map<String, Group> groups = ChatSDK.Instance().getAllGroups(s.toString());
                        List<SearchItem> groupItems = new ArrayList<SearchItem>();
                        Iterator iter = groups.values().iterator();
                        while (iter.hasNext()) {
                            Group group = (Group) iter.next();
                            SearchItem item = new SearchItem(SearchType.SEARCH_GROUP);
                            item.setUserName(group.getGroupName());
                            item.setUserId(group.getGroupId());
                            item.setHeadUrl(group.getGroupPicUrl());
                            item.setDesc("");
                            groupItems.add(item);
                        }
                        if (groupItems.size() > 0) {
                            final List<SearchItem> finalGroupItems = groupItems;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    currentAdapter.addSection("群", new SearchItemAdapter(activity, 0, R.layout.row_groupsearch, finalGroupItems));
                                    currentAdapter.notifyDataSetChanged();
                                }
                            });
                        }


                        // A failure in either chat-record search is swallowed and leaves that list
                        // empty, so its section is simply left out.
                        List<SearchItem> listData = new ArrayList<SearchItem>();
                        try {
                            listData = ChatRecordWapper.getInstance().getRecordsByAllContent(s.toString());
                        } catch (Exception ex) {
                        }
                        if (listData.size() > 0) {
                            final List<SearchItem> finalListData = listData;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    currentAdapter.addSection("好友聊天记录", new SearchItemAdapter(activity, 0, R.layout.row_search, finalListData));
                                    currentAdapter.notifyDataSetChanged();
                                }
                            });
                        }

                        List<SearchItem> groupListData = new ArrayList<SearchItem>();
                        try {
                            groupListData = ChatRecordWapper.getInstance().getGroupRecordsByAllContent(s.toString());
                        } catch (Exception ex) {
                        }
                        if (groupListData.size() > 0) {
                            final List<SearchItem> finalListData = groupListData;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    currentAdapter.addSection("群聊天记录", new SearchItemAdapter(activity, 0, R.layout.row_groupsearch, finalListData));
                                    currentAdapter.notifyDataSetChanged();
                                }
                            });
                        }

                        // The work-circle section always holds exactly one item, named 搜索:
                        // followed by the query, so the size check below always passes.
                        // onItemClick strips that prefix to recover the query.
                        List<SearchItem> workRingListData = new ArrayList<SearchItem>();
                        SearchItem item = new SearchItem(SearchType.SEARCH_WORKRING);
                        item.setUserName("搜索:" + s.toString());
                        workRingListData.add(item);
                        if (workRingListData.size() > 0) {
                            final List<SearchItem> finalListData = workRingListData;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    currentAdapter.addSection("搜索工作圈", new SearchItemAdapter(activity, 0, R.layout.row_search, finalListData));
                                    currentAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                }).start();
            }
        });
        cancelTextView = (TextView) searchView.findViewById(R.id.popup_window_tv_cancel);
        cancelTextView.setOnClickListener(this);

        // Item clicks on the results list go to this fragment's onItemClick.
        filterListView = (ListView) searchView.findViewById(R.id.popup_window_lv);
        // Starts with an empty adapter so the list has one before the first keystroke.
        searchAdapter = new SearchAdapter(getActivity());
        filterListView.setAdapter(searchAdapter);
        filterListView.setOnItemClickListener(this);
        btnListLayout = (LinearLayout) searchView.findViewById(R.id.popup_window_btnlist);

        //设置popupwindow
        popupWindow = new PopupWindow(searchView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Focusable and outside-touchable with a background drawable, the popup is dismissed by
        // outside touches and the back key, and each dismissal calls onDismiss.
        popupWindow.setFocusable(true);//点击外部popueWindow消失
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOnDismissListener(this);

        searchFriendTextView = searchView.findViewById(R.id.popup_window_tv_contactlist);
        // The three shortcut buttons open SearchActivity with a search type; see onClick.
        searchFriendTextView.setOnClickListener(this);
        searchRecordTextView = searchView.findViewById(R.id.popup_window_tv_record);
        searchRecordTextView.setOnClickListener(this);
        searchWorkRingTextView = searchView.findViewById(R.id.popup_window_tv_workring);
        searchWorkRingTextView.setOnClickListener(this);
    }

    /**
     * Rebuilds mDatas as a flat parent-pointer tree. Node 1 is a synthetic 我的设备 department at the
     * root and node 2 is ChatSDK.myDevice under it. Every real department and user then gets an id
     * from 3 upward in sorted-key order, each keyed by parent id, a padded hex order and its own
     * id, so that siblings sort by their order value.
     */
    private void initDatas() {
        // Cleared first, because refresh calls this again on the same list.
        mDatas.clear();
        int cid = 0;

        Map<String, Department> depList = ChatSDK.Instance().getAllDepartments();
        Map<String, User> allUsers = ChatSDK.Instance().getAllUsers();
        Map<String, User> realUsers = new HashMap<String, User>();
        Iterator<String> iter = allUsers.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            // Sentinel usernames belong to the upper list, not to the tree.
            if (key.equals("item_email") || key.equals("item_disks") || key.equals("item_new_friends") || key.equals("item_new_friends") || key.equals("item_groups")
                    || key.equals("item_friends_circle") || key.equals("item_newsituation_circle") || key.equals("item_chatroom") || key.equals("item_robots") || key.equals("item_my_friends"))
                continue;
            else
                realUsers.put(key, allUsers.get(key));
        }
        // 按上级id + 补零的十六进制序号 + 自身id 排序
        Map<String, DepartOrUser> list = new TreeMap<String, DepartOrUser>();
        // The TreeMap key is parent id + preStr + own id. Example: a department with order 26,
        // parent D1 and id D7 gives hex 1a, padded to 0001a, so its key is D10001aD7.
        Iterator<String> iterDep = depList.keySet().iterator();
        while (iterDep.hasNext()) {
            String key = iterDep.next();
            Department department = depList.get(key);

            DepartOrUser departOrUser = new DepartOrUser();
            departOrUser.setId(department.getDepartId());
            departOrUser.setIsDepart(true);
            String parentDepartId = department.getParentDepartId();
            int order = department.getDepartOrder();
            String hexstring = Integer.toHexString(order);
            String preStr = "";
            // The padded segment is built only when the hex form has fewer than five digits;
            // otherwise preStr stays empty and the key is parent id plus own id.
            if (hexstring.length() < 5) {
                for (int i = 0; i < 5 - hexstring.length(); i++)
                    preStr += "0";
                preStr += hexstring;
            }
            list.put(parentDepartId + preStr + department.getDepartId(), departOrUser);
        }
        Iterator<String> iterUser = realUsers.keySet().iterator();
        while (iterUser.hasNext()) {
            String key = iterUser.next();

            User user = realUsers.get(key);
            // Users with an empty department id, or the text null, are filed under their CId. This
            // writes back into the User object from getAllUsers, and the parent lookup later in
            // this method reads the updated value.
            if (StringUtils.isEmpty(user.getDepartId()) || user.getDepartId().equals("null"))
                user.setDepartId(user.getCId());
            DepartOrUser departOrUser = new DepartOrUser();
            departOrUser.setId(user.getUsername());
            departOrUser.setIsDepart(false);
            String departId = user.getDepartId();
            int order = user.getOrderNO();
            String hexstring = Integer.toHexString(order);
            String preStr = "";
            if (hexstring.length() < 5) {
                for (int i = 0; i < 5 - hexstring.length(); i++)
                    preStr += "0";
                preStr += hexstring;
            }
            // Users follow the same key scheme with their department id and orderNO, so
            // departments and users under one parent interleave by order.
            list.put(departId + preStr + user.getUsername(), departOrUser);
        }
        Map<String, Integer> map = new HashMap<String, Integer>();
        Department department = new Department();
        department.setDepartId("我的设备");
        department.setDepartName("我的设备");
        department.setDepartDesc("我的设备");
        department.setDepartOrder(0);
        department.setParentDepartId("");
        // Fixed root for the own device. Ids 1 and 2 are taken, which is why cid continues at 3.
        mDatas.add(new OrgBean(1, 0, department));
        mDatas.add(new OrgBean(2, 1, ChatSDK.myDevice));
        cid = 3;
        // The first pass assigns ids in key order so that the second pass can find a parent's id
        // even when the parent sorts after its child.
        iter = list.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            DepartOrUser departOrUser = list.get(key);
            // Departments and users share this id-to-cid map.
            map.put(departOrUser.getId(), cid);

            cid++;
        }
        iter = list.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            DepartOrUser departOrUser = list.get(key);
            if (departOrUser.getIsDepart()) {
                department = depList.get(departOrUser.getId());
                // A department whose parent has no node, or whose parent id maps to its own cid,
                // becomes a root with parent 0.
                Integer parentCIDInteger = map.get(department.getParentDepartId());
                Integer cidInteger = map.get(department.getDepartId());
                if (parentCIDInteger == null || parentCIDInteger == cidInteger)
                    mDatas.add(new OrgBean(cidInteger, 0, department));
                else
                    mDatas.add(new OrgBean(cidInteger, parentCIDInteger, department));
            } else {
                User user = realUsers.get(departOrUser.getId());
                // A user whose department has no node is placed at the root.
                Integer parentCIDInteger = map.get(user.getDepartId());
                Integer cidInteger = map.get(user.getUsername());
                if (parentCIDInteger != null)
                    mDatas.add(new OrgBean(cidInteger, parentCIDInteger, user));
                else
                    mDatas.add(new OrgBean(cidInteger, 0, user));
            }
        }
    }

    /**
     * Does nothing unless the popup exists and is showing.
     */
    private void dismissPopupWindow() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Top of the visible window frame, measured just before the popup opens and used as its y
     * offset.
     */
    private int statusBarHeight;
    /**
     * Title bar height at the moment the search opens; resetUI slides back by the same distance.
     * It stays zero until showSearchBar runs.
     */
    private int moveHeight;
    private InputMethodManager inputMethodManager;


    /**
     * 获取状态栏的高度
     */
    private void getStatusBarHeight() {
        // The visible display frame starts below the status bar, so rect.top is taken as the
        // status bar's height.
        Rect rect = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        statusBarHeight = rect.top;
    }

    /**
     * Slides the content up by the title bar height over 300 ms, then hides the title and shows
     * the popup. Example: with a 48-pixel title, the content moves from 0 to -48 and the popup
     * appears at y = statusBarHeight.
     */
    private void showSearchBar() {
        getStatusBarHeight();
        moveHeight = rl_title.getHeight();
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, -moveHeight);
        translateAnimation.setDuration(300);
        ll_fragment_contact_list.startAnimation(translateAnimation);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Replaces the finished slide with a zero-distance animation; hiding the title
                // then moves the content up through layout rather than through animation.
                TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, 0);
                ll_fragment_contact_list.setAnimation(translateAnimation);
                rl_title.setVisibility(View.GONE);
                rl_title.setPadding(0, -moveHeight, 0, 0);
                // The popup opens only after the slide ends, so the title is already gone when it
                // appears.
                popupWindow.showAtLocation(ll_fragment_contact_list, 128, 0, statusBarHeight);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Dispatches by view id: the query bar, the popup's cancel and shortcut buttons, and the
        // error row.
        switch (v.getId()) {
            case R.id.query:
                showSearchBar();
                break;
            case R.id.popup_window_tv_cancel:
                dismissPopupWindow();
                break;
            case R.id.popup_window_tv_contactlist:
                intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("searchType", SearchType.SEARCH_CONTACT.ordinal());
                startActivity(intent);
                break;
            case R.id.popup_window_tv_record:
                intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("searchType", SearchType.SEARCH_AllHISTORY.ordinal());
                startActivity(intent);
                break;
            case R.id.popup_window_tv_workring:
                intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("searchType", SearchType.SEARCH_WORKRING.ordinal());
                startActivity(intent);
                break;
            case R.id.rl_error_item:
                // API levels above 10 use the generic settings action; older ones target the
                // settings component directly.
                if (Build.VERSION.SDK_INT > 10) {
                    intent = new Intent(Settings.ACTION_SETTINGS);
                } else {
                    intent = new Intent();
                    ComponentName component = new ComponentName("com.android.settings", "com.android.settings.Settings");
                    intent.setComponent(component);
                    intent.setAction("android.intent.action.VIEW");
                }
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.popup_window_lv:
                // Reads from searchAdapter, the adapter set for the latest query; only work-circle
                // items act here.
                SearchItem item = (SearchItem) searchAdapter.getItem(position);
                if (item.type == SearchType.SEARCH_WORKRING) {
                    Intent intent = new Intent(getActivity(), SearchActivity.class);
                    intent.putExtra("userId", item.getUserId());
                    // Example: the item named 搜索:abc sends abc as userName.
                    intent.putExtra("userName", item.getUserName().substring("搜索:".length()));
                    intent.putExtra("searchType", SearchType.SEARCH_WORKRING.ordinal());
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs for every dismissal, whether by the cancel button, an outside touch or the back key, so
     * the layout is restored in one place.
     */
    @Override
    public void onDismiss() {
        resetUI();
    }

    /**
     * Reverses showSearchBar: shows the title again and slides the content from -moveHeight back
     * to 0 over 300 ms.
     */
    private void resetUI() {
        rl_title.setPadding(0, 0, 0, 0);
        rl_title.setVisibility(View.VISIBLE);

        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, -moveHeight, 0);
        translateAnimation.setDuration(300);
        ll_fragment_contact_list.startAnimation(translateAnimation);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, 0);
                ll_fragment_contact_list.setAnimation(translateAnimation);
                rl_title.setPadding(0, 0, 0, 0);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    /**
     * Becoming visible rebuilds the whole tree, not just the unread counts.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        this.hidden = hidden;
        if (!hidden) {
            refresh();

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only unread counts are refreshed here; the tree is rebuilt by onHiddenChanged.
        if (!hidden) {
            refreshNofication();
        }
    }

    /**
     * Asks MainActivity to update its new-situation unread count, then redraws the upper list. Any
     * failure is swallowed, including a host that is not a MainActivity.
     */
    public void refreshNofication() {
        try {
            ((MainActivity) getActivity()).updateUnreadNewSituation();

            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        } catch (Throwable error) {

        }

    }

    /**
     * Recomputes mDatas and replaces the tree adapter on the UI thread, installing the same
     * leaf-click handling as onActivityCreated. Called on the UI thread, the task runs
     * immediately, so the outer catch also sees its failures; from another thread the catch covers
     * only the posting.
     */
    public void refresh() {
        try {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    adapter.notifyDataSetChanged();
                    // initDatas must run before the new adapter is created, because the adapter is
                    // built from mDatas.
                    initDatas();
                    try {
                        mAdapter = new OrgTreeAdapter<OrgBean>(mTree, getActivity(), mDatas, 1);
                        mAdapter.setOnTreeNodeClickListener(new TreeListViewAdapter.OnTreeNodeClickListener() {
                            @Override
                            public void onClick(Node node, int position) {
                                if (node.isLeaf()) {
                                    OrgBean orgBean = ((OrgTreeAdapter<OrgBean>) mAdapter).getNodeId(node.getId());
                                    if (orgBean != null && !orgBean.isDepartment()) {
                                        if (orgBean.user.getDepartId().equals("我的设备") && orgBean.user.getUsername().equals(COMMON_DATA.myUserInfo.getUsername())) {
                                            Intent intent = new Intent(getActivity(), ChatActivity.class);
                                            intent.putExtra("chatType", ChatType.Chat2OtherResource.ordinal());
                                            intent.putExtra("userId", ChatSDK.getCurrentUser());
                                            intent.putExtra("userName", "我的电脑");
                                            startActivity(intent);
                                        } else {
                                            // 进入聊天页面
                                            String userId = "", userName = "", headUrl = "", sex = "", sign = "";
                                            String area = "";
                                            if (orgBean.user.getUsername().equals(COMMON_DATA.myUserInfo.getUsername())) {
                                                userId = COMMON_DATA.myUserInfo.getUsername();
                                                userName = COMMON_DATA.myUserInfo.getNick();
                                                headUrl = COMMON_DATA.myUserInfo.getAvatar();
                                                sex = COMMON_DATA.myUserInfo.getSex();
                                                sign = COMMON_DATA.myUserInfo.getSign();
                                                area = AreaInfoWapper.getInstance().
                                                        getAddress(COMMON_DATA.myUserInfo.getCountryId(), COMMON_DATA.myUserInfo.getProvinceId(), COMMON_DATA.myUserInfo.getCityId());
                                            } else {
                                                User user = ChatSDK.Instance().getUserByUserId(orgBean.user.getUsername());
                                                if (user == null)
                                                    return; // 本地联系人库中没有这个联系人的话,不做处理
                                                userId = user.getUsername();
                                                userName = user.getNick();
                                                headUrl = user.getAvatar();
                                                sex = user.sex;
                                                sign = user.sign;
                                                area = AreaInfoWapper.getInstance().
                                                        getAddress(user.countryId, user.provinceId, user.cityId);
                                            }
                                            startActivity(new Intent(getActivity(), FriendChatActivity.class).putExtra("userId", userId)
                                                    .putExtra("userName", userName).putExtra("headUrl", headUrl).putExtra("sex", sex).putExtra("area", area).putExtra("signature", sign));
                                        }
                                    }
                                }
                            }
                        });
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    // If the constructor threw, mAdapter still holds the previous instance, which
                    // is set and redrawn over the refilled mDatas.
                    mTree.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();
                }
            });
        } catch (Throwable error) {
            error.printStackTrace();

        }

    }

    /**
     * Redraws the existing tree adapter without rebuilding mDatas; skipped while no adapter
     * exists.
     */
    public void refreshOnlineStatus() {
        try {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
        } catch (Exception e) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    public void showProgressBar(boolean bShow) {
        // Does nothing until onActivityCreated has found the progress bar.
        if (progressBar != null) {
            if (bShow) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 隐藏软键盘
     */
    void hideSoftKeyboard() {
        // Same check as the list's touch listener; relies on onActivityCreated having set
        // inputMethodManager.
        if (getActivity().getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getActivity().getCurrentFocus() != null)
                inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Records why state is being saved. isConflict makes onActivityCreated skip setup when the
     * fragment is recreated, and conflict wins when both conditions hold; account_removed is not
     * read in this class.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (((MainActivity) getActivity()).isConflict) {
            outState.putBoolean("isConflict", true);
        } else if (((MainActivity) getActivity()).getCurrentAccountRemoved()) {
            outState.putBoolean("account_removed", true);
        }
    }
}
