/*
 * Gives callers one object for locally stored contact data: sync timestamps, departments,
 * contacts, friends, the blacklist, groups and group members. Every method forwards one call to
 * the shared DemoDBManager instance and returns its result unchanged, so storage rules live in
 * that manager. The constructor passes the Context to onInit before any call can be made through
 * the instance. The public constants name tables and columns; the contact, friend, blacklist and
 * group-member tables reuse the same column strings, so one column name means the same field in
 * each.
 */
package com.dramero.db;

import android.content.Context;

import com.dramero.Department;
import com.dramero.Group;
import com.dramero.UpdateTime;
import com.dramero.User;

import java.util.List;
import java.util.Map;

/**
 * 联系人dao 类
 *
 */
public class UserDao {
    /**
     * Contact table name, spelled as it stands; the COLUMN_NAME constants that follow belong to
     * it.
     */
    public static final String TABLE_NAME = "uers";
    /**
     * Role codes are strings, not ints, so comparisons need String.equals: "1" owner, "2" admin,
     * "0" plain member.
     */
    public static final String GROUP_TYPE_OWNER = "1";
    public static final String GROUP_TYPE_ADMIN = "2";
    public static final String GROUP_TYPE_USER = "0";

    /**
     * Contact columns; the department column shares the string "departId" with DEPART_COLUMN_ID.
     */
    public static final String COLUMN_NAME_ID = "userId";
    public static final String COLUMN_NAME_TEL = "tel";
    public static final String COLUMN_NAME_NICK = "userName";
    public static final String COLUMN_NAME_AVATAR = "headUrl";
    public static final String COLUMN_NAME_DISK = "diskUrl";
    public static final String COLUMN_NAME_SKIN = "skin";
    public static final String COLUMN_NAME_EMAIL = "emailUrl";
    public static final String COLUMN_NAME_PUBEMAIL = "pubEmailUrl";
    public static final String COLUMN_NAME_SEX = "sex";
    public static final String COLUMN_NAME_SIGN = "sign";
    public static final String COLUMN_NAME_BGUrl = "bgUrl";
    public static final String COLUMN_NAME_UNREAD = "unread";
    public static final String COLUMN_NAME_ORDERNO = "orderNO";
    public static final String COLUMN_NAME_CountryId = "countryId";
    public static final String COLUMN_NAME_ProvinceId = "provinceId";
    public static final String COLUMN_NAME_CityId = "cityId";
    public static final String COLUMN_NAME_COMPANYID = "companyId";
    public static final String COLUMN_NAME_DEPARTMENTID = "departId";

    /**
     * Department table columns; departId is the same string the contact, friend, blacklist and
     * member tables use for their department column.
     */
    public static final String DEPART_TABLE_NAME = "departments";
    public static final String DEPART_COLUMN_ID = "departId";
    public static final String DEPART_COLUMN_ParentDepartId = "parentDepartId";
    public static final String DEPART_COLUMN_Name = "departName";
    public static final String DEPART_COLUMN_Desc = "departDesc";
    public static final String DEPART_COLUMN_DepartOrder = "departOrder";

    /**
     * Blacklist columns repeat the contact column strings one for one, so the same names address
     * the same fields in both tables.
     */
    public static final String BLACK_TABLE_NAME = "blacks";
    public static final String BLACK_COLUMN_NAME_ID = "userId";
    public static final String BLACK_COLUMN_NAME_TEL = "tel";
    public static final String BLACK_COLUMN_NAME_NICK = "userName";
    public static final String BLACK_COLUMN_NAME_AVATAR = "headUrl";
    public static final String BLACK_COLUMN_NAME_DISK = "diskUrl";
    public static final String BLACK_COLUMN_NAME_SKIN = "skin";
    public static final String BLACK_COLUMN_NAME_EMAIL = "emailUrl";
    public static final String BLACK_COLUMN_NAME_PUBEMAIL = "pubEmailUrl";
    public static final String BLACK_COLUMN_NAME_SEX = "sex";
    public static final String BLACK_COLUMN_NAME_SIGN = "sign";
    public static final String BLACK_COLUMN_NAME_BGUrl = "bgUrl";
    public static final String BLACK_COLUMN_NAME_UNREAD = "unread";
    public static final String BLACK_COLUMN_NAME_ORDERNO = "orderNO";
    public static final String BLACK_COLUMN_NAME_CountryId = "countryId";
    public static final String BLACK_COLUMN_NAME_ProvinceId = "provinceId";
    public static final String BLACK_COLUMN_NAME_CityId = "cityId";
    public static final String BLACK_COLUMN_NAME_COMPANYID = "companyId";
    public static final String BLACK_COLUMN_NAME_DEPARTMENTID = "departId";

