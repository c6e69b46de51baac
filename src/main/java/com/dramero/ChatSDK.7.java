package com.dramero;

import android.content.Context;
import com.dramero.db.ChatRecordWapper;
import com.dramero.db.ConversationDBWapper;
import com.dramero.db.UserDao;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the in-memory conversation, contact, role and department caches. Every conversation lives
 * both in its per-type map and in the combined conversationList, keyed by the same id.
 */
public class ChatSDK extends Thread {

    private Map<String, User> otherMap = new HashMap<>();
    private List<User> specialContactList = new ArrayList<>();
    private static Map<String, Conversation> conversationList;
    private static Map<String, Conversation> chatConversationList;
    private static Map<String, Conversation> deviceConversationList;
    private static Map<String, Conversation> groupConversationList;
    private Map<String, Conversation> roomConversationList;
    private static ContactListener contactListener;
    private static NewSituationListener newSituationListener;
    private Context m_context;

    private long waitTodoCount;

    static Map<String, Role> roleMap;
    static Map<String, Department> departmentMap;
    static UpdateTime updateTime;

    /**
     * Drops the id only from its per-type map. The combined list and the database row are left in
     * place; the three-argument overload clears those too.
     */
    public void deleteConversation(String id, ChatType chatType) {
        switch (chatType) {
            case Chat:
                chatConversationList.remove(id);
                break;
            case Chat2OtherResource:
                deviceConversationList.remove(id);
                break;
            case GroupChat:
                groupConversationList.remove(id);
                break;
            case ChatRoom:
                this.roomConversationList.remove(id);
                break;
            default:
                break;
        }
    }

    /**
     * Returns the cached conversation, or creates one, and registers it in both the per-type map
     * and the combined list. Lookups by id therefore always return a non-null conversation once
     * created.
     */
    public Conversation getConversation(String id, ChatType chatType) {
        Conversation conversation = null;
        switch (chatType) {
            case Chat:
                conversation = (Conversation) chatConversationList.get(id);
                if (conversation == null) {
                    User user = ChatSDK.Instance().getUserByUserId(id);
                    if (user != null) {
                        conversation = new Conversation(user.getUsername(), user.getNick(), chatType, 0);
                        synchronized (chatConversationList) {
                            chatConversationList.put(id, conversation);
                        }
                        synchronized (ChatSDK.conversationList) {
                            ChatSDK.conversationList.put(id, conversation);
                        }
                    } else {
                        // An unknown user still gets a conversation, with the id as its name and
                        // an empty nick.
                        conversation = new Conversation(id, "", chatType, 0);
                        synchronized (chatConversationList) {
                            chatConversationList.put(id, conversation);
                        }
                        synchronized (ChatSDK.conversationList) {
                            ChatSDK.conversationList.put(id, conversation);
                        }
                    }
                }
                break;
            case Chat2OtherResource:
                conversation = (Conversation) deviceConversationList.get(id);
                if (conversation == null) {
                    // All other-device conversations share this fixed display name, whatever the
                    // id.
                    conversation = new Conversation(id, "我的电脑", chatType, 0);
                    synchronized (deviceConversationList) {
                        deviceConversationList.put(id, conversation);
                    }
                    synchronized (ChatSDK.conversationList) {
                        ChatSDK.conversationList.put(id, conversation);
                    }
                }
                break;
            case GroupChat:
                conversation = (Conversation) groupConversationList.get(id);
                if (conversation == null) {
                    Group group = (Group) ChatSDK.Instance().getAllGroups().get(id);
                    if (group != null) {
                        conversation = new Conversation(group.getGroupId(), group.getGroupName(), chatType, 0);
                        synchronized (groupConversationList) {
                            groupConversationList.put(id, conversation);
                        }
                        synchronized (ChatSDK.conversationList) {
                            ChatSDK.conversationList.put(id, conversation);
                        }
                    } else {
                        // A group not in the local group list still gets a conversation, with an
                        // empty name.
                        conversation = new Conversation(id, "", chatType, 0);
                        synchronized (groupConversationList) {
                            groupConversationList.put(id, conversation);
                        }
                        synchronized (ChatSDK.conversationList) {
                            ChatSDK.conversationList.put(id, conversation);
                        }
                    }
                }
                break;
            case ChatRoom:
                Conversation roomConversation = (Conversation) this.roomConversationList.get(id);
                if (roomConversation == null) {
                    Group roomGroup = (Group) ChatSDK.Instance().getAllGroups().get(id);
                    roomConversation = new Conversation(roomGroup.getGroupId(), roomGroup.getGroupName(), chatType, 0);
                    synchronized (this.roomConversationList) {
                        this.roomConversationList.put(id, roomConversation);
                    }
                    synchronized (ChatSDK.conversationList) {
                        ChatSDK.conversationList.put(id, roomConversation);
                    }
                }
                conversation = roomConversation;
                break;
            default:
                conversation = (Conversation) chatConversationList.get(id);
                if (conversation == null) {
                    User user = ChatSDK.Instance().getUserByUserId(id);
                    conversation = new Conversation(user.getUsername(), user.getNick(), chatType, 0);
                    synchronized (chatConversationList) {
                        chatConversationList.put(id, conversation);
                    }
                    synchronized (ChatSDK.conversationList) {
                        ChatSDK.conversationList.put(id, conversation);
                    }
                }
                break;
        }
        return conversation;
    }

