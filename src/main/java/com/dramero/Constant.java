/*
 * Groups shared string constants: a set of fixed item keys (new friends, robots, my friends,
 * groups, email, disks, chat room and two circles), the account_removed marker, and attribute
 * names for extra message fields.
 */
package com.dramero;

public class Constant {
    /**
     * 用户名
     */
    public static final String NEW_FRIENDS_USERNAME = "item_new_friends";
    public static final String CHAT_ROBOT = "item_robots";
    public static final String MY_FRIENDS_USERNAME = "item_my_friends";
    public static final String GROUP_USERNAME = "item_groups";
    public static final String COMPANY_EMAIL = "item_email";
    public static final String COMPANY_DISK = "item_disks";
    public static final String CHAT_ROOM = "item_chatroom";
    public static final String NEWSITUATION_CIRCLE = "item_newsituation_circle";
    public static final String FRIENDS_CIRCLE = "item_friends_circle";
    public static final String ACCOUNT_REMOVED = "account_removed";

    //EXT_MESSAGE
    public static final String MESSAGE_ATTR_IS_VOICE_CALL = "is_voice_call";
    public static final String MESSAGE_ATTR_IS_VIDEO_CALL = "is_video_call";

    public static final String MESSAGE_ATTR_ROBOT_MSGTYPE = "msgtype";
}