    /**
     * Friend columns likewise mirror the contact columns one for one.
     */
    public static final String FRIEND_TABLE_NAME = "friends";
    public static final String FRIEND_COLUMN_NAME_ID = "userId";
    public static final String FRIEND_COLUMN_NAME_TEL = "tel";
    public static final String FRIEND_COLUMN_NAME_NICK = "userName";
    public static final String FRIEND_COLUMN_NAME_AVATAR = "headUrl";
    public static final String FRIEND_COLUMN_NAME_DISK = "diskUrl";
    public static final String FRIEND_COLUMN_NAME_SKIN = "skin";
    public static final String FRIEND_COLUMN_NAME_EMAIL = "emailUrl";
    public static final String FRIEND_COLUMN_NAME_PUBEMAIL = "pubEmailUrl";
    public static final String FRIEND_COLUMN_NAME_SEX = "sex";
    public static final String FRIEND_COLUMN_NAME_SIGN = "sign";
    public static final String FRIEND_COLUMN_NAME_BGUrl = "bgUrl";
    public static final String FRIEND_COLUMN_NAME_UNREAD = "unread";
    public static final String FRIEND_COLUMN_NAME_ORDERNO = "orderNO";
    public static final String FRIEND_COLUMN_NAME_CountryId = "countryId";
    public static final String FRIEND_COLUMN_NAME_ProvinceId = "provinceId";
    public static final String FRIEND_COLUMN_NAME_CityId = "cityId";
    public static final String FRIEND_COLUMN_NAME_COMPANYID = "companyId";
    public static final String FRIEND_COLUMN_NAME_DEPARTMENTID = "departId";

    /**
     * Group table columns; groupId is the same string as GROUPMEMBERS_COLUMN_GROUP_ID.
     */
    public static final String GROUP_TABLE_NAME = "groups";
    public static final String GROUP_COLUMN_NAME_ID = "groupId";
    public static final String GROUP_COLUMN_NAME_NICK = "groupName";
    public static final String GROUP_COLUMN_NAME_TYPE = "groupType";
    public static final String GROUP_COLUMN_NAME_AVATAR = "groupHeadUrl";
    public static final String GROUP_COLUMN_NAME_DESC = "groupDesc";


    /**
     * Member rows add groupId beside userId, plus type and createTime, and unlike contacts have no
     * unread or orderNO column.
     */
    public static final String GROUPMEMBERS_TABLE_NAME = "groupmembers";
    public static final String GROUPMEMBERS_COLUMN_NAME_ID = "userId";
    public static final String GROUPMEMBERS_COLUMN_GROUP_ID = "groupId";
    public static final String GROUPMEMBERS_COLUMN_NAME_TEL = "tel";
    public static final String GROUPMEMBERS_COLUMN_NAME_NICK = "userName";
    public static final String GROUPMEMBERS_COLUMN_NAME_TYPE = "type";
    public static final String GROUPMEMBERS_COLUMN_NAME_AVATAR = "headUrl";
    public static final String GROUPMEMBERS_COLUMN_NAME_DISK = "diskUrl";
    public static final String GROUPMEMBERS_COLUMN_NAME_SKIN = "skin";
    public static final String GROUPMEMBERS_COLUMN_NAME_EMAIL = "emailUrl";
    public static final String GROUPMEMBERS_COLUMN_NAME_PUBEMAIL = "pubEmailUrl";
    public static final String GROUPMEMBERS_COLUMN_NAME_SEX = "sex";
    public static final String GROUPMEMBERS_COLUMN_NAME_SIGN = "sign";
    public static final String GROUPMEMBERS_COLUMN_NAME_BGUrl = "bgUrl";
    public static final String GROUPMEMBERS_COLUMN_NAME_CountryId = "countryId";
    public static final String GROUPMEMBERS_COLUMN_NAME_ProvinceId = "provinceId";
    public static final String GROUPMEMBERS_COLUMN_NAME_CityId = "cityId";
    public static final String GROUPMEMBERS_COLUMN_NAME_COMPANYID = "companyId";
    public static final String GROUPMEMBERS_COLUMN_NAME_DEPARTMENTID = "departId";
    public static final String GROUPMEMBERS_COLUMN_NAME_CREATETIME = "createTime";