    /**
     * Record and database deletions are best effort: their exceptions are swallowed, and the
     * in-memory maps are cleared regardless. ChatRoom records are never deleted here.
     */
    public void deleteConversation(String id, ChatType chatType, boolean deleteRecords) {
        if (deleteRecords)
            try {
                if (chatType == ChatType.Chat) {
                    ChatRecordWapper.getInstance().deleteRecordsByUserName(id);
                } else if (chatType == ChatType.Chat2OtherResource) {
                    ChatRecordWapper.getInstance().deleteRecordsByUserName(id);
                } else if (chatType == ChatType.GroupChat) {
                    ChatRecordWapper.getInstance().deleteRecordsByGroupName(id);
                }
            } catch (Exception e) {
            }
        try {
            ConversationDBWapper.getInstance().deleteConversationById(id, chatType);
        } catch (Exception e) {
        }
        synchronized (ChatSDK.conversationList) {
            ChatSDK.conversationList.remove(id);
        }
        switch (chatType) {
            case Chat:
                chatConversationList.remove(id);
                break;
            case Chat2OtherResource:
                deviceConversationList.remove(id);
                break;
            case GroupChat:
                groupConversationList.remove(id);
                break;
            case ChatRoom:
                this.roomConversationList.remove(id);
                break;
            default:
                // Unlisted chat types are assumed to be stored in the single-chat map, matching
                // getConversation's default branch.
                chatConversationList.remove(id);
        }
    }

    /**
     * Loads from the database only while the combined map is empty. If the read fails, the list
     * stays empty and the load is retried on the next call instead of being cached.
     */
    public Map<String, Conversation> getAllConversations() {
        if (ChatSDK.conversationList.size() == 0) {
            List<ConversationDBWapper.ConversationType> list = new ArrayList<>();
            try {
                list = ConversationDBWapper.getInstance().getConversation();
            } catch (Exception e) {
            }
            Iterator<ConversationDBWapper.ConversationType> iterator = list.iterator();
            while (iterator.hasNext()) {
                ConversationDBWapper.ConversationType entity = iterator.next();
                Conversation conversation = null;
                if (entity.chatType == ChatType.Chat) {
                    User user = Instance().getUserByUserId(entity.id);
                    // A known user's current nick takes priority over the name stored with the
                    // conversation.
                    conversation = user != null ? new Conversation(entity.id, user.getNick(), entity.chatType, entity.unread) : new Conversation(entity.id, entity.name, entity.chatType, entity.unread);
                } else if (entity.chatType == ChatType.Chat2OtherResource) {
                    // The conversation is built for the current user, but it is keyed by the
                    // stored id.
                    conversation = new Conversation(ChatSDK.getCurrentUser(), "我的电脑", entity.chatType, entity.unread);
                } else {
                    Group group = (Group) Instance().getAllGroups().get(entity.id);
                    if (group != null)
                        conversation = new Conversation(group.getGroupId(), group.getGroupName(), entity.chatType, entity.unread);
                    else
                        conversation = new Conversation(entity.id, entity.name, entity.chatType, entity.unread);
                }
                if (entity.chatType == ChatType.Chat) {
                    synchronized (chatConversationList) {
                        chatConversationList.put(entity.id, conversation);
                    }
                    synchronized (ChatSDK.conversationList) {
                        ChatSDK.conversationList.put(entity.id, conversation);
                    }
                    continue;
                }
                if (entity.chatType == ChatType.Chat2OtherResource) {
                    synchronized (deviceConversationList) {
                        deviceConversationList.put(entity.id, conversation);
                    }
                    synchronized (ChatSDK.conversationList) {
                        ChatSDK.conversationList.put(entity.id, conversation);
                    }
                    continue;
                }
                // Every type other than Chat and Chat2OtherResource, ChatRoom included, ends up in
                // groupConversationList.
                conversation.getLastMessage();
                synchronized (groupConversationList) {
                    groupConversationList.put(entity.id, conversation);
                }
                synchronized (ChatSDK.conversationList) {
                    ChatSDK.conversationList.put(entity.id, conversation);
                }
            }
        }
        return ChatSDK.conversationList;
    }

