/*
 * Keeps the app's local copies of sync timestamps, departments, contacts, friends, blocked users,
 * groups with their members, and invite messages in SQLite, all through one DbOpenHelper.
 * getInstance hands out a single instance that is created eagerly. onInit must run once with a
 * Context before any data method, because each of those methods dereferences dbHelper. Writers
 * turn model objects into ContentValues, skip null object fields, and write with replace. Readers
 * walk a cursor, turn NULL text columns into empty strings and NULL order columns into 0, and
 * rebuild fresh model objects keyed by id in a HashMap. The data methods are synchronized on the
 * instance, so calls from different threads run one at a time, and nested calls such as
 * getGroupList into getMemberList re-enter the same lock.
 */
package com.dramero.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dramero.ChatType;
import com.dramero.Department;
import com.dramero.Group;
import com.dramero.Hanzi2PinyinUtil;
import com.dramero.InviteMessage;
import com.dramero.UpdateTime;
import com.dramero.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Caches no rows. Every getter reads the database again and returns new objects, so a change to a
 * returned Department, User or Group touches stored data only after it is passed back to a save,
 * replace or update method.
 */
public class DemoDBManager {
    /**
     * Created when the class loads, so getInstance never returns null. This instance still has no
     * dbHelper until onInit has been called on it.
     */
    private static DemoDBManager dbMgr = new DemoDBManager();
    /**
     * Only onInit sets this field. Until then each data method throws NullPointerException on its
     * first statement. closeDB is the only method that checks the field for null.
     */
    private DbOpenHelper dbHelper;
    
    /**
     * Package-private, so only code in com.dramero.db can do the setup. A second call fetches the
     * helper again from DbOpenHelper.getInstance with the new context and overwrites the field.
     */
    void onInit(Context context) {
        dbHelper = DbOpenHelper.getInstance(context);
    }

    /**
     * A static synchronized method locks the class object, not the instance that the data methods
     * lock. It therefore does not order calls against them; it only returns the field that was
     * built at class load.
     */
    public synchronized static DemoDBManager getInstance() {
        return dbMgr;
    }

    /**
     * save UpdateTime
     * 
     * @param UpdateTime
     */
    synchronized public void replaceUpdateTime(UpdateTime UpdateTime) {
        // Writes the sync-timestamp row for one user. userId is always put; each timestamp goes in
        // only when it is non-null. replace is SQLite INSERT OR REPLACE, so when the new row
        // collides with a stored one on a unique key, the old row is deleted first. Any column
        // left out here then ends as its default or NULL and does not keep its previous value. To
        // change one timestamp and keep the rest, load the row with getUpdateTime and pass every
        // field back.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // If the database is not open, nothing is written and no error reaches the caller.
        if (db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put("userId", UpdateTime.getUserId());
            if (UpdateTime.getDepartLastTime() != null)
                values.put("departLastTime", UpdateTime.getDepartLastTime());
            if (UpdateTime.getUserLastTime() != null)
                values.put("userLastTime", UpdateTime.getUserLastTime());
            if (UpdateTime.getGroupLastTime() != null)
                values.put("groupLastTime", UpdateTime.getGroupLastTime());
            
            // The three message timestamps and the friend and black timestamps follow the same
            // rule as the three above: each is written only when its getter returns non-null.
            if (UpdateTime.getUserMessageLastTime() != null)
                values.put("userMessageLastTime", UpdateTime.getUserMessageLastTime());
            if (UpdateTime.getGroupMessageLastTime() != null)
                values.put("groupMessageLastTime", UpdateTime.getGroupMessageLastTime());
            if (UpdateTime.getMyDeviceMessageLastTime() != null)
                values.put("myDeviceMessageLastTime", UpdateTime.getMyDeviceMessageLastTime());
            if (UpdateTime.getFriendLastTime() != null)
                values.put("friendLastTime", UpdateTime.getFriendLastTime());
            if (UpdateTime.getBlackLastTime() != null)
                values.put("blackLastTime", UpdateTime.getBlackLastTime());

            // The value returned by replace is discarded. Android's replace reports a failed write
            // by returning -1 rather than by throwing, so the caller gets no signal either way.
            db.replace("AsyncTime", null, values);
        }
    }

    /**
     * Counts the AsyncTime rows for userId. A result of 0 means no timestamps were saved for that
     * user. This count is how a caller can tell that case apart, because getUpdateTime returns an
     * object even when no row exists.
     */
    public long getUpdateCount(String userId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        UpdateTime updateTime = new UpdateTime();
        updateTime.setUserId(userId);
        Cursor cursor = db
                .rawQuery("select count(*) from AsyncTime where userId=?", new String[] { String.valueOf(userId) });
        // count(*) yields exactly one row even when the table is empty, so moveToFirst finds a row
        // and getLong(0) reads the count without any further check.
        cursor.moveToFirst();
        long count = cursor.getLong(0);
        cursor.close();
        return count;
    }
    
