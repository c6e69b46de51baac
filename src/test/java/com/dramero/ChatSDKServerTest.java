/*
 * Runs ChatSDK's login, permission, sync, friend and counter calls against a StandInServer that is
 * started fresh for each test. Each test checks the ResultState answers and the static COMMON_DATA
 * fields and ChatSDK maps that those calls fill. startServer points the core at the loopback host
 * and clears the in-memory maps and the session cookie, so no test sees what an earlier one
 * loaded. Tests that need a session call login first. The counter test writes rows into the
 * server's tables before it logs in, so the counts include them.
 */
package com.dramero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dramero.util.MD5Util;
import com.dramero.util.ResultState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/** The core's server jobs through ChatSDK, against the stand-in server started from its seed. */
@RunWith(RobolectricTestRunner.class)
public class ChatSDKServerTest {

    /**
     * Accounts of the server's seed; every one of them logs in with the password used in login().
     */
    private static final String ADMIN = "13800000001";
    private static final String WANG = "13800000002";
    private static final String LI = "13800000003";
    private static final String LIU = "13800000004";
    private static final String CHEN = "13800000005";
    /**
     * A group id from the seed; assertOrganisationOfLi expects it to hold ADMIN, WANG and LI.
     */
    private static final String GROUP = "13800000001zonghekequn";

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        // A new server for each test, so every test begins from the unchanged seed; stopServer
        // ends it.
        server = StandInServer.start();
        // As SplashActivity starts the core with the server address the user typed.
        ChatSDK.Instance().init(RuntimeEnvironment.getApplication());
        // From here on, every request of the test goes to the loopback host the server listens on.
        ChatSDK.Instance().setServerIp("127.0.0.1");
        // ChatSDK is a singleton and its maps are static, so without this a test would see what
        // the previous test synced.
        forgetMaps();
        // Cleared so that a request made before login carries no session and is recognised only by
        // its identity flags.
        COMMON_DATA.strCookie = null;
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /** What a new start of the app holds before anything is loaded. */
    private void forgetMaps() {
        ChatSDK.Instance().clear();
        ChatSDK.getRoleMap().clear();
        ChatSDK.Instance().getAllBlacks().clear();
    }

    private void login(String user) {
        // A refusal fails the test with the server's reason as the assertion message.
        ResultState state = ChatSDK.Instance().loginServer(user, "123456");
        assertTrue(state.getErrInfo(), state.getState());
    }

    @Test
    public void loginFillsTheUserAndTheRolesPermissions() {
        ResultState state = ChatSDK.Instance().loginServer(ADMIN, "123456");

        assertTrue(state.getErrInfo(), state.getState());
        assertEquals(ADMIN, COMMON_DATA.myUserInfo.username);
        assertEquals("张伟", COMMON_DATA.myUserInfo.nick);
        assertEquals("1", COMMON_DATA.myUserInfo.departId);
        assertEquals("10001", COMMON_DATA.myUserInfo.cId);
        assertNotNull(COMMON_DATA.listAvert);
        assertNotNull(COMMON_DATA.strCookie);

        // Permissions are fetched in a separate call after login and fill
        // permissionId2permissionMap with the ids this user holds; permission2permissionIdMap maps
        // menu names to ids.
        assertTrue(ChatSDK.Instance().getPermissionListFromServer().getState());
        // The administrator may open every menu the app gates.
        assertTrue(ChatSDK.permissionId2permissionMap.keySet().containsAll(ChatSDK.permission2permissionIdMap.values()));

        // A clerk gets the subset of the clerk's role: clocking in, not adding departments.
        ChatSDK.permissionId2permissionMap.clear();
        login(LI);
        assertEquals("李娜", COMMON_DATA.myUserInfo.nick);
        assertTrue(ChatSDK.Instance().getPermissionListFromServer().getState());
        // Each check looks up the id of one menu name, so each line names a single menu the role
        // grants or withholds.
        assertTrue(ChatSDK.permissionId2permissionMap.containsKey(ChatSDK.permission2permissionIdMap.get("内勤打卡")));
        assertFalse(ChatSDK.permissionId2permissionMap.containsKey(ChatSDK.permission2permissionIdMap.get("增加组织")));
    }

    @Test
    public void aWrongPasswordOrAnUnknownAccountIsRefusedWithTheServersReason() {
        // The server's reason comes back unchanged in getErrInfo, with one text for a wrong
        // password and another for an unknown account.
        ResultState state = ChatSDK.Instance().loginServer(ADMIN, "654321");
        assertFalse(state.getState());
        assertEquals("用户名或密码错误", state.getErrInfo());

        state = ChatSDK.Instance().loginServer("13900000000", "123456");
        assertFalse(state.getState());
        assertEquals("用户不存在", state.getErrInfo());
    }

    @Test
    public void requestsWithoutASessionAreKnownByTheIdentityFlagsOfTheLoginInfo() {
        // No session: HTTPUtil adds timestamp, UserFlag1 and UserFlag2 from the login info.
        ChatSDK.Instance().initUserInfo(WANG, MD5Util.getMD5("123456"));
        assertTrue(ChatSDK.todoCount());

        ChatSDK.Instance().initUserInfo(WANG, MD5Util.getMD5("000000"));
        assertFalse(ChatSDK.todoCount());
    }