    public static Map<String, Role> getRoleMap() {
        return roleMap;
    }

    public long getWaitTodoCount() {
        return waitTodoCount;
    }

    public void setWaitTodoCount(long waitTodoCount) {
        this.waitTodoCount = waitTodoCount;
    }

    /**
     * Rebuilt whenever the map is empty, so clearing it restores the five fixed entries on the
     * next call.
     */
    public Map<String, User> getSpecialContactMap() {
        if (otherMap == null || otherMap.size() == 0) {
            initSpecialContactMap();
        }
        return otherMap;
    }

    public List<User> getSpecialContactList() {
        if (specialContactList == null || specialContactList.size() == 0) {
            initSpecialContactList();
        }
        return specialContactList;
    }

    /**
     * These entries are placeholders keyed by their username, not real users. The keys must match
     * the usernames in initSpecialContactList.
     */
    private void initSpecialContactMap() {
        //群组
        User user = new User();
        user.setUsername("item_groups");
        user.setNick("群聊");
        user.setHeader("");
        otherMap.put("item_groups", user);
        //工作圈
        User user1 = new User();
        user1.setUsername("item_friends_circle");
        user1.setNick("工作圈");
        user1.setHeader("");
        otherMap.put("item_friends_circle", user1);
        //新的动态
        User user2 = new User();
        user2.setUsername("item_newsituation_circle");
        user2.setNick("新的动态");
        user2.setHeader("");
        otherMap.put("item_newsituation_circle", user2);
        //新的朋友
        User user3 = new User();
        user3.setUsername("item_new_friends");
        user3.setNick("新的朋友");
        user3.setHeader("");
        otherMap.put("item_new_friends", user3);
        //我的朋友
        User user4 = new User();
        user4.setUsername("item_my_friends");
        user4.setNick("我的朋友");
        user4.setHeader("");
        otherMap.put("item_my_friends", user4);
    }

    /**
     * Each entry is inserted at index 0, so the final order is the reverse of insertion:
     * item_new_friends, item_newsituation_circle, item_friends_circle, item_my_friends,
     * item_groups.
     */
    private void initSpecialContactList() {
        User user = new User();
        user.setUsername("item_groups");
        user.setNick("群聊");
        user.setHeader("");
        specialContactList.add(0, user);

        User user4 = new User();
        user4.setUsername("item_my_friends");
        user4.setNick("我的朋友");
        user4.setHeader("");
        specialContactList.add(0, user4);

        User user1 = new User();
        user1.setUsername("item_friends_circle");
        user1.setNick("工作圈");
        user1.setHeader("");
        specialContactList.add(0, user1);

        User user2 = new User();
        user2.setUsername("item_newsituation_circle");
        user2.setNick("新的动态");
        user2.setHeader("");
        specialContactList.add(0, user2);

        User user3 = new User();
        user3.setUsername("item_new_friends");
        user3.setNick("新的朋友");
        user3.setHeader("");
        specialContactList.add(0, user3);

    }

    public synchronized UpdateTime getUpdateTime() {
        return updateTime;
    }

    public void freshUI() {
        if (contactListener != null)
            contactListener.onContactFresh();
    }

