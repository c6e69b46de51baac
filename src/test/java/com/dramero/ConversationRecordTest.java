/*
 * Adds a received image and a sent text to a single-chat Conversation, then reads them back
 * through ChatRecordWapper.getRecordsByTime. It checks that type, direction, id, time, sender,
 * unread flag and body fields all survive the round trip through the stored records. The chat core
 * must first be initialised with the logged-in user and a company id, because together they choose
 * where the records are kept.
 */
package com.dramero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dramero.db.ChatRecordWapper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConversationRecordTest {

    private static final String ME = "13800000001";
    private static final String FRIEND = "13800000002";

    @Test
    public void textAndImageAddedToAConversationReadBackFromTheRecordsWithTheirBodies() throws Exception {
        // The chat core as the application starts it, with the user that logged in (offline
        // login: initUserInfo) and the company id of the login answer: the records go to
        // TCXLIFE/OA/<user>/<cId>/chat/<contact>.
        ChatSDK.Instance().init(RuntimeEnvironment.getApplication());
        // initUserInfo receives the user and the password's hash; no server is contacted anywhere
        // in this test.
        ChatSDK.Instance().initUserInfo(ME, "e10adc3949ba59abbe56e057f20f883e");
        // The cId chooses the company folder in the records' path.
        COMMON_DATA.myUserInfo.cId = "1";

        // The conversation is keyed by the friend's account, and the records are later read back
        // by the same key.
        Conversation conversation = new Conversation(FRIEND, "李四", ChatType.Chat, 0);

        // An image the friend sent a minute ago, built as callbackReceiveMessageFromFriend
        // builds it (the message time is the sender's id).
        long sentAt = System.currentTimeMillis() - 60000;
        Message image = Message.createReceiveMessage(Message.Type.IMAGE);
        image.setMsgTime(sentAt);
        image.setChatType(ChatType.Chat);
        // The constructor takes the thumbnail URL first and the full image URL second, as the
        // getters checked below confirm.
        image.addBody(new ImageMessageBody("http://127.0.0.1:55555/file/th.jpg",
                "http://127.0.0.1:55555/file/a.jpg", "a.jpg", 2048));
        image.setFrom(FRIEND);
        image.setTo(ME);
        conversation.addMessage(image);

        // Message ids are millisecond timestamps: the reply gets the next one.
        Thread.sleep(2);
        // createSendMessage marks the message as sent by the current user, which is why getFrom
        // reads ME even though only setTo is called.
        Message text = Message.createSendMessage(Message.Type.TXT);
        text.addBody(new TextMessageBody("收到，下午三点开会"));
        text.setTo(FRIEND);
        text.setChatType(ChatType.Chat);
        conversation.addMessage(text);

        // Time "0" asks for records from the start, so both messages come back oldest first: the
        // image at index 0 and the reply at index 1.
        List<Message> records = ChatRecordWapper.getInstance().getRecordsByTime(FRIEND, "0");
        assertEquals(2, records.size());

        Message readImage = records.get(0);
        assertEquals(Message.Type.IMAGE, readImage.getType());
        assertEquals(Message.Direct.RECEIVE, readImage.direct);
        assertEquals(image.getMsgId(), readImage.getMsgId());
        assertEquals(sentAt, readImage.getMsgTime());
        assertEquals(FRIEND, readImage.getFrom());
        // A received message stays unread until something marks it read, and nothing in this test
        // does.
        assertTrue(readImage.isUnread());
        ImageMessageBody imageBody = (ImageMessageBody) readImage.getBody();
        assertEquals("http://127.0.0.1:55555/file/a.jpg", imageBody.getRemoteUrl());
        assertEquals("http://127.0.0.1:55555/file/th.jpg", imageBody.getThumbnailUrl());
        assertEquals("a.jpg", imageBody.getName());
        assertEquals(Long.valueOf(2048), imageBody.getSize());

        Message readText = records.get(1);
        assertEquals(Message.Type.TXT, readText.getType());
        assertEquals(Message.Direct.SEND, readText.direct);
        assertEquals(text.getMsgId(), readText.getMsgId());
        assertEquals(ME, readText.getFrom());
        assertEquals(FRIEND, readText.getTo());
        assertEquals("收到，下午三点开会", ((TextMessageBody) readText.getBody()).getMessage());
    }
}