    /**
     * Never returns null. The object starts with only userId set, so when no row exists or the
     * database is closed, every timestamp keeps whatever UpdateTime's constructor leaves. When a
     * row exists, each NULL column becomes an empty string. For example, a row with userLastTime
     * NULL and groupLastTime "1500" gives getUserLastTime() equal to "" and getGroupLastTime()
     * equal to "1500".
     */
    public UpdateTime getUpdateTime(String userId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        UpdateTime updateTime = new UpdateTime();
        updateTime.setUserId(userId);
        // When the database is closed, the object pre-filled with just userId is returned
        // unchanged.
        if (db.isOpen()) {
            Cursor cursor = db.rawQuery("select * from AsyncTime where userId=?", new String[] { String.valueOf(userId) });
            // If several rows share this userId, each pass overwrites the same object, so the last
            // row the cursor returns wins.
            while (cursor.moveToNext()) {
                String userId1 = "";
                // Each column is read twice: first to test for NULL, then for the value. The
                // empty-string default is replaced only when the first read is non-null.
                if (cursor.getString(cursor.getColumnIndex("userId")) != null)
                    userId1 = cursor.getString(cursor.getColumnIndex("userId"));
                
                String departLastTime = "";
                if (cursor.getString(cursor.getColumnIndex("departLastTime")) != null)
                    departLastTime = cursor.getString(cursor.getColumnIndex("departLastTime"));
                String userLastTime = "";
                if (cursor.getString(cursor.getColumnIndex("userLastTime")) != null)
                    userLastTime = cursor.getString(cursor.getColumnIndex("userLastTime"));
                String groupLastTime = "";
                if (cursor.getString(cursor.getColumnIndex("groupLastTime")) != null)
                    groupLastTime = cursor.getString(cursor.getColumnIndex("groupLastTime"));
                
                String userMessageLastTime = "";
                if (cursor.getString(cursor.getColumnIndex("userMessageLastTime")) != null)
                    userMessageLastTime = cursor.getString(cursor.getColumnIndex("userMessageLastTime"));
                String groupMessageLastTime = "";
                if (cursor.getString(cursor.getColumnIndex("groupMessageLastTime")) != null)
                    groupMessageLastTime = cursor.getString(cursor.getColumnIndex("groupMessageLastTime"));
                String myDeviceMessageLastTime = "";
                if (cursor.getString(cursor.getColumnIndex("myDeviceMessageLastTime")) != null)
                    myDeviceMessageLastTime = cursor.getString(cursor.getColumnIndex("myDeviceMessageLastTime"));
                String friendLastTime = "";
                if (cursor.getString(cursor.getColumnIndex("friendLastTime")) != null)
                    friendLastTime = cursor.getString(cursor.getColumnIndex("friendLastTime"));
                String blackLastTime = "";
                if (cursor.getString(cursor.getColumnIndex("blackLastTime")) != null)
                    blackLastTime = cursor.getString(cursor.getColumnIndex("blackLastTime"));
                    
                // This overwrites userId with the stored value. Because of the where clause it
                // equals the argument's text form.
                updateTime.setUserId(userId1);
                updateTime.setDepartLastTime(departLastTime);
                updateTime.setUserLastTime(userLastTime);
                updateTime.setGroupLastTime(groupLastTime);
                updateTime.setUserMessageLastTime(userMessageLastTime);
                updateTime.setGroupMessageLastTime(groupMessageLastTime);
                updateTime.setMyDeviceMessageLastTime(myDeviceMessageLastTime);
                updateTime.setFriendLastTime(friendLastTime);
                updateTime.setBlackLastTime(blackLastTime);
            }
            // Closed after the loop, so the cursor is released whether zero, one or many rows were
            // read.
            cursor.close();
        }
        return updateTime;
    }
    
    
    // ////////////////////////////////Department manager///////////////////////////////
    /**
     * save depart list
     * 
     * @param dlist
     */
    synchronized public void replaceDepartList(List<Department> dlist) {
        // Makes the departments table hold exactly dlist. Every row is deleted first, so any
        // department missing from dlist is gone afterwards, and an empty list leaves the table
        // empty. A null list throws NullPointerException at the for-each loop, after the delete
        // has already run.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            // A null where clause with null arguments deletes every row of the table.
            db.delete("departments", null, null);
            //update
            for (Department dept : dlist) {
                ContentValues values = new ContentValues();
                // departId and departOrder are always put. departName, departDesc and
                // parentDepartId are put only when non-null, so a skipped field is stored as NULL
                // (or the column default) and reads back as an empty string in getDepartList.
                values.put("departId", dept.getDepartId());
                if (dept.getDepartName() != null)
                    values.put("departName", dept.getDepartName());
                if (dept.getDepartDesc() != null)
                    values.put("departDesc", dept.getDepartDesc());
                // departOrder has no null check, unlike the text fields, so it is written for
                // every department.
                values.put("departOrder", dept.getDepartOrder());
                if (dept.getParentDepartId() != null)
                    values.put("parentDepartId", dept.getParentDepartId());
                // When departId is a unique key of the table, a later entry in dlist with the same
                // departId replaces the earlier one written in this same call.
                db.replace("departments", null, values);
            }
        }
    }

    /**
     * Builds rows exactly as replaceDepartList does but skips the delete, so stored departments
     * not in dlist stay. A dlist entry whose key conflicts with a stored row replaces that row as
     * a whole, so fields that are null on the new object do not keep their stored values.
     */
    synchronized public void updateDepartList(List<Department> dlist) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            for (Department dept : dlist) {
                ContentValues values = new ContentValues();
                values.put("departId", dept.getDepartId());
                if (dept.getDepartName() != null)
                    values.put("departName", dept.getDepartName());
                if (dept.getDepartDesc() != null)
                    values.put("departDesc", dept.getDepartDesc());
                values.put("departOrder", dept.getDepartOrder());
                if (dept.getParentDepartId() != null)
                    values.put("parentDepartId", dept.getParentDepartId());
                db.replace("departments", null, values);
            }
        }
    }

    /**
     * get DepartList
     * 
     * @return depart list
     */
    synchronized public Map<String, Department> getDepartList() {
        // Returns every stored department keyed by departId, with NULL text columns as empty
        // strings and a NULL departOrder as 0. An empty table or a closed database gives an empty
        // map, never null. The map is a HashMap, so its iteration order is unrelated to
        // departOrder; a caller that needs ordering must sort by getDepartOrder.
        SQLiteDatabase db = dbHelper.getReadableDatabase();;
        Map<String, Department> departs = new HashMap<String, Department>();
        if (db.isOpen()) {
            // No where clause and no ORDER BY, so this reads all rows in whatever order SQLite
            // returns them.
            Cursor cursor = db.rawQuery("select * from departments", null);
            while (cursor.moveToNext()) {
                String departId = "";
                if (cursor.getString(cursor.getColumnIndex("departId")) != null)
                    departId = cursor.getString(cursor.getColumnIndex("departId"));
                String departName = "";
                if (cursor.getString(cursor.getColumnIndex("departName")) != null)
                    departName = cursor.getString(cursor.getColumnIndex("departName"));
                String departDesc = "";
                if (cursor.getString(cursor.getColumnIndex("departDesc")) != null)
                    departDesc = cursor.getString(cursor.getColumnIndex("departDesc"));
                int departOrder = 0;
                // The NULL test goes through getString because getInt has no way to report NULL. A
                // NULL order therefore leaves the 0 default in place.
                if (cursor.getString(cursor.getColumnIndex("departOrder")) != null)
                    departOrder = cursor.getInt(cursor.getColumnIndex("departOrder"));
                String parentDepartId = "";
                if (cursor.getString(cursor.getColumnIndex("parentDepartId")) != null)
                    parentDepartId = cursor.getString(cursor.getColumnIndex("parentDepartId"));

                // Rows with a NULL or empty departId are dropped. A later row with the same
                // departId replaces the earlier one in the map.
                if (!TextUtils.isEmpty(departId)) {
                    Department dept = new Department();
                    dept.setDepartId(departId);
                    dept.setDepartName(departName);
                    dept.setDepartDesc(departDesc);
                    dept.setDepartOrder(departOrder);
                    dept.setParentDepartId(parentDepartId);
                    departs.put(departId, dept);
                }
            }
            cursor.close();
        }
        return departs;
    }

    /**
     * delete a depart
     * 
     * @param departId
     */
    synchronized public void deleteDepart(String departId) {
        // Deletes only the departments row with this departId. Users in the contact, friend, black
        // or member tables whose departId points at it keep that value.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            db.delete("departments", "departId = ?", new String[] { departId });
        }
    }

    /**
     * save depart
     * 
     * @param dept
     */
    synchronized public void saveDepart(Department dept) {
        // Inserts or replaces one department under the same null-skipping rules as the list
        // methods. The ContentValues are built before the open check, so when the database is
        // closed the work is simply discarded.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("departId", dept.getDepartId());
        if (dept.getDepartName() != null)
            values.put("departName", dept.getDepartName());
        if (dept.getDepartDesc() != null)
            values.put("departDesc", dept.getDepartDesc());
        values.put("departOrder", dept.getDepartOrder());
        if (dept.getParentDepartId() != null)
            values.put("parentDepartId", dept.getParentDepartId());
        if (db.isOpen()) {
            db.replace("departments", null, values);
        }
    }
    
    // ////////////////////////////////User manager///////////////////////////////
    /**
     * save User Information
     * 
     * @param contactList
     */
    synchronized public void replaceContactList(List<User> contactList) {
        // Replaces the whole uers table with contactList, the same way replaceDepartList does for
        // departments. getUsername is stored in column userId and getNick in column userName, and
        // every reader maps them back the same way, so a change to either side needs a matching
        // change to the other. A null list throws at the loop after the table has been cleared.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            db.delete("uers", null, null);
            for (User user : contactList) {
                ContentValues values = new ContentValues();
                // userId is put even when getUsername returns null. Such a row is stored without a
                // username, and getContactList later skips it through its empty-username check.
                values.put("userId", user.getUsername());
                if (user.getNick() != null)
                    values.put("userName", user.getNick());
                if (user.getAvatar() != null)
                    values.put("headUrl", user.getAvatar());
                if (user.getBgUrl() != null)
                    values.put("bgUrl", user.getBgUrl());
                if (user.getSkin() != null)
                    values.put("skin", user.getSkin());
                if (user.getSex() != null)
                    values.put("sex", user.getSex());
                if (user.getSign() != null)
                    values.put("sign", user.getSign());
                if (user.getCountryId() != null)
                    values.put("countryId", user.getCountryId());
                if (user.getProvinceId() != null)
                    values.put("provinceId", user.getProvinceId());
                if (user.getCityId() != null)
                    values.put("cityId", user.getCityId());
                
                if (user.getEmailUrl() != null)
                    values.put("emailUrl", user.getEmailUrl());
                // public_emailUrl and tel are read straight from User's fields rather than through
                // getters, and they go to the columns pubEmailUrl and tel.
                if (user.public_emailUrl != null)
                    values.put("pubEmailUrl", user.public_emailUrl);
                if (user.tel != null)
                    values.put("tel", user.tel);
                if (user.getDiskUrl() != null)
                    values.put("diskUrl", user.getDiskUrl());
                if (user.getCId() != null)
                    values.put("companyId", user.getCId());
                // orderNO and unread are put with no null check, so they are written for every
                // user.
                values.put("orderNO", user.getOrderNO());
                if (user.getDepartId() != null)
                    values.put("departId", user.getDepartId());
                //unread
                values.put("unread", user.getUnreadMsgCount());
                db.replace("uers", null, values);
            }
        }
    }

    /**
     * Upserts each user into uers without clearing the table first, so contacts absent from dlist
     * remain. The columns match replaceContactList. departId is put before orderNO here, which
     * changes nothing because ContentValues is keyed by column name.
     */
    synchronized public void updateContactList(List<User> dlist) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            for (User user : dlist) {
                ContentValues values = new ContentValues();
                values.put("userId", user.getUsername());
                if (user.getNick() != null)
                    values.put("userName", user.getNick());
                if (user.getAvatar() != null)
                    values.put("headUrl", user.getAvatar());
                if (user.getBgUrl() != null)
                    values.put("bgUrl", user.getBgUrl());
                if (user.getSkin() != null)
                    values.put("skin", user.getSkin());
                if (user.getSex() != null)
                    values.put("sex", user.getSex());
                if (user.getSign() != null)
                    values.put("sign", user.getSign());
                if (user.getCountryId() != null)
                    values.put("countryId", user.getCountryId());
                if (user.getProvinceId() != null)
                    values.put("provinceId", user.getProvinceId());
                if (user.getCityId() != null)
                    values.put("cityId", user.getCityId());

                if (user.getEmailUrl() != null)
                    values.put("emailUrl", user.getEmailUrl());
                if (user.public_emailUrl != null)
                    values.put("pubEmailUrl", user.public_emailUrl);
                if (user.tel != null)
                    values.put("tel", user.tel);
                if (user.getDiskUrl() != null)
                    values.put("diskUrl", user.getDiskUrl());
                if (user.getCId() != null)
                    values.put("companyId", user.getCId());
                if (user.getDepartId() != null)
                    values.put("departId", user.getDepartId());
                values.put("orderNO", user.getOrderNO());
                values.put("unread", user.getUnreadMsgCount());
                db.replace("uers", null, values);
            }
        }
    }
    
    /**
     * get contact list
     */
    synchronized public Map<String, User> getContactList() {
        // Returns every stored contact keyed by username. NULL text columns become empty strings
        // and a NULL orderNO becomes 0, then setUserHearder derives each header. Unlike the
        // keyword search below, this keeps the fixed item_ usernames, whose header comes out
        // empty.
        SQLiteDatabase db = dbHelper.getReadableDatabase();;
        Map<String, User> users = new HashMap<String, User>();
        if (db.isOpen()) {
            // The table name uers is shared by every contact read, write and delete in this class,
            // so a rename has to change each of those methods.
            Cursor cursor = db.rawQuery("select * from uers", null);
            while (cursor.moveToNext()) {
                String username = "";
                // Column userId holds what User calls the username, and column userName holds the
                // nick. This reader maps them back in the same crossed way the writers use.
                if (cursor.getString(cursor.getColumnIndex("userId")) != null)
                    username = cursor.getString(cursor.getColumnIndex("userId"));
                String nick = "";
                if (cursor.getString(cursor.getColumnIndex("userName")) != null)
                    nick = cursor.getString(cursor.getColumnIndex("userName"));
                String avatar = "";
                if (cursor.getString(cursor.getColumnIndex("headUrl")) != null)
                    avatar = cursor.getString(cursor.getColumnIndex("headUrl"));
                String bgUrl = "";
                if (cursor.getString(cursor.getColumnIndex("bgUrl")) != null)
                    bgUrl = cursor.getString(cursor.getColumnIndex("bgUrl"));
                String skin = "";
                if (cursor.getString(cursor.getColumnIndex("skin")) != null)
                    skin = cursor.getString(cursor.getColumnIndex("skin"));
                String sex = "";
                if (cursor.getString(cursor.getColumnIndex("sex")) != null)
                    sex = cursor.getString(cursor.getColumnIndex("sex"));
                String sign = "";
                if (cursor.getString(cursor.getColumnIndex("sign")) != null)
                    sign = cursor.getString(cursor.getColumnIndex("sign"));
                String countryId = "";
                if (cursor.getString(cursor.getColumnIndex("countryId")) != null)
                    countryId = cursor.getString(cursor.getColumnIndex("countryId"));
                String provinceId = "";
                if (cursor.getString(cursor.getColumnIndex("provinceId")) != null)
                    provinceId = cursor.getString(cursor.getColumnIndex("provinceId"));
                String cityId = "";
                if (cursor.getString(cursor.getColumnIndex("cityId")) != null)
                    cityId = cursor.getString(cursor.getColumnIndex("cityId"));
                String cId = "";
                if (cursor.getString(cursor.getColumnIndex("companyId")) != null)
                    cId = cursor.getString(cursor.getColumnIndex("companyId"));
                String departId = "";
                if (cursor.getString(cursor.getColumnIndex("departId")) != null)
                    departId = cursor.getString(cursor.getColumnIndex("departId"));
                
                String eUrl = "";
                if (cursor.getString(cursor.getColumnIndex("emailUrl")) != null)
                    eUrl = cursor.getString(cursor.getColumnIndex("emailUrl"));
                String pubEUrl = "";
                if (cursor.getString(cursor.getColumnIndex("pubEmailUrl")) != null)
                    pubEUrl = cursor.getString(cursor.getColumnIndex("pubEmailUrl"));
                String tel = "";
                if (cursor.getString(cursor.getColumnIndex("tel")) != null)
                    tel = cursor.getString(cursor.getColumnIndex("tel"));
                String dUrl = "";
                if (cursor.getString(cursor.getColumnIndex("diskUrl")) != null)
                    dUrl = cursor.getString(cursor.getColumnIndex("diskUrl"));
                
                int orderNO = 0;
                if (cursor.getString(cursor.getColumnIndex("orderNO")) != null)
                    orderNO = cursor.getInt(cursor.getColumnIndex("orderNO"));
                
                // A row with an empty userId is dropped here. This guarantees setUserHearder a
                // non-empty username, which it needs for its equals calls and for charAt(0) when
                // the nick is empty.
                if (!TextUtils.isEmpty(username)) {
                    User user = new User();
                    user.setUsername(username);
                    user.setNick(nick);
                    user.setAvatar(avatar);
                    user.setBgUrl(bgUrl);
                    user.setSex(sex);
                    user.setSign(sign);
                    user.setCountryId(countryId);
                    user.setProvinceId(provinceId);
                    user.setCityId(cityId);
                    user.setEmailUrl(eUrl);
                    user.setDiskUrl(dUrl);
                    user.setCId(cId);
                    user.setDepartId(departId);
                    user.setOrderNO(orderNO);
                    user.tel = tel;
                    user.public_emailUrl = pubEUrl;
                    // Must come after setNick and setUsername, because the header is computed from
                    // the nick, or from the username when the nick is empty.
                    setUserHearder(user);
                    users.put(username, user);
                }
            }
            cursor.close();
        }
        return users;
    }
    
    /**
     * search contact list by id or nick
     */
    synchronized public Map<String, User> getContactList(String keyWord) {
        // Searches uers for a row whose userId equals keyWord or whose nick contains it. The LIKE
        // pattern wraps the keyword in %, so "an" becomes "%an%" and matches nicks such as "Dan"
        // or "Anna". SQLite's LIKE ignores case for ASCII letters by default, while the userId
        // comparison is case-sensitive. A % or _ inside keyWord still acts as a wildcard. An empty
        // keyWord gives "%%", which matches every row with a non-NULL nick.
        SQLiteDatabase db = dbHelper.getReadableDatabase();;
        Map<String, User> users = new HashMap<String, User>();
        if (db.isOpen()) {
            // Both values are bound as arguments, never spliced into the SQL text. A null keyWord
            // becomes "null" in the first position and "%null%" in the second, so it searches for
            // that literal text.
            Cursor cursor = db.rawQuery("select * from uers where userId=? or userName like ?", new String[] { String.valueOf(keyWord), "%" + keyWord + "%" });
            while (cursor.moveToNext()) {
                String username = "";
                if (cursor.getString(cursor.getColumnIndex("userId")) != null)
                    username = cursor.getString(cursor.getColumnIndex("userId"));
                String nick = "";
                if (cursor.getString(cursor.getColumnIndex("userName")) != null)
                    nick = cursor.getString(cursor.getColumnIndex("userName"));
                String avatar = "";
                if (cursor.getString(cursor.getColumnIndex("headUrl")) != null)
                    avatar = cursor.getString(cursor.getColumnIndex("headUrl"));
                String bgUrl = "";
                if (cursor.getString(cursor.getColumnIndex("bgUrl")) != null)
                    bgUrl = cursor.getString(cursor.getColumnIndex("bgUrl"));
                String skin = "";
                if (cursor.getString(cursor.getColumnIndex("skin")) != null)
                    skin = cursor.getString(cursor.getColumnIndex("skin"));
                String sex = "";
                if (cursor.getString(cursor.getColumnIndex("sex")) != null)
                    sex = cursor.getString(cursor.getColumnIndex("sex"));
                String sign = "";
                if (cursor.getString(cursor.getColumnIndex("sign")) != null)
                    sign = cursor.getString(cursor.getColumnIndex("sign"));
                String countryId = "";
                if (cursor.getString(cursor.getColumnIndex("countryId")) != null)
                    countryId = cursor.getString(cursor.getColumnIndex("countryId"));
                String provinceId = "";
                if (cursor.getString(cursor.getColumnIndex("provinceId")) != null)
                    provinceId = cursor.getString(cursor.getColumnIndex("provinceId"));
                String cityId = "";
                if (cursor.getString(cursor.getColumnIndex("cityId")) != null)
                    cityId = cursor.getString(cursor.getColumnIndex("cityId"));
                String cId = "";
                if (cursor.getString(cursor.getColumnIndex("companyId")) != null)
                    cId = cursor.getString(cursor.getColumnIndex("companyId"));
                String departId = "";
                if (cursor.getString(cursor.getColumnIndex("departId")) != null)
                    departId = cursor.getString(cursor.getColumnIndex("departId"));
                
                String eUrl = "";
                if (cursor.getString(cursor.getColumnIndex("emailUrl")) != null)
                    eUrl = cursor.getString(cursor.getColumnIndex("emailUrl"));
                String pubEUrl = "";
                if (cursor.getString(cursor.getColumnIndex("pubEmailUrl")) != null)
                    pubEUrl = cursor.getString(cursor.getColumnIndex("pubEmailUrl"));
                String tel = "";
                if (cursor.getString(cursor.getColumnIndex("tel")) != null)
                    tel = cursor.getString(cursor.getColumnIndex("tel"));
                String dUrl = "";
                if (cursor.getString(cursor.getColumnIndex("diskUrl")) != null)
                    dUrl = cursor.getString(cursor.getColumnIndex("diskUrl"));
                
                int orderNO = 0;
                if (cursor.getString(cursor.getColumnIndex("orderNO")) != null)
                    orderNO = cursor.getInt(cursor.getColumnIndex("orderNO"));
                
                // Rows that pass this check are filtered again by header below, so the result can
                // hold fewer users than the rows the query matched.
                if (!TextUtils.isEmpty(username)) {
                    User user = new User();
                    user.setUsername(username);
                    user.setNick(nick);
                    user.setAvatar(avatar);
                    user.setBgUrl(bgUrl);
                    user.setSex(sex);
                    user.setSign(sign);
                    user.setCountryId(countryId);
                    user.setProvinceId(provinceId);
                    user.setCityId(cityId);
                    user.setEmailUrl(eUrl);
                    user.setDiskUrl(dUrl);
                    user.setCId(cId);
                    user.setDepartId(departId);
                    user.tel = tel;
                    user.public_emailUrl = pubEUrl;
                    setUserHearder(user);
                    // special list items get an empty header and are left out of search results
                    if (!"".equals(user.getHeader()))
                        users.put(username, user);
                }
            }
            cursor.close();
        }
        return users;
    }

    /**
     * delete a contact
     * 
     * @param username
     */
    synchronized public void deleteContact(String username) {
        // Deletes by userId, the column that holds getUsername, so passing a nick removes nothing.
        // The same user's rows in friends, blacks and groupmembers are in separate tables and
        // stay.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            db.delete("uers", "userId = ?", new String[] { username });
        }
    }

    /**
     * save a contact
     * 
     * @param user
     */
    synchronized public void saveContact(User user) {
        // Single-user form of updateContactList. As there, a key conflict replaces the whole
        // stored row, so a field that is null on user is not carried over from the old row.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("userId", user.getUsername());
        if (user.getNick() != null)
            values.put("userName", user.getNick());
        if (user.getAvatar() != null)
            values.put("headUrl", user.getAvatar());
        if (user.getBgUrl() != null)
            values.put("bgUrl", user.getBgUrl());
        if (user.getSkin() != null)
            values.put("skin", user.getSkin());
        if (user.getSex() != null)
            values.put("sex", user.getSex());
        if (user.getSign() != null)
            values.put("sign", user.getSign());
        if (user.getCountryId() != null)
            values.put("countryId", user.getCountryId());
        if (user.getProvinceId() != null)
            values.put("provinceId", user.getProvinceId());
        if (user.getCityId() != null)
            values.put("cityId", user.getCityId());

        if (user.getEmailUrl() != null)
            values.put("emailUrl", user.getEmailUrl());
        if (user.public_emailUrl != null)
            values.put("pubEmailUrl", user.public_emailUrl);
        if (user.tel != null)
            values.put("tel", user.tel);
        if (user.getDiskUrl() != null)
            values.put("diskUrl", user.getDiskUrl());
        if (user.getCId() != null)
            values.put("companyId", user.getCId());
        if (user.getDepartId() != null)
            values.put("departId", user.getDepartId());
        values.put("orderNO", user.getOrderNO());
        values.put("unread", user.getUnreadMsgCount());
        if (db.isOpen()) {
            // The open check comes after the values are built. When the database is closed nothing
            // is written and no error is raised.
            db.replace("uers", null, values);
        }
    }

    
    
    //////////////////////////////////Friends manager///////////////////////////////////////////
    /**
     * save friends
     *
     * @param contactList
     */
    synchronized public void replaceFriendList(List<User> contactList) {
        // Replaces the friends table with contactList, using the same full delete-then-write
        // approach and the same columns as replaceContactList. The friends and uers tables are
        // independent: a user can sit in both, and replacing one list leaves the other untouched.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            // Clearing first means an empty contactList leaves the friends table empty.
            db.delete("friends", null, null);
            for (User user : contactList) {
                ContentValues values = new ContentValues();
                values.put("userId", user.getUsername());
                if (user.getNick() != null)
                    values.put("userName", user.getNick());
                if (user.getAvatar() != null)
                    values.put("headUrl", user.getAvatar());
                if (user.getBgUrl() != null)
                    values.put("bgUrl", user.getBgUrl());
                if (user.getSkin() != null)
                    values.put("skin", user.getSkin());
                if (user.getSex() != null)
                    values.put("sex", user.getSex());
                if (user.getSign() != null)
                    values.put("sign", user.getSign());
                if (user.getCountryId() != null)
                    values.put("countryId", user.getCountryId());
                if (user.getProvinceId() != null)
                    values.put("provinceId", user.getProvinceId());
                if (user.getCityId() != null)
                    values.put("cityId", user.getCityId());

                if (user.getEmailUrl() != null)
                    values.put("emailUrl", user.getEmailUrl());
                if (user.public_emailUrl != null)
                    values.put("pubEmailUrl", user.public_emailUrl);
                if (user.tel != null)
                    values.put("tel", user.tel);
                if (user.getDiskUrl() != null)
                    values.put("diskUrl", user.getDiskUrl());
                if (user.getCId() != null)
                    values.put("companyId", user.getCId());
                values.put("orderNO", user.getOrderNO());
                if (user.getDepartId() != null)
                    values.put("departId", user.getDepartId());
                //unread
                values.put("unread", user.getUnreadMsgCount());
                db.replace("friends", null, values);
            }
        }
    }

    /**
     * Upserts into friends without clearing it, the friend-table counterpart of updateContactList.
     * Friends missing from dlist stay stored.
     */
    synchronized public void updateFriendList(List<User> dlist) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            for (User user : dlist) {
                ContentValues values = new ContentValues();
                values.put("userId", user.getUsername());
                if (user.getNick() != null)
                    values.put("userName", user.getNick());
                if (user.getAvatar() != null)
                    values.put("headUrl", user.getAvatar());
                if (user.getBgUrl() != null)
                    values.put("bgUrl", user.getBgUrl());
                if (user.getSkin() != null)
                    values.put("skin", user.getSkin());
                if (user.getSex() != null)
                    values.put("sex", user.getSex());
                if (user.getSign() != null)
                    values.put("sign", user.getSign());
                if (user.getCountryId() != null)
                    values.put("countryId", user.getCountryId());
                if (user.getProvinceId() != null)
                    values.put("provinceId", user.getProvinceId());
                if (user.getCityId() != null)
                    values.put("cityId", user.getCityId());

                if (user.getEmailUrl() != null)
                    values.put("emailUrl", user.getEmailUrl());
                if (user.public_emailUrl != null)
                    values.put("pubEmailUrl", user.public_emailUrl);
                if (user.tel != null)
                    values.put("tel", user.tel);
                if (user.getDiskUrl() != null)
                    values.put("diskUrl", user.getDiskUrl());
                if (user.getCId() != null)
                    values.put("companyId", user.getCId());
                if (user.getDepartId() != null)
                    values.put("departId", user.getDepartId());
                values.put("orderNO", user.getOrderNO());
                values.put("unread", user.getUnreadMsgCount());
                db.replace("friends", null, values);
            }
        }
    }

    /**
     * get friend list
     */
    synchronized public Map<String, User> getFriendList() {
        // Reads the friends table into User objects exactly as getContactList reads uers. That
        // includes the empty-username skip, NULL-to-empty conversion and header derivation, and
        // the item_ entries are kept.
        SQLiteDatabase db = dbHelper.getReadableDatabase();;
        Map<String, User> users = new HashMap<String, User>();
        if (db.isOpen()) {
            Cursor cursor = db.rawQuery("select * from friends", null);
            while (cursor.moveToNext()) {
                String username = "";
                if (cursor.getString(cursor.getColumnIndex("userId")) != null)
                    username = cursor.getString(cursor.getColumnIndex("userId"));
                String nick = "";
                if (cursor.getString(cursor.getColumnIndex("userName")) != null)
                    nick = cursor.getString(cursor.getColumnIndex("userName"));
                String avatar = "";
                if (cursor.getString(cursor.getColumnIndex("headUrl")) != null)
                    avatar = cursor.getString(cursor.getColumnIndex("headUrl"));
                String bgUrl = "";
                if (cursor.getString(cursor.getColumnIndex("bgUrl")) != null)
                    bgUrl = cursor.getString(cursor.getColumnIndex("bgUrl"));
                String skin = "";
                if (cursor.getString(cursor.getColumnIndex("skin")) != null)
                    skin = cursor.getString(cursor.getColumnIndex("skin"));
                String sex = "";
                if (cursor.getString(cursor.getColumnIndex("sex")) != null)
                    sex = cursor.getString(cursor.getColumnIndex("sex"));
                String sign = "";
                if (cursor.getString(cursor.getColumnIndex("sign")) != null)
                    sign = cursor.getString(cursor.getColumnIndex("sign"));
                String countryId = "";
                if (cursor.getString(cursor.getColumnIndex("countryId")) != null)
                    countryId = cursor.getString(cursor.getColumnIndex("countryId"));
                String provinceId = "";
                if (cursor.getString(cursor.getColumnIndex("provinceId")) != null)
                    provinceId = cursor.getString(cursor.getColumnIndex("provinceId"));
                String cityId = "";
                if (cursor.getString(cursor.getColumnIndex("cityId")) != null)
                    cityId = cursor.getString(cursor.getColumnIndex("cityId"));
                String cId = "";
                if (cursor.getString(cursor.getColumnIndex("companyId")) != null)
                    cId = cursor.getString(cursor.getColumnIndex("companyId"));
                String departId = "";
                if (cursor.getString(cursor.getColumnIndex("departId")) != null)
                    departId = cursor.getString(cursor.getColumnIndex("departId"));

                String eUrl = "";
                if (cursor.getString(cursor.getColumnIndex("emailUrl")) != null)
                    eUrl = cursor.getString(cursor.getColumnIndex("emailUrl"));
                String pubEUrl = "";
                if (cursor.getString(cursor.getColumnIndex("pubEmailUrl")) != null)
                    pubEUrl = cursor.getString(cursor.getColumnIndex("pubEmailUrl"));
                String tel = "";
                if (cursor.getString(cursor.getColumnIndex("tel")) != null)
                    tel = cursor.getString(cursor.getColumnIndex("tel"));
                String dUrl = "";
                if (cursor.getString(cursor.getColumnIndex("diskUrl")) != null)
                    dUrl = cursor.getString(cursor.getColumnIndex("diskUrl"));

                int orderNO = 0;
                if (cursor.getString(cursor.getColumnIndex("orderNO")) != null)
                    orderNO = cursor.getInt(cursor.getColumnIndex("orderNO"));

                if (!TextUtils.isEmpty(username)) {
                    User user = new User();
                    user.setUsername(username);
                    user.setNick(nick);
                    user.setAvatar(avatar);
                    user.setBgUrl(bgUrl);
                    user.setSex(sex);
                    user.setSign(sign);
                    user.setCountryId(countryId);
                    user.setProvinceId(provinceId);
                    user.setCityId(cityId);
                    user.setEmailUrl(eUrl);
                    user.setDiskUrl(dUrl);
                    user.setCId(cId);
                    user.setDepartId(departId);
                    user.setOrderNO(orderNO);
                    user.tel = tel;
                    user.public_emailUrl = pubEUrl;
                    setUserHearder(user);
                    users.put(username, user);
                }
            }
            cursor.close();
        }
        return users;
    }

    /**
     * search friend list by id or nick
     */
    synchronized public Map<String, User> getFriendList(String keyWord) {
        // Friend search that uses the same exact-id-or-nick-contains rule as the contact search.
        // For example, keyWord "7" matches userId "7" exactly and any nick containing "7", while a
        // user with userId "17" is found only if their nick contains "7".
        SQLiteDatabase db = dbHelper.getReadableDatabase();;
        Map<String, User> users = new HashMap<String, User>();
        if (db.isOpen()) {
            Cursor cursor = db.rawQuery("select * from friends where userId=? or userName like ?", new String[] { String.valueOf(keyWord), "%" + keyWord + "%" });
            while (cursor.moveToNext()) {
                String username = "";
                if (cursor.getString(cursor.getColumnIndex("userId")) != null)
                    username = cursor.getString(cursor.getColumnIndex("userId"));
                String nick = "";
                if (cursor.getString(cursor.getColumnIndex("userName")) != null)
                    nick = cursor.getString(cursor.getColumnIndex("userName"));
                String avatar = "";
                if (cursor.getString(cursor.getColumnIndex("headUrl")) != null)
                    avatar = cursor.getString(cursor.getColumnIndex("headUrl"));
                String bgUrl = "";
                if (cursor.getString(cursor.getColumnIndex("bgUrl")) != null)
                    bgUrl = cursor.getString(cursor.getColumnIndex("bgUrl"));
                String skin = "";
                if (cursor.getString(cursor.getColumnIndex("skin")) != null)
                    skin = cursor.getString(cursor.getColumnIndex("skin"));
                String sex = "";
                if (cursor.getString(cursor.getColumnIndex("sex")) != null)
                    sex = cursor.getString(cursor.getColumnIndex("sex"));
                String sign = "";
                if (cursor.getString(cursor.getColumnIndex("sign")) != null)
                    sign = cursor.getString(cursor.getColumnIndex("sign"));
                String countryId = "";
                if (cursor.getString(cursor.getColumnIndex("countryId")) != null)
                    countryId = cursor.getString(cursor.getColumnIndex("countryId"));
                String provinceId = "";
                if (cursor.getString(cursor.getColumnIndex("provinceId")) != null)
                    provinceId = cursor.getString(cursor.getColumnIndex("provinceId"));
                String cityId = "";
                if (cursor.getString(cursor.getColumnIndex("cityId")) != null)
                    cityId = cursor.getString(cursor.getColumnIndex("cityId"));
                String cId = "";
                if (cursor.getString(cursor.getColumnIndex("companyId")) != null)
                    cId = cursor.getString(cursor.getColumnIndex("companyId"));
                String departId = "";
                if (cursor.getString(cursor.getColumnIndex("departId")) != null)
                    departId = cursor.getString(cursor.getColumnIndex("departId"));

                String eUrl = "";
                if (cursor.getString(cursor.getColumnIndex("emailUrl")) != null)
                    eUrl = cursor.getString(cursor.getColumnIndex("emailUrl"));
                String pubEUrl = "";
                if (cursor.getString(cursor.getColumnIndex("pubEmailUrl")) != null)
                    pubEUrl = cursor.getString(cursor.getColumnIndex("pubEmailUrl"));
                String tel = "";
                if (cursor.getString(cursor.getColumnIndex("tel")) != null)
                    tel = cursor.getString(cursor.getColumnIndex("tel"));
                String dUrl = "";
                if (cursor.getString(cursor.getColumnIndex("diskUrl")) != null)
                    dUrl = cursor.getString(cursor.getColumnIndex("diskUrl"));

                int orderNO = 0;
                if (cursor.getString(cursor.getColumnIndex("orderNO")) != null)
                    orderNO = cursor.getInt(cursor.getColumnIndex("orderNO"));

                if (!TextUtils.isEmpty(username)) {
                    User user = new User();
                    user.setUsername(username);
                    user.setNick(nick);
                    user.setAvatar(avatar);
                    user.setBgUrl(bgUrl);
                    user.setSex(sex);
                    user.setSign(sign);
                    user.setCountryId(countryId);
                    user.setProvinceId(provinceId);
                    user.setCityId(cityId);
                    user.setEmailUrl(eUrl);
                    user.setDiskUrl(dUrl);
                    user.setCId(cId);
                    user.setDepartId(departId);
                    user.tel = tel;
                    user.public_emailUrl = pubEUrl;
                    setUserHearder(user);
                    // special list items get an empty header and are left out of search results
                    if (!"".equals(user.getHeader()))
                        users.put(username, user);
                }
            }
            cursor.close();
        }
        return users;
    }

    /**
     * delete a friend
     *
     * @param username
     */
    synchronized public void deleteFriend(String username) {
        // Deletes only the friends row for username; the same user may still have rows in uers,
        // blacks or groupmembers.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            db.delete("friends", "userId = ?", new String[] { username });
        }
    }

    /**
     * save a friend
     *
     * @param user
     */
    synchronized public void saveFriend(User user) {
        // Upserts one friend. Every non-null field of user is written, and on a key conflict the
        // stored row is replaced, not merged.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("userId", user.getUsername());
        if (user.getNick() != null)
            values.put("userName", user.getNick());
        if (user.getAvatar() != null)
            values.put("headUrl", user.getAvatar());
        if (user.getBgUrl() != null)
            values.put("bgUrl", user.getBgUrl());
        if (user.getSkin() != null)
            values.put("skin", user.getSkin());
        if (user.getSex() != null)
            values.put("sex", user.getSex());
        if (user.getSign() != null)
            values.put("sign", user.getSign());
        if (user.getCountryId() != null)
            values.put("countryId", user.getCountryId());
        if (user.getProvinceId() != null)
            values.put("provinceId", user.getProvinceId());
        if (user.getCityId() != null)
            values.put("cityId", user.getCityId());

        if (user.getEmailUrl() != null)
            values.put("emailUrl", user.getEmailUrl());
        if (user.public_emailUrl != null)
            values.put("pubEmailUrl", user.public_emailUrl);
        if (user.tel != null)
            values.put("tel", user.tel);
        if (user.getDiskUrl() != null)
            values.put("diskUrl", user.getDiskUrl());
        if (user.getCId() != null)
            values.put("companyId", user.getCId());
        if (user.getDepartId() != null)
            values.put("departId", user.getDepartId());
        values.put("orderNO", user.getOrderNO());
        values.put("unread", user.getUnreadMsgCount());
        if (db.isOpen()) {
            db.replace("friends", null, values);
        }
    }

    
    ////////////////////////////////User black manager///////////////////////////////
    /**
     * save blacks
     * 
     */
    synchronized public void replaceBlackList(List<User> contactList) {
        // Replaces the blacks table with contactList, using the same columns as the contact and
        // friend tables. blacks is stored apart from uers and friends, so adding a user here does
        // not remove their rows there.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            // After this delete and the loop, the stored black list equals the list passed in,
            // until saveBlack or deleteBlack changes it.
            db.delete("blacks", null, null);
            for (User user : contactList) {
                ContentValues values = new ContentValues();
                values.put("userId", user.getUsername());
                if (user.getNick() != null)
                    values.put("userName", user.getNick());
                if (user.getAvatar() != null)
                    values.put("headUrl", user.getAvatar());
                if (user.getBgUrl() != null)
                    values.put("bgUrl", user.getBgUrl());
                if (user.getSkin() != null)
                    values.put("skin", user.getSkin());
                if (user.getSex() != null)
                    values.put("sex", user.getSex());
                if (user.getSign() != null)
                    values.put("sign", user.getSign());
                if (user.getCountryId() != null)
                    values.put("countryId", user.getCountryId());
                if (user.getProvinceId() != null)
                    values.put("provinceId", user.getProvinceId());
                if (user.getCityId() != null)
                    values.put("cityId", user.getCityId());

                if (user.getEmailUrl() != null)
                    values.put("emailUrl", user.getEmailUrl());
                if (user.public_emailUrl != null)
                    values.put("pubEmailUrl", user.public_emailUrl);
                if (user.tel != null)
                    values.put("tel", user.tel);
                if (user.getDiskUrl() != null)
                    values.put("diskUrl", user.getDiskUrl());
                if (user.getCId() != null)
                    values.put("companyId", user.getCId());
                values.put("orderNO", user.getOrderNO());
                if (user.getDepartId() != null)
                    values.put("departId", user.getDepartId());
                //unread
                values.put("unread", user.getUnreadMsgCount());
                db.replace("blacks", null, values);
            }
        }
    }

    /**
     * Upserts into blacks only. Users missing from dlist are neither removed nor changed.
     */
    synchronized public void updateBlackList(List<User> dlist) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            for (User user : dlist) {
                ContentValues values = new ContentValues();
                values.put("userId", user.getUsername());
                if (user.getNick() != null)
                    values.put("userName", user.getNick());
                if (user.getAvatar() != null)
                    values.put("headUrl", user.getAvatar());
                if (user.getBgUrl() != null)
                    values.put("bgUrl", user.getBgUrl());
                if (user.getSkin() != null)
                    values.put("skin", user.getSkin());
                if (user.getSex() != null)
                    values.put("sex", user.getSex());
                if (user.getSign() != null)
                    values.put("sign", user.getSign());
                if (user.getCountryId() != null)
                    values.put("countryId", user.getCountryId());
                if (user.getProvinceId() != null)
                    values.put("provinceId", user.getProvinceId());
                if (user.getCityId() != null)
                    values.put("cityId", user.getCityId());

                if (user.getEmailUrl() != null)
                    values.put("emailUrl", user.getEmailUrl());
                if (user.public_emailUrl != null)
                    values.put("pubEmailUrl", user.public_emailUrl);
                if (user.tel != null)
                    values.put("tel", user.tel);
                if (user.getDiskUrl() != null)
                    values.put("diskUrl", user.getDiskUrl());
                if (user.getCId() != null)
                    values.put("companyId", user.getCId());
                if (user.getDepartId() != null)
                    values.put("departId", user.getDepartId());
                values.put("orderNO", user.getOrderNO());
                values.put("unread", user.getUnreadMsgCount());
                db.replace("blacks", null, values);
            }
        }
    }
    
    /**
     * get black list
     */
    synchronized public Map<String, User> getBlackList() {
        // Builds the same User shape as getContactList, but from the blacks table. Empty usernames
        // are skipped, headers are set, and item_ entries are kept.
        SQLiteDatabase db = dbHelper.getReadableDatabase();;
        Map<String, User> users = new HashMap<String, User>();
        if (db.isOpen()) {
            Cursor cursor = db.rawQuery("select * from blacks", null);
            while (cursor.moveToNext()) {
                String username = "";
                if (cursor.getString(cursor.getColumnIndex("userId")) != null)
                    username = cursor.getString(cursor.getColumnIndex("userId"));
                String nick = "";
                if (cursor.getString(cursor.getColumnIndex("userName")) != null)
                    nick = cursor.getString(cursor.getColumnIndex("userName"));
                String avatar = "";
                if (cursor.getString(cursor.getColumnIndex("headUrl")) != null)
                    avatar = cursor.getString(cursor.getColumnIndex("headUrl"));
                String bgUrl = "";
                if (cursor.getString(cursor.getColumnIndex("bgUrl")) != null)
                    bgUrl = cursor.getString(cursor.getColumnIndex("bgUrl"));
                String skin = "";
                if (cursor.getString(cursor.getColumnIndex("skin")) != null)
                    skin = cursor.getString(cursor.getColumnIndex("skin"));
                String sex = "";
                if (cursor.getString(cursor.getColumnIndex("sex")) != null)
                    sex = cursor.getString(cursor.getColumnIndex("sex"));
                String sign = "";
                if (cursor.getString(cursor.getColumnIndex("sign")) != null)
                    sign = cursor.getString(cursor.getColumnIndex("sign"));
                String countryId = "";
                if (cursor.getString(cursor.getColumnIndex("countryId")) != null)
                    countryId = cursor.getString(cursor.getColumnIndex("countryId"));
                String provinceId = "";
                if (cursor.getString(cursor.getColumnIndex("provinceId")) != null)
                    provinceId = cursor.getString(cursor.getColumnIndex("provinceId"));
                String cityId = "";
                if (cursor.getString(cursor.getColumnIndex("cityId")) != null)
                    cityId = cursor.getString(cursor.getColumnIndex("cityId"));
                String cId = "";
                if (cursor.getString(cursor.getColumnIndex("companyId")) != null)
                    cId = cursor.getString(cursor.getColumnIndex("companyId"));
                String departId = "";
                if (cursor.getString(cursor.getColumnIndex("departId")) != null)
                    departId = cursor.getString(cursor.getColumnIndex("departId"));
                
                String eUrl = "";
                if (cursor.getString(cursor.getColumnIndex("emailUrl")) != null)
                    eUrl = cursor.getString(cursor.getColumnIndex("emailUrl"));
                String pubEUrl = "";
                if (cursor.getString(cursor.getColumnIndex("pubEmailUrl")) != null)
                    pubEUrl = cursor.getString(cursor.getColumnIndex("pubEmailUrl"));
                String tel = "";
                if (cursor.getString(cursor.getColumnIndex("tel")) != null)
                    tel = cursor.getString(cursor.getColumnIndex("tel"));
                String dUrl = "";
                if (cursor.getString(cursor.getColumnIndex("diskUrl")) != null)
                    dUrl = cursor.getString(cursor.getColumnIndex("diskUrl"));
                
                int orderNO = 0;
                if (cursor.getString(cursor.getColumnIndex("orderNO")) != null)
                    orderNO = cursor.getInt(cursor.getColumnIndex("orderNO"));
                
                if (!TextUtils.isEmpty(username)) {
                    User user = new User();
                    user.setUsername(username);
                    user.setNick(nick);
                    user.setAvatar(avatar);
                    user.setBgUrl(bgUrl);
                    user.setSex(sex);
                    user.setSign(sign);
                    user.setCountryId(countryId);
                    user.setProvinceId(provinceId);
                    user.setCityId(cityId);
                    user.setEmailUrl(eUrl);
                    user.setDiskUrl(dUrl);
                    user.setCId(cId);
                    user.setDepartId(departId);
                    user.setOrderNO(orderNO);
                    user.tel = tel;
                    user.public_emailUrl = pubEUrl;
                    setUserHearder(user);
                    users.put(username, user);
                }
            }
            cursor.close();
        }
        return users;
    }
    
    /**
     * search black list by id or nick
     */
    synchronized public Map<String, User> getBlackList(String keyWord) {
        // Black-list search with the same id-or-nick rule. Because nick matching is
        // substring-based and ignores ASCII case, keyWord "a" returns every stored user whose nick
        // contains an "a" or "A", apart from the item_ usernames.
        SQLiteDatabase db = dbHelper.getReadableDatabase();;
        Map<String, User> users = new HashMap<String, User>();
        if (db.isOpen()) {
            Cursor cursor = db.rawQuery("select * from blacks where userId=? or userName like ?", new String[] { String.valueOf(keyWord), "%" + keyWord + "%" });
            while (cursor.moveToNext()) {
                String username = "";
                if (cursor.getString(cursor.getColumnIndex("userId")) != null)
                    username = cursor.getString(cursor.getColumnIndex("userId"));
                String nick = "";
                if (cursor.getString(cursor.getColumnIndex("userName")) != null)
                    nick = cursor.getString(cursor.getColumnIndex("userName"));
                String avatar = "";
                if (cursor.getString(cursor.getColumnIndex("headUrl")) != null)
                    avatar = cursor.getString(cursor.getColumnIndex("headUrl"));
                String bgUrl = "";
                if (cursor.getString(cursor.getColumnIndex("bgUrl")) != null)
                    bgUrl = cursor.getString(cursor.getColumnIndex("bgUrl"));
                String skin = "";
                if (cursor.getString(cursor.getColumnIndex("skin")) != null)
                    skin = cursor.getString(cursor.getColumnIndex("skin"));
                String sex = "";
                if (cursor.getString(cursor.getColumnIndex("sex")) != null)
                    sex = cursor.getString(cursor.getColumnIndex("sex"));
                String sign = "";
                if (cursor.getString(cursor.getColumnIndex("sign")) != null)
                    sign = cursor.getString(cursor.getColumnIndex("sign"));
                String countryId = "";
                if (cursor.getString(cursor.getColumnIndex("countryId")) != null)
                    countryId = cursor.getString(cursor.getColumnIndex("countryId"));
                String provinceId = "";
                if (cursor.getString(cursor.getColumnIndex("provinceId")) != null)
                    provinceId = cursor.getString(cursor.getColumnIndex("provinceId"));
                String cityId = "";
                if (cursor.getString(cursor.getColumnIndex("cityId")) != null)
                    cityId = cursor.getString(cursor.getColumnIndex("cityId"));
                String cId = "";
                if (cursor.getString(cursor.getColumnIndex("companyId")) != null)
                    cId = cursor.getString(cursor.getColumnIndex("companyId"));
                String departId = "";
                if (cursor.getString(cursor.getColumnIndex("departId")) != null)
                    departId = cursor.getString(cursor.getColumnIndex("departId"));
                
                String eUrl = "";
                if (cursor.getString(cursor.getColumnIndex("emailUrl")) != null)
                    eUrl = cursor.getString(cursor.getColumnIndex("emailUrl"));
                String pubEUrl = "";
                if (cursor.getString(cursor.getColumnIndex("pubEmailUrl")) != null)
                    pubEUrl = cursor.getString(cursor.getColumnIndex("pubEmailUrl"));
                String tel = "";
                if (cursor.getString(cursor.getColumnIndex("tel")) != null)
                    tel = cursor.getString(cursor.getColumnIndex("tel"));
                String dUrl = "";
                if (cursor.getString(cursor.getColumnIndex("diskUrl")) != null)
                    dUrl = cursor.getString(cursor.getColumnIndex("diskUrl"));
                
                int orderNO = 0;
                if (cursor.getString(cursor.getColumnIndex("orderNO")) != null)
                    orderNO = cursor.getInt(cursor.getColumnIndex("orderNO"));
                
                if (!TextUtils.isEmpty(username)) {
                    User user = new User();
                    user.setUsername(username);
                    user.setNick(nick);
                    user.setAvatar(avatar);
                    user.setBgUrl(bgUrl);
                    user.setSex(sex);
                    user.setSign(sign);
                    user.setCountryId(countryId);
                    user.setProvinceId(provinceId);
                    user.setCityId(cityId);
                    user.setEmailUrl(eUrl);
                    user.setDiskUrl(dUrl);
                    user.setCId(cId);
                    user.setDepartId(departId);
                    user.tel = tel;
                    user.public_emailUrl = pubEUrl;
                    setUserHearder(user);
                    // special list items get an empty header and are left out of search results
                    if (!"".equals(user.getHeader()))
                        users.put(username, user);
                }
            }
            cursor.close();
        }
        return users;
    }
    
    /**
     * delete a black
     * 
     * @param username
     */
    synchronized public void deleteBlack(String username) {
        // Deletes the blacks row whose userId matches. No other table in this class refers to
        // blacks, so nothing else is cleared here.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            db.delete("blacks", "userId = ?", new String[] { username });
        }
    }

    /**
     * save a black
     * 
     * @param user
     */
    synchronized public void saveBlack(User user) {
        // Adds or replaces one blacks row, with the same whole-row replacement on conflict as
        // saveContact.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("userId", user.getUsername());
        if (user.getNick() != null)
            values.put("userName", user.getNick());
        if (user.getAvatar() != null)
            values.put("headUrl", user.getAvatar());
        if (user.getBgUrl() != null)
            values.put("bgUrl", user.getBgUrl());
        if (user.getSkin() != null)
            values.put("skin", user.getSkin());
        if (user.getSex() != null)
            values.put("sex", user.getSex());
        if (user.getSign() != null)
            values.put("sign", user.getSign());
        if (user.getCountryId() != null)
            values.put("countryId", user.getCountryId());
        if (user.getProvinceId() != null)
            values.put("provinceId", user.getProvinceId());
        if (user.getCityId() != null)
            values.put("cityId", user.getCityId());

        if (user.getEmailUrl() != null)
            values.put("emailUrl", user.getEmailUrl());
        if (user.public_emailUrl != null)
            values.put("pubEmailUrl", user.public_emailUrl);
        if (user.tel != null)
            values.put("tel", user.tel);
        if (user.getDiskUrl() != null)
            values.put("diskUrl", user.getDiskUrl());
        if (user.getCId() != null)
            values.put("companyId", user.getCId());
        if (user.getDepartId() != null)
            values.put("departId", user.getDepartId());
        values.put("orderNO", user.getOrderNO());
        values.put("unread", user.getUnreadMsgCount());
        if (db.isOpen()) {
            db.replace("blacks", null, values);
        }
    }
    
    // ////////////////////////////////Group manager///////////////////////////////
    /**
     * delete group
     * 
     * @param groupId
     */
    synchronized public void deleteGroupInfo(String groupId) {
        // Removes the groups row and then every groupmembers row for that group. If the database
        // is not open, neither delete happens. An unknown groupId deletes nothing and raises no
        // error.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            // Member rows are matched by groupId alone, so every membership of the group goes,
            // whatever the user.
            db.delete("groups", "groupId = ?", new String[] { groupId });
            db.delete("groupmembers", "groupId = ?", new String[] { groupId });
        }
    }

    /**
     * replace group info
     * 
     * @param grp
     */
    synchronized public void replaceGroupInfo(Group grp) {
        // Clears the group and all its member rows first, so afterwards the stored members are
        // exactly grp.getMembersDetail(), and a member dropped from grp disappears. This nested
        // call takes the instance lock again, which Java's reentrant monitors allow.
        // getMembersDetail must be non-null, or the loop throws after the old rows are already
        // gone.
        deleteGroupInfo(grp.getGroupId());
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        {
            ContentValues values = new ContentValues();
            values.put("groupId", grp.getGroupId());
            if (grp.getGroupName() != null)
                values.put("groupName", grp.getGroupName());
            if (grp.getGroupPicUrl() != null)
                values.put("groupHeadUrl", grp.getGroupPicUrl());
            if (grp.getGroupDesc() != null)
                values.put("groupDesc", grp.getGroupDesc());
            // groupType stores the role as text: "1" for owner, "2" for admin, "0" for neither.
            // Owner is tested first, so a Group with both flags set is stored as "1" and reads
            // back as owner only.
            if (grp.getIsOwner()) {
                values.put("groupType", "1");
            } else if (grp.getIsAdmin()) {
                values.put("groupType", "2");
            } else {
                values.put("groupType", "0");
            }
            // This open check comes after deleteGroupInfo has run its own check. When the database
            // is closed, both the delete and these writes are skipped with no error.
            if (db.isOpen()) {
                db.replace("groups", null, values);
            }
        }
        
        // Each member row repeats groupId so that getMemberList can select by it, which means a
        // user in two groups gets two rows. A non-null getGroupCreateTime goes to column
        // createTime of that membership row.
        for (User user : grp.getMembersDetail()) {
            ContentValues values1 = new ContentValues();
            values1.put("groupId", grp.getGroupId());
            values1.put("userId", user.getUsername());
            if (user.getNick() != null)
                values1.put("userName", user.getNick());
            if (user.getAvatar() != null)
                values1.put("headUrl", user.getAvatar());
            if (user.getBgUrl() != null)
                values1.put("bgUrl", user.getBgUrl());
            if (user.getSkin() != null)
                values1.put("skin", user.getSkin());
            if (user.getSex() != null)
                values1.put("sex", user.getSex());
            if (user.getSign() != null)
                values1.put("sign", user.getSign());
            if (user.getCountryId() != null)
                values1.put("countryId", user.getCountryId());
            if (user.getProvinceId() != null)
                values1.put("provinceId", user.getProvinceId());
            if (user.getCityId() != null)
                values1.put("cityId", user.getCityId());

            if (user.getEmailUrl() != null)
                values1.put("emailUrl", user.getEmailUrl());
            if (user.public_emailUrl != null)
                values1.put("pubEmailUrl", user.public_emailUrl);
            if (user.tel != null)
                values1.put("tel", user.tel);
            if (user.getDiskUrl() != null)
                values1.put("diskUrl", user.getDiskUrl());
            if (user.getCId() != null)
                values1.put("companyId", user.getCId());
            if (user.getDepartId() != null)
                values1.put("departId", user.getDepartId());
            if (user.getGroupCreateTime() != null)
                values1.put("createTime", user.getGroupCreateTime());
            if (db.isOpen()) {
                db.replace("groupmembers", null, values1);
            }
        }
    }

    /**
     * Writes the group row and upserts each member as replaceGroupInfo does, but without deleting
     * first. Members no longer in grp therefore stay stored until deleteGroupMember removes them.
     * A key conflict on the groups row replaces that row entirely.
     */
    synchronized public void updateGroupInfo(Group grp) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        {
            ContentValues values = new ContentValues();
            values.put("groupId", grp.getGroupId());
            if (grp.getGroupName() != null)
                values.put("groupName", grp.getGroupName());
            if (grp.getGroupPicUrl() != null)
                values.put("groupHeadUrl", grp.getGroupPicUrl());
            if (grp.getGroupDesc() != null)
                values.put("groupDesc", grp.getGroupDesc());
            if (grp.getIsOwner()) {
                values.put("groupType", "1");
            } else if (grp.getIsAdmin()) {
                values.put("groupType", "2");
            } else {
                values.put("groupType", "0");
            }
            if (db.isOpen()) {
                db.replace("groups", null, values);
            }
        }
        
        for (User user : grp.getMembersDetail()) {
            ContentValues values1 = new ContentValues();
            values1.put("groupId", grp.getGroupId());
            values1.put("userId", user.getUsername());
            if (user.getNick() != null)
                values1.put("userName", user.getNick());
            if (user.getAvatar() != null)
                values1.put("headUrl", user.getAvatar());
            if (user.getBgUrl() != null)
                values1.put("bgUrl", user.getBgUrl());
            if (user.getSkin() != null)
                values1.put("skin", user.getSkin());
            if (user.getSex() != null)
                values1.put("sex", user.getSex());
            if (user.getSign() != null)
                values1.put("sign", user.getSign());
            if (user.getCountryId() != null)
                values1.put("countryId", user.getCountryId());
            if (user.getProvinceId() != null)
                values1.put("provinceId", user.getProvinceId());
            if (user.getCityId() != null)
                values1.put("cityId", user.getCityId());

            if (user.getEmailUrl() != null)
                values1.put("emailUrl", user.getEmailUrl());
            if (user.public_emailUrl != null)
                values1.put("pubEmailUrl", user.public_emailUrl);
            if (user.tel != null)
                values1.put("tel", user.tel);
            if (user.getDiskUrl() != null)
                values1.put("diskUrl", user.getDiskUrl());
            if (user.getCId() != null)
                values1.put("companyId", user.getCId());
            if (user.getDepartId() != null)
                values1.put("departId", user.getDepartId());
            if (user.getGroupCreateTime() != null)
                values1.put("createTime", user.getGroupCreateTime());
            if (db.isOpen()) {
                db.replace("groupmembers", null, values1);
            }
        }
    }

    /**
     * get group list
     */
    synchronized public Map<String, Group> getGroupList() {
        // Builds every stored group with its members. For each groups row it calls getMemberList
        // while the outer cursor is still open, so N groups cost N+1 queries. Unlike the user
        // readers, rows are not filtered for an empty groupId, so a NULL groupId ends up under key
        // "".
        SQLiteDatabase db = dbHelper.getReadableDatabase();;
        Map<String, Group> groups = new HashMap<String, Group>();
        if (db.isOpen()) {
            Cursor cursor = db.rawQuery("select * from groups", null);
            while (cursor.moveToNext()) {
                String groupId = "";
                if (cursor.getString(cursor.getColumnIndex("groupId")) != null)
                    groupId = cursor.getString(cursor.getColumnIndex("groupId"));
                String groupName = "";
                if (cursor.getString(cursor.getColumnIndex("groupName")) != null)
                    groupName = cursor.getString(cursor.getColumnIndex("groupName"));
                String groupDesc = "";
                if (cursor.getString(cursor.getColumnIndex("groupDesc")) != null)
                    groupDesc = cursor.getString(cursor.getColumnIndex("groupDesc"));
                String groupHeadUrl = "";
                if (cursor.getString(cursor.getColumnIndex("groupHeadUrl")) != null)
                    groupHeadUrl = cursor.getString(cursor.getColumnIndex("groupHeadUrl"));
                String groupType = "";
                if (cursor.getString(cursor.getColumnIndex("groupType")) != null)
                    groupType = cursor.getString(cursor.getColumnIndex("groupType"));

                Group grp = new Group();
                grp.setGroupId(groupId);
                grp.setGroupName(groupName);
                grp.setGroupDesc(groupDesc);
                grp.setGroupPicUrl(groupHeadUrl);
                // Any groupType other than "1" or "2", including "0", empty or NULL, sets neither
                // flag and leaves Group's defaults.
                if (!TextUtils.isEmpty(groupType)) {
                    if (groupType.equals("1")) {
                        grp.setIsOwner(true);
                    } else if (groupType.equals("2")) {
                        grp.setIsAdmin(true);
                    }
                }
                // Members come back in a HashMap keyed by username, so this list has one entry per
                // username and no stable order.
                Map<String, User> users = getMemberList(groupId);
                grp.setMembersDetail(new ArrayList<User>(users.values()));
                groups.put(groupId, grp);
            }
            cursor.close();
        }
        return groups;
    }
    
    /**
     * get group info
     */
    synchronized public Group getGroup(String groupId) {
        // Returns the first groups row matching groupId, with its members loaded through
        // getMemberList. It returns null when no row matches or the database is not open. The
        // Group takes its id from the argument, not from the column.
        SQLiteDatabase db = dbHelper.getReadableDatabase();;
        if (db.isOpen()) {
            // Bound through String.valueOf, so a null groupId searches for the text "null".
            Cursor cursor = db.rawQuery("select * from groups where groupId=?", new String[] { String.valueOf(groupId) });
            while (cursor.moveToNext()) {
                String groupName = "";
                if (cursor.getString(cursor.getColumnIndex("groupName")) != null)
                    groupName = cursor.getString(cursor.getColumnIndex("groupName"));
                String groupDesc = "";
                if (cursor.getString(cursor.getColumnIndex("groupDesc")) != null)
                    groupDesc = cursor.getString(cursor.getColumnIndex("groupDesc"));
                String groupHeadUrl = "";
                if (cursor.getString(cursor.getColumnIndex("groupHeadUrl")) != null)
                    groupHeadUrl = cursor.getString(cursor.getColumnIndex("groupHeadUrl"));
                String groupType = "";
                if (cursor.getString(cursor.getColumnIndex("groupType")) != null)
                    groupType = cursor.getString(cursor.getColumnIndex("groupType"));

                Group grp = new Group();
                grp.setGroupId(groupId);
                grp.setGroupName(groupName);
                grp.setGroupDesc(groupDesc);
                grp.setGroupPicUrl(groupHeadUrl);
                if (!TextUtils.isEmpty(groupType)) {
                    if (groupType.equals("1")) {
                        grp.setIsOwner(true);
                    } else if (groupType.equals("2")) {
                        grp.setIsAdmin(true);
                    }
                }
                Map<String, User> users = getMemberList(groupId);
                grp.setMembersDetail(new ArrayList<User>(users.values()));
                // The cursor is closed before the early return, because that return skips the
                // close after the loop.
                cursor.close();
                return grp;
            }
            cursor.close();
        }
        return null;
    }

    /**
     * get member list
     */
    synchronized public Map<String, User> getMemberList(String groupId) {
        // Reads the groupmembers rows of one group into Users keyed by username. Rows with an
        // empty username are kept under key "". It copies skin and createTime, and it does not
        // call setUserHearder, so these Users carry whatever header User's constructor leaves. A
        // group with no stored members, or a closed database, gives an empty map.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Map<String, User> users = new HashMap<String, User>();
        if (db.isOpen()) {
            // Filters on groupId only, so every membership row of the group is returned.
            Cursor cursor = db.rawQuery("select * from groupmembers where groupId=?", new String[] { String.valueOf(groupId) });
            while (cursor.moveToNext()) {
                String username = "";
                if (cursor.getString(cursor.getColumnIndex("userId")) != null)
                    username = cursor.getString(cursor.getColumnIndex("userId"));
                String nick = "";
                if (cursor.getString(cursor.getColumnIndex("userName")) != null)
                    nick = cursor.getString(cursor.getColumnIndex("userName"));
                String avatar = "";
                if (cursor.getString(cursor.getColumnIndex("headUrl")) != null)
                    avatar = cursor.getString(cursor.getColumnIndex("headUrl"));
                String bgUrl = "";
                if (cursor.getString(cursor.getColumnIndex("bgUrl")) != null)
                    bgUrl = cursor.getString(cursor.getColumnIndex("bgUrl"));
                String skin = "";
                if (cursor.getString(cursor.getColumnIndex("skin")) != null)
                    skin = cursor.getString(cursor.getColumnIndex("skin"));
                String sex = "";
                if (cursor.getString(cursor.getColumnIndex("sex")) != null)
                    sex = cursor.getString(cursor.getColumnIndex("sex"));
                String sign = "";
                if (cursor.getString(cursor.getColumnIndex("sign")) != null)
                    sign = cursor.getString(cursor.getColumnIndex("sign"));
                String countryId = "";
                if (cursor.getString(cursor.getColumnIndex("countryId")) != null)
                    countryId = cursor.getString(cursor.getColumnIndex("countryId"));
                String provinceId = "";
                if (cursor.getString(cursor.getColumnIndex("provinceId")) != null)
                    provinceId = cursor.getString(cursor.getColumnIndex("provinceId"));
                String cityId = "";
                if (cursor.getString(cursor.getColumnIndex("cityId")) != null)
                    cityId = cursor.getString(cursor.getColumnIndex("cityId"));
                
                String eUrl = "";
                if (cursor.getString(cursor.getColumnIndex("emailUrl")) != null)
                    eUrl = cursor.getString(cursor.getColumnIndex("emailUrl"));
                String pubEUrl = "";
                if (cursor.getString(cursor.getColumnIndex("pubEmailUrl")) != null)
                    pubEUrl = cursor.getString(cursor.getColumnIndex("pubEmailUrl"));
                String tel = "";
                if (cursor.getString(cursor.getColumnIndex("tel")) != null)
                    tel = cursor.getString(cursor.getColumnIndex("tel"));
                String dUrl = "";
                if (cursor.getString(cursor.getColumnIndex("diskUrl")) != null)
                    dUrl = cursor.getString(cursor.getColumnIndex("diskUrl"));
                
                String cId = "";
                if (cursor.getString(cursor.getColumnIndex("companyId")) != null)
                    cId = cursor.getString(cursor.getColumnIndex("companyId"));
                String departId = "";
                if (cursor.getString(cursor.getColumnIndex("departId")) != null)
                    departId = cursor.getString(cursor.getColumnIndex("departId"));
                String groupCreateTime = "";
                if (cursor.getString(cursor.getColumnIndex("createTime")) != null)
                    groupCreateTime = cursor.getString(cursor.getColumnIndex("createTime"));
                
                    User user = new User();
                    user.setUsername(username);
                    user.setNick(nick);
                    user.setAvatar(avatar);
                    user.setBgUrl(bgUrl);
                    user.setSkin(skin);
                    user.setSex(sex);
                    user.setSign(sign);
                    user.setCountryId(countryId);
                    user.setProvinceId(provinceId);
                    user.setCityId(cityId);
                    user.setEmailUrl(eUrl);
                    user.setDiskUrl(dUrl);
                    user.setCId(cId);
                    user.setDepartId(departId);
                    user.setGroupCreateTime(groupCreateTime);
                    // A second row with the same username in this group replaces the first in the
                    // map.
                    users.put(username, user);
            }
            cursor.close();
        }
        return users;
    }

    /**
     * delete a group member
     * 
     * @param groupId
     * @param username
     */
    synchronized public void deleteGroupMember(String groupId, String username) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            // Removes a single membership row. The user's rows in other groups and in the contact
            // tables stay, and the groups row remains even if this was its last member.
            db.delete("groupmembers", "groupId = ? and userId = ?", new String[] { groupId, username });
        }
    }
    
    
    
	/**
     * save message
     * 
     * @param message
     * @return 返回这条messaged在db中的id
     */
    synchronized public Integer saveMessage(InviteMessage message) {
        // Inserts one invite message and returns its row id, or -1 when the database is not open.
        // status is stored as the enum's ordinal, so reordering constants in InviteMesageStatus,
        // or inserting new ones among them, would change what already stored numbers decode to in
        // getMessagesList.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int id = -1;
        if (db.isOpen()) {
            ContentValues values = new ContentValues();
            values.put("username", message.getFrom());
            values.put("groupid", message.getGroupId());
            values.put("groupname", message.getGroupName());
            values.put("reason", message.getReason());
            values.put("time", message.getTime());
            // getStatus must be non-null. Calling ordinal() on null throws NullPointerException
            // before anything is inserted.
            values.put("status", message.getStatus().ordinal());

            // id is not put here, so its value comes from the table definition. getMessagesList
            // later reads that id column as the message's identity.
            db.insert("new_friends_msgs", null, values);
            // last_insert_rowid() gives the rowid of the latest successful insert on this
            // connection, which is the row just added unless another insert on the same connection
            // ran in between. Selecting it from new_friends_msgs returns one identical row per
            // table row, so moveToFirst simply takes the first copy.
            Cursor cursor = db.rawQuery("select last_insert_rowid() from new_friends_msgs", null);
            if (cursor.moveToFirst()) {
                id = cursor.getInt(0);
            }
            cursor.close();
        }
        return id;
    }

    /**
     * update message
     * 
     * @param msgId
     * @param values
     */
    synchronized public void updateMessage(int msgId, ContentValues values) {
        // Applies caller-built ContentValues to the row whose id equals msgId. The keys must be
        // column names of new_friends_msgs; status, for example, must be given as an ordinal to
        // match how saveMessage stores it. An unknown msgId updates no rows.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            db.update("new_friends_msgs", values, "id = ?", new String[] { String.valueOf(msgId) });
        }
    }

    /**
     * get messges
     */
    synchronized public List<InviteMessage> getMessagesList() {
        // Reads every stored invite message into an InviteMessage, copying id, sender, group
        // fields, reason and time as stored. NULL text columns come back as null here, whereas the
        // user readers substitute empty strings.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<InviteMessage> msgs = new ArrayList<InviteMessage>();
        if (db.isOpen()) {
            Cursor cursor = db.rawQuery("select * from new_friends_msgs desc", null);
            while (cursor.moveToNext()) {
                InviteMessage msg = new InviteMessage();
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                String from = cursor.getString(cursor.getColumnIndex("username"));
                String groupid = cursor.getString(cursor.getColumnIndex("groupid"));
                String groupname = cursor.getString(cursor.getColumnIndex("groupname"));
                String reason = cursor.getString(cursor.getColumnIndex("reason"));
                long time = cursor.getLong(cursor.getColumnIndex("time"));
                int status = cursor.getInt(cursor.getColumnIndex("status"));
                msg.setId(id);
                msg.setFrom(from);
                msg.setGroupId(groupid);
                msg.setGroupName(groupname);
                msg.setReason(reason);
                msg.setTime(time);
                // The stored number is compared with the ordinal of each of six status constants
                // in turn; a stored 1, for example, becomes whichever constant has ordinal 1. A
                // number that matches none of them leaves setStatus uncalled, so the message keeps
                // InviteMessage's default status.
                if (status == InviteMessage.InviteMesageStatus.BEINVITEED.ordinal())
                    msg.setStatus(InviteMessage.InviteMesageStatus.BEINVITEED);
                else if (status == InviteMessage.InviteMesageStatus.BEAGREED.ordinal())
                    msg.setStatus(InviteMessage.InviteMesageStatus.BEAGREED);
                else if (status == InviteMessage.InviteMesageStatus.BEREFUSED.ordinal())
                    msg.setStatus(InviteMessage.InviteMesageStatus.BEREFUSED);
                else if (status == InviteMessage.InviteMesageStatus.AGREED.ordinal())
                    msg.setStatus(InviteMessage.InviteMesageStatus.AGREED);
                else if (status == InviteMessage.InviteMesageStatus.REFUSED.ordinal())
                    msg.setStatus(InviteMessage.InviteMesageStatus.REFUSED);
                else if (status == InviteMessage.InviteMesageStatus.BEAPPLYED.ordinal())
                    msg.setStatus(InviteMessage.InviteMesageStatus.BEAPPLYED);
                // Every row is added, whether or not its status matched a constant.
                msgs.add(msg);
            }
            cursor.close();
        }
        return msgs;
    }
    
	/**
     * delete message
     * 
     * @param toChatUsername
     * @param type
     */
    synchronized public void deleteMessage(String toChatUsername, ChatType type) {
        // Deletes the invite messages tied to one conversation. For group chats and chat rooms,
        // toChatUsername is compared with the groupid column. For any other ChatType, including
        // null, it is compared with the sender column username.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (type == ChatType.GroupChat || type == ChatType.ChatRoom) {
            if (db.isOpen()) {
                db.delete("new_friends_msgs", "groupid = ?", new String[] { toChatUsername });
            }
        } else {
            if (db.isOpen()) {
                db.delete("new_friends_msgs", "username = ?", new String[] { toChatUsername });
            }
        }
    }

	
	
	
    /**
     * close db
     */
    synchronized public void closeDB() {
        // Delegates to DbOpenHelper.closeDB once onInit has run; before that it does nothing.
        // dbHelper stays set afterwards, so later calls still go through the same helper.
        if (dbHelper != null) {
        	dbHelper.closeDB();
        }
    }
    
    /**
     * Sets a one-character header on a user, taken from its display name. The fixed item_
     * usernames get "", which the keyword searches use to drop them, and a name starting with a
     * digit gets "#". Otherwise the name goes through Hanzi2PinyinUtil.doTran, and the first
     * character of the result, upper-cased, is kept if it is an ASCII letter, else "#". For
     * example, if doTran returns "wang" the header is "W"; if it returns "_x" the header is "#".
     */
    private void setUserHearder(User user)
    {
        String headerName = "";
        // A null user is ignored. Every caller in this class passes a User it has just built.
        if (user == null)
            return;
        // The nick wins when it is non-empty; otherwise the username is used. Every caller has
        // already checked that the username is non-empty, so charAt(0) below always has a
        // character to read.
        if (!TextUtils.isEmpty(user.getNick()))
            headerName = user.getNick();
        else
            headerName = user.getUsername();

        // The special-name test looks at the username even when a nick exists, so an item_ user
        // with a nick still gets an empty header.
        if (user.getUsername().equals("item_email") || user.getUsername().equals("item_disks") || user.getUsername().equals("item_new_friends")
                || user.getUsername().equals("item_new_friends") || user.getUsername().equals("item_groups") || user.getUsername().equals("item_friends_circle") || user.getUsername().equals("item_newsituation_circle") || user.getUsername().equals("item_chatroom") 
               || user.getUsername().equals("item_robots") || user.getUsername().equals("item_my_friends")) {
            user.setHeader("");
        } else if (Character.isDigit(headerName.charAt(0))) {
            user.setHeader("#");
        } else {
            user.setHeader(Hanzi2PinyinUtil.doTran(headerName).substring(0, 1).toUpperCase());
            // The upper-cased header is lowered again for a range test against 'a' to 'z', so only
            // ASCII letters survive. Any other letter, such as an accented one, becomes "#".
            char header = user.getHeader().toLowerCase().charAt(0);
            if (header < 'a' || header > 'z') {
                user.setHeader("#");
            }
        }
        return;
    }
}