    /**
     * Sync-time table with a userId column and one last-time column each for users, groups, group
     * messages, user messages, own-device messages, departments, friends and the blacklist.
     */
    public static final String AsyncTime_TABLE_NAME = "AsyncTime";
    public static final String AsyncTime_COLUMN_ID = "userId";
    public static final String AsyncTime_COLUMN_UserLastTime = "userLastTime";
    public static final String AsyncTime_COLUMN_GroupLastTime = "groupLastTime";
    public static final String AsyncTime_COLUMN_GroupMessageLastTime = "groupMessageLastTime";
    public static final String AsyncTime_COLUMN_UserMessageLastTime = "userMessageLastTime";
    public static final String AsyncTime_COLUMN_MyDeviceMessageLastTime = "myDeviceMessageLastTime";
    public static final String AsyncTime_COLUMN_DepartLastTime = "departLastTime";
    public static final String AsyncTime_COLUMN_FriendLastTime = "friendLastTime";
    public static final String AsyncTime_COLUMN_BlackLastTime = "blackLastTime";

    /**
     * Each new UserDao calls onInit on the one shared manager, so every instance works against the
     * same store.
     */
    public UserDao(Context context) {
        DemoDBManager.getInstance().onInit(context);
    }

    /***
     * 保存表更新时间
     */
    public void replaceUpdateTime(UpdateTime time) {
        // Forwarded unchanged; this layer adds no checks and no caching.
        DemoDBManager.getInstance().replaceUpdateTime(time);
    }

    /***
     * 获取表更新时间表示
     */
    public UpdateTime getUpdateTime(String userId) {
        // The result comes straight from the manager for this userId; nothing is kept here.
        return DemoDBManager.getInstance().getUpdateTime(userId);
    }
    /***
     * 获取表更新计数
     */
    public long getUpdateCount(String userId) {
        // Same userId lookup as getUpdateTime, but the manager returns a primitive long.
        return DemoDBManager.getInstance().getUpdateCount(userId);
    }

    /**
     * 保存部门List
     * @param departList
     */
    public void replaceDepartmentList(List<Department> departList){
        // The manager method is named replaceDepartList; the list is handed over as given.
        DemoDBManager.getInstance().replaceDepartList(departList);
    }

    /**
     * 更新部门List
     * @param departList
     */
    public void updateDepartmentList(List<Department> departList){
        // Differs from replaceDepartmentList only in calling updateDepartList instead.
        DemoDBManager.getInstance().updateDepartList(departList);
    }

    /**
     * 删除部门
     * @param departId
     */
    public void deleteDepartment(String departId){
        // Removes by department id through deleteDepart.
        DemoDBManager.getInstance().deleteDepart(departId);
    }

    /**
     * 保存部门
     * @param department
     */
    public void saveDepartment(Department department){
        // Single-department save through saveDepart.
        DemoDBManager.getInstance().saveDepart(department);
    }

    /**
     * 获取部门列表
     */
    public Map<String, Department> getDepartmentList(){
        // The map and its keys come from getDepartList as the manager builds them.
        return DemoDBManager.getInstance().getDepartList();
    }

    /**
     * 保存用户list
     *
     * @param userList
     */
    public void replaceContactList(List<User> userList) {
        // Same replace pattern as departments, applied to contacts.
        DemoDBManager.getInstance().replaceContactList(userList);
    }
    /**
     * 更新用户list
     *
     * @param userList
     */
    public void updateContactList(List<User> userList) {
        // Update counterpart of replaceContactList, forwarded to updateContactList.
        DemoDBManager.getInstance().updateContactList(userList);
    }

    /***
     * 获取用户list
     */
    public Map<String, User> getContactList() {
        // Overload without an id; it maps to the manager's no-argument getContactList.
        return DemoDBManager.getInstance().getContactList();
    }
    /**
     * 获取用户list
     */
    public Map<String, User> getContactList(String userId) {
        // Overload taking userId, passed through to the matching manager overload.
        return DemoDBManager.getInstance().getContactList(userId);
    }

    /**
     * 删除一个联系人
     * @param userId
     */
    public void deleteContact(String userId){
        // Removes one contact by id through deleteContact.
        DemoDBManager.getInstance().deleteContact(userId);
    }

