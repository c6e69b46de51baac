/*
 * Groups string keys, AES settings and permission request codes as static members, read without
 * creating an instance.
 */
package com.cytenix.chatoa4government;

public class Constant {

    /**
     * iv and key are not final, so an assignment anywhere changes the value for every later reader
     * in the process.
     */
    static  public  String iv = "0123456789123456";
    static  public  String key = "0123456789123456";

    /**
     * CTR mode turns AES into a stream cipher, so the ciphertext matches the plaintext length and
     * no padding is applied; the mode needs a 16-byte initial counter block.
     */
    public static final String AES_TRANSFORMATION = "AES/CTR/NoPadding";
    public static final String AES_ALGORITHM = "AES";


    public static final String GROUP_USERNAME = "item_groups";
    public static final String COMPANY_EMAIL = "item_email";
    public static final String COMPANY_DISK = "item_disks";
    public static final String CHAT_ROBOT = "item_robots";
    public static final String CHAT_ROOM = "item_chatroom";
    public static final String FRIENDS_CIRCLE = "item_friends_circle";
    public static final String NEWSITUATION_CIRCLE = "item_newsituation_circle";
    public static final String NEW_FRIENDS_USERNAME = "item_new_friends";
    public static final String MY_FRIENDS_USERNAME = "item_my_friends";
    //账号在别处登录
    public static final String ACCOUNT_REMOVED = "account_removed";

    //机器人消息类型
    public static  final  String MESSAGE_ATTR_ROBOT_MSGTYPE = "msgtype";

    public static final String MESSAGE_ATTR_IS_VOICE_CALL = "is_voice_call";
    public static final String MESSAGE_ATTR_IS_VIDEO_CALL = "is_video_call";

    /**
     * Distinct codes let a permission-result callback tell which request a response answers.
     */
    public static final int  REQUEST_GRANTED = 1001;
    public static final int  REQUEST_GRANTED_RECORD_VOICE = 1002;
    public static final int  REQUEST_GRANTED_EXTERNAL_READ = 1003;
    public static final int  REQUEST_GRANTED_CAMERA = 1005;
    public static final int  REQUEST_GRANTED_CAMERA_RECORD_VOICE = 1006;


}