    @Test
    public void syncBringsTheOrganisationIntoTheMapsAndTheDatabaseGivesItBackOnTheNextStart() {
        login(LI);

        // Async(false) runs the full sync that fills the maps checked below and the database the
        // initialize calls read back later.
        assertTrue(ChatSDK.Instance().Async(false));
        assertOrganisationOfLi();
        // Three roles come with the sync; the role map is checked after the sync and not after the
        // reload from the database.
        assertEquals(3, ChatSDK.getRoleMap().size());

        // Empties the maps as a fresh app start would, so everything checked after the reload has
        // to come from the database.
        forgetMaps();
        ChatSDK.Instance().initializeDeparts2DB();
        ChatSDK.Instance().initializeContacts2DB();
        ChatSDK.Instance().initializeFriends2DB();
        ChatSDK.Instance().initializeBlacks2DB();
        ChatSDK.Instance().initializeGroups2DB();
        assertOrganisationOfLi();
    }

    private void assertOrganisationOfLi() {
        ChatSDK sdk = ChatSDK.Instance();
        // The seed's organisation as LI sees it: four departments, five users, one friend, one
        // blacklisted account, and a group of three members.
        assertEquals(4, sdk.getAllDepartments().size());
        assertEquals("综合科", sdk.getAllDepartments().get("2").getDepartName());
        assertEquals(5, sdk.getAllUsers().size());
        assertEquals("刘洋", sdk.getAllUsers().get(LIU).getNick());
        assertEquals(new HashSet<>(Arrays.asList(WANG)), sdk.getAllFriends().keySet());
        assertEquals(new HashSet<>(Arrays.asList(CHEN)), sdk.getAllBlacks().keySet());
        Group group = sdk.getGroup(GROUP);
        assertEquals("综合科群", group.getGroupName());
        assertEquals(new HashSet<>(Arrays.asList(ADMIN, WANG, LI)), group.getMembersMap().keySet());
    }

    @Test
    public void anAcceptedFriendRequestBringsTheFriendWithTheFriendSync() {
        login(LIU);
        // LIU sends the request and CHEN, logged in next, accepts it; the second agree fails
        // because the first one used the pending request.
        assertTrue(ChatSDK.Instance().addFriend(CHEN, "friends", ""));

        login(CHEN);
        assertTrue(ChatSDK.Instance().agreeFriend(LIU, "friends", ""));
        // The request is used up.
        assertFalse(ChatSDK.Instance().agreeFriend(LIU, "friends", ""));

        login(LIU);
        // friendList2C syncs the friends changed since the stored watermark, and the accepted
        // request brings CHEN into LIU's friends map.
        assertTrue(ChatSDK.friendList2C(ChatSDK.Instance().getUpdateTime().getFriendLastTime()));
        assertEquals("陈静", ChatSDK.Instance().getAllFriends().get(CHEN).getNick());
    }

    @Test
    public void aDeletedFriendLeavesWithTheNextSyncFromTheWatermark() {
        login(ADMIN);
        assertTrue(ChatSDK.friendList2C(ChatSDK.Instance().getUpdateTime().getFriendLastTime()));
        assertTrue(ChatSDK.Instance().getAllFriends().containsKey(WANG));

        assertTrue(ChatSDK.Instance().delFriend(WANG, "", ""));
        // The map is not cleared between the two syncs, so WANG's absence shows that the second
        // sync removed the entry rather than merely not adding it.
        assertTrue(ChatSDK.friendList2C(ChatSDK.Instance().getUpdateTime().getFriendLastTime()));
        assertFalse(ChatSDK.Instance().getAllFriends().containsKey(WANG));
    }

    @Test
    public void theToDoAndStatisticsCountersCountWhatTheServerHolds() throws Exception {
        long now = System.currentTimeMillis();
        server.store.tables.computeIfAbsent("workflow", k -> new ArrayList<>()).add(new JSONObject()
                .put("todo", new JSONArray().put(WANG).put(LI)).put("copyTo", new JSONArray().put(LI)));
        // One customer is created now and one three days earlier (3 × 86400000 ms).
        server.store.tables.computeIfAbsent("customer", k -> new ArrayList<>()).addAll(Arrays.asList(
                new JSONObject().put("owner", WANG).put("createTime", now),
                new JSONObject().put("owner", LI).put("createTime", now - 3 * 86400000L)));
        server.store.tables.computeIfAbsent("sales", k -> new ArrayList<>()).addAll(Arrays.asList(
                new JSONObject().put("owner", WANG).put("price", 100.5).put("invoice", 50).put("payment", 20),
                new JSONObject().put("owner", LI).put("price", 10)));
        login(WANG);

        assertTrue(ChatSDK.todoCount());
        assertEquals(1, COMMON_DATA.todoTotalCount);
        assertEquals(0, COMMON_DATA.copytoTotalCount);
        assertEquals(0, COMMON_DATA.mailTotalCount);

        // Worked out from the rows: 2 customers, 1 new (the one created now) and 1 of them WANG's;
        // sales total 100.5 + 10 = 110.5, of which 100.5 is WANG's with payment 20; no purchase
        // rows, so 0.
        assertTrue(ChatSDK.statAll());
        assertEquals(2, COMMON_DATA.allCustomerCount);
        assertEquals(1, COMMON_DATA.allNewCustomerCount);
        assertEquals(1, COMMON_DATA.myCustomerCount);
        assertEquals(2, COMMON_DATA.totalCount2Sales);
        assertEquals(110.5, COMMON_DATA.totalPrice2Sales, 0.001);
        assertEquals(100.5, COMMON_DATA.myTotalPrice2Sales, 0.001);
        assertEquals(20, COMMON_DATA.myTotalPayment2Sales, 0.001);
        assertEquals(0, COMMON_DATA.totalPrice2Purchases, 0.001);
    }
}