    /**
     * 保存一个联系人
     * @param user
     */
    public void saveContact(User user){
        // Saves one contact through saveContact.
        DemoDBManager.getInstance().saveContact(user);
    }

    /**
     * 保存好友list
     *
     * @param friendList 联系人中的好友
     */
    public void replaceFriendList(List<User> friendList) {
        // Friend list replace, same pattern as contacts.
        DemoDBManager.getInstance().replaceFriendList(friendList);
    }
    /**
     * 更新好友list
     *
     * @param friendList 联系人中的好友
     */
    public void updateFriendList(List<User> friendList) {
        // Friend list update through updateFriendList.
        DemoDBManager.getInstance().updateFriendList(friendList);
    }
    /***
     * 获取好友list
     */
    public Map<String, User> getFriendList() {
        // No-argument friend lookup, mirroring getContactList().
        return DemoDBManager.getInstance().getFriendList();
    }
    /***
     * 获取好友list
     */
    public Map<String, User> getFriendList(String userId) {
        // Friend lookup with userId, mirroring getContactList(String).
        return DemoDBManager.getInstance().getFriendList(userId);
    }

    /**
     * 删除一个好友
     * @param userId
     */
    public void deleteFriend(String userId){
        // Removes one friend by id.
        DemoDBManager.getInstance().deleteFriend(userId);
    }

    /**
     * 保存一个好友
     * @param user
     */
    public void saveFriend(User user){
        // Saves one friend.
        DemoDBManager.getInstance().saveFriend(user);
    }

    /**
     * 保存黑名单list
     *
     * @param blackList 联系人中的黑名单
     */
    public void replaceBlackList(List<User> blackList) {
        // Blacklist replace, same pattern as friends and contacts.
        DemoDBManager.getInstance().replaceBlackList(blackList);
    }
    /**
     * 更新黑名单list
     *
     * @param blackList 联系人中的黑名单
     */
    public void updateBlackList(List<User> blackList) {
        // Blacklist update through updateBlackList.
        DemoDBManager.getInstance().updateBlackList(blackList);
    }
    /***
     * 获取黑名单list
     */
    public Map<String, User> getBlackList() {
        // No-argument blacklist lookup.
        return DemoDBManager.getInstance().getBlackList();
    }
    /**
     * 获取黑名单list
     */
    public Map<String, User> getBlackList(String userId) {
        // Blacklist lookup with userId, passed to the matching overload.
        return DemoDBManager.getInstance().getBlackList(userId);
    }

    /**
     * 删除一个黑名单
     * @param userId
     */
    public void deleteBlack(String userId){
        // Removes one blacklisted user by id.
        DemoDBManager.getInstance().deleteBlack(userId);
    }

    /**
     * 保存一个黑名单
     * @param user
     */
    public void saveBlack(User user){
        // Saves one blacklisted user.
        DemoDBManager.getInstance().saveBlack(user);
    }

    /**
     * 保存群组
     *
     * @param group
     */
    public void replaceGroup(Group group) {
        // Forwards to replaceGroupInfo; one group per call, unlike the list methods above.
        DemoDBManager.getInstance().replaceGroupInfo(group);
    }
    /**
     * 更新群组
     *
     * @param group
     */
    public void updateGroup(Group group) {
        // Forwards to updateGroupInfo with the same single group.
        DemoDBManager.getInstance().updateGroupInfo(group);
    }
    /**
     * 获取群聊List
     */
    public Map<String,Group> getGroupList(){
        // The map comes straight from getGroupList.
        return DemoDBManager.getInstance().getGroupList();
    }
    /**
     * 获取群聊信息
     */
    public Group getGroup(String groupId){
        // Single-group lookup by id through getGroup.
        return DemoDBManager.getInstance().getGroup(groupId);
    }

    /**
     * 删除群组
     * @param groupId
     */
    public void deleteGroup(String groupId) {
        // The manager method is named deleteGroupInfo.
        DemoDBManager.getInstance().deleteGroupInfo(groupId);
    }
    /**
     * 删除群成员
     * @param groupId
     * @param memId
     */
    public void deleteGroupMember(String groupId,String memId) {
        // Arguments are passed in the order groupId, then memId, which is the order the manager
        // method takes.
        DemoDBManager.getInstance().deleteGroupMember(groupId,memId);
    }

}