    public void freshTodoUI() {
        if (newSituationListener != null)
            newSituationListener.onWorkFlowUpdateUnread();
    }

    public void freshStatUI() {
        if (newSituationListener != null)
            newSituationListener.onStatData();
    }

    /**
     * Runs the sync steps in a fixed order and stops at the first one that fails. The combined
     * update times are written back only when every step succeeds, so a failed run repeats from
     * the same watermarks next time. Any exception, including errors, is printed and reported as
     * false.
     */
    public synchronized boolean Async(boolean forceGroups) {
        try {
            UserDao userDao = new UserDao(m_context);
            updateTime = userDao.getUpdateTime(getCurrentUser());
            // org
            if (!roleList(updateTime.getDepartLastTime()))
                return false;
            // departList also stores the update time itself, so the department watermark can
            // advance even if a later step fails.
            if (!departList(updateTime.getDepartLastTime()))
                return false;

            // 通用部分
            if (!blackList(updateTime.getBlackLastTime()))
                return false;
            if (!friendList2C(updateTime.getFriendLastTime()))
                return false;
            if (!friendList(updateTime.getUserLastTime()))
                return false;
            if (!groupList(updateTime.getGroupLastTime(), forceGroups))
                return false;

            userDao.replaceUpdateTime(updateTime);
            return true;
        } catch (Throwable ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Static synchronized methods lock on ChatSDK.class, while Async locks on the instance. The
     * two kinds of method therefore do not exclude each other.
     */
    public synchronized static boolean departList(String lastTime) {
        List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
        list.add(new BasicNameValuePair("lastTime", lastTime));
        HttpRequestionState httpRequestionState = HTTPUtil.HTTPRequstionWrapper("app/getOrglistExt.action",
                list, false, false);
        if (!httpRequestionState.getState())
            return false;
        JSONArray jsonData;

        try {
            UserDao userDao = new UserDao(ChatSDK.Instance().getContext());
            UpdateTime updateTime = ChatSDK.Instance().getUpdateTime();
            jsonData = httpRequestionState.jsonObject.getJSONArray("data");
            for (int i = 0; i < jsonData.length(); i++) {
                JSONObject data = jsonData.getJSONObject(i);
                Department department = new Department();
                department.setDepartId(data.getString("orgId"));
                department.setDepartName(data.getString("name"));
                department.setParentDepartId(data.getString("parentOrgId"));
                // The watermark is compared as text, so it only advances correctly if the server
                // sends fixed-width timestamps. For example, "2020-01-10" sorts after
                // "2020-01-09", but "9" would sort after "10".
                String departUpdateTime = data.getString("updateTime");
                int orderNO = 0;
                try {
                    // A missing or non-numeric orderNO is not an error; the department keeps order
                    // 0.
                    orderNO = data.getInt("orderNO");
                } catch (Throwable ex) {
                }
                department.setDepartOrder(orderNO);
                // 更新update time
                if (!StringUtils.isEmpty(departUpdateTime)) {
                    if (departUpdateTime.compareTo(updateTime.getDepartLastTime()) > 0)
                        updateTime.setDepartLastTime(departUpdateTime);
                }
                // Only "1" keeps a department. Any other value removes it from both the map and
                // the database, so this delta feed also delivers deletions.
                String isValid = data.getString("isValid");
                if (!StringUtils.isEmpty(isValid) && isValid.equals("1")) {
                    departmentMap.put(department.getDepartId(), department);
                    userDao.saveDepartment(department);
                } else {
                    departmentMap.remove(department.getDepartId());
                    userDao.deleteDepartment(department.getDepartId());
                }
            }
            userDao.replaceUpdateTime(updateTime);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Every count field is required. A missing key aborts with false, and any fields assigned
     * before it keep their new values.
     */
    public synchronized static boolean todoCount() {
        HttpRequestionState httpRequestionState = HTTPUtil.HTTPRequstionWrapper4OA("restapi/count/getAllTotalCount", new ArrayList<>(), false);
        if (!httpRequestionState.getState())
            return false;

        // parse json
        try {
            JSONObject data = httpRequestionState.jsonObject.getJSONObject("obj");
            COMMON_DATA.todoTotalCount = data.getLong("todoTotalCount");
            COMMON_DATA.copytoTotalCount = data.getLong("copytoTotalCount");
            COMMON_DATA.mailTotalCount = data.getLong("mailTotalCount");
            COMMON_DATA.todoCalendarCount = data.getLong("todoCalendarCount");
            COMMON_DATA.todoWorkTaskCount = data.getLong("todoWorkTaskCount");
            COMMON_DATA.workReportCount = data.getLong("workReportCount");
            COMMON_DATA.todoImportantThingCount = data.getLong("todoImportantThingCount");

            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    public synchronized static boolean statAll() {
        HttpRequestionState httpRequestionState = HTTPUtil.HTTPRequstionWrapper4OA("restapi/count/statAll", new ArrayList<>(), false);
        if (!httpRequestionState.getState())
            return false;

        // parse json
        try {
            JSONObject data = httpRequestionState.jsonObject.getJSONObject("obj");
            COMMON_DATA.allCustomerCount = data.getLong("allCustomerCount");
            COMMON_DATA.allNewCustomerCount = data.getLong("allNewCustomerCount");
            COMMON_DATA.myCustomerCount = data.getLong("myCustomerCount");
            COMMON_DATA.myNewCustomerCount = data.getLong("myNewCustomerCount");

            COMMON_DATA.totalCount2Sales = data.getLong("totalCount2Sales");
            COMMON_DATA.myTotalCount2Sales = data.getLong("myTotalCount2Sales");

            COMMON_DATA.totalPrice2Sales = data.getDouble("totalPrice2Sales");
            COMMON_DATA.totalInvoice2Sales = data.getDouble("totalInvoice2Sales");
            COMMON_DATA.totalPayment2Sales = data.getDouble("totalPayment2Sales");
            COMMON_DATA.myTotalPrice2Sales = data.getDouble("myTotalPrice2Sales");
            COMMON_DATA.myTotalInvoice2Sales = data.getDouble("myTotalInvoice2Sales");
            COMMON_DATA.myTotalPayment2Sales = data.getDouble("myTotalPayment2Sales");

            COMMON_DATA.totalPrice2Purchases = data.getDouble("totalPrice2Purchases");
            COMMON_DATA.totalInvoice2Purchases = data.getDouble("totalInvoice2Purchases");
            COMMON_DATA.totalPaymentMoney2Purchases = data.getDouble("totalPaymentMoney2Purchases");
            COMMON_DATA.totalPaymentIntegral2Purchases = data.getDouble("totalPaymentIntegral2Purchases");
            COMMON_DATA.totalPayment2Purchases = data.getDouble("totalPayment2Purchases");
            COMMON_DATA.myTotalPrice2Purchases = data.getDouble("myTotalPrice2Purchases");
            COMMON_DATA.myTotalInvoice2Purchases = data.getDouble("myTotalInvoice2Purchases");
            COMMON_DATA.myTotalPaymentMoney2Purchases = data.getDouble("myTotalPaymentMoney2Purchases");
            COMMON_DATA.myTotalPaymentIntegral2Purchases = data.getDouble("myTotalPaymentIntegral2Purchases");
            COMMON_DATA.myTotalPayment2Purchases = data.getDouble("myTotalPayment2Purchases");

            return true;
        } catch (Throwable ex) {
        }

        return false;
    }

    public static boolean roleList(String lastTime) {
        // Takes the same lock as the static synchronized methods, so role and department loads
        // never overlap.
        synchronized (ChatSDK.class) {
            HttpRequestionState httpRequestionState = HTTPUtil.HTTPRequstionWrapper4OA("restapi/role/roleList", new ArrayList<>(), false);
            if (!httpRequestionState.getState())
                return false;

            // parse json
            try {
                JSONArray jsonArray = httpRequestionState.jsonObject.getJSONArray("obj");
                // The map is cleared before parsing, so a malformed entry leaves it holding only
                // the roles read before the failure.
                roleMap.clear();
                JSONObject jsonObject = null;
                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonObject = (JSONObject) jsonArray.get(i);
                    String id = jsonObject.getString("id");
                    String name = jsonObject.getString("name");
                    Role role = new Role();
                    role.roleId = id;
                    role.roleName = name;
                    roleMap.put(role.roleId, role);
                }
                return true;
            } catch (Throwable ex) {
                return false;
            }

        }
    }
}
