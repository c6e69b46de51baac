/*
 * Runs one conversation screen around a Conversation taken from ChatSDK. onCreate resolves the
 * peer from the extras and fills the list, topping it up from the record store to PAGE_SIZE. It
 * also registers as a NotifyListen, so incoming messages and refresh events from the receiving
 * thread trigger refresh on the UI thread. Outgoing messages are stamped by prepare, added to the
 * conversation and sent; attachments are uploaded first and sent from the Upload callback.
 * Pickers, menus and details screens are started for results keyed by the REQUEST_CODE constants
 * and handled in onActivityResult. refresh is the one place that copies the conversation into the
 * adapter and marks received messages read.
 */
package com.cytenix.chatoa4government.activity;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.adapter.VoicePlayClickListener;
import com.cytenix.chatoa4government.task.LoadImageTask;
import com.cytenix.chatoa4government.utils.ImageCache;
import com.dramero.CardMessageBody;
import com.dramero.ChatSDK;
import com.dramero.ChatType;
import com.dramero.Conversation;
import com.dramero.DownCallBack;
import com.dramero.DrameRoCallBack;
import com.dramero.FileMessageBody;
import com.dramero.Group;
import com.dramero.ImageMessageBody;
import com.dramero.LocationMessageBody;
import com.dramero.Message;
import com.dramero.MessageBody;
import com.dramero.NotifyListen;
import com.dramero.TextMessageBody;
import com.dramero.UploadCallBack;
import com.dramero.User;
import com.dramero.VideoMessageBody;
import com.dramero.VoiceMessageBody;
import com.dramero.db.ChatRecordWapper;
import com.dramero.util.FileUtils;
import com.dramero.util.PermissionTool;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 聊天界面。extras: chatType（ChatType 的序号）；单聊和"我的电脑"（Chat2OtherResource）是 userId、userName，
 * 群聊是 groupId、groupName；cardId 有值时打开后把这个人的名片发出去。
 * 显示会话（最新的在最下面），标为已读，发文字、图片、拍照、视频、文件、语音和名片，显示打开期间收到的消息；
 * 长按一条消息弹出 ContextMenu（复制、删除、转发、撤回、保存、打开、下载）。
 */
public class ChatActivity extends BaseActivity implements NotifyListen {

	/** 正在显示的聊天界面（CardSelectActivity 选好名片后关掉它再开新的） */
	public static ChatActivity activityInstance;
	/** 正在播放的语音消息的 id（VoicePlayClickListener 设置） */
	public String playMsgId;

	/**
	 * One page of history: loadHistory tops the in-memory conversation up to this many messages.
	 */
	private static final int PAGE_SIZE = 20;
	/**
	 * Request codes for screens started for a result; DETAILS and CONTEXT_MENU are handled
	 * whatever the result code, all others only on RESULT_OK.
	 */
	private static final int REQUEST_CODE_CONTEXT_MENU = 1;
	private static final int REQUEST_CODE_PICTURE = 2;
	private static final int REQUEST_CODE_CAMERA = 3;
	private static final int REQUEST_CODE_VIDEO = 4;
	private static final int REQUEST_CODE_FILE = 5;
	private static final int REQUEST_CODE_DETAILS = 6;
	private static final int REQUEST_CODE_FORWARD = 7;
	private static final int REQUEST_CODE_AT = 8;
	private static final int REQUEST_CODE_ADD_MEMBERS = 9;
	/**
	 * Request codes passed to PermissionTool.checkPermissionX. When that check returns false, the
	 * action that asked for the permission is abandoned, and nothing in this class retries it.
	 */
	private static final int PERMISSION_STORAGE = 1001;
	private static final int PERMISSION_AUDIO = 1002;
	private static final int PERMISSION_CAMERA = 1003;

	/**
	 * Read from the chatType extra as an ordinal into ChatType.values(); an ordinal outside the
	 * enum makes onCreate throw ArrayIndexOutOfBoundsException.
	 */
	private ChatType chatType;
	/** 对方：单聊是联系人账号，群聊是群 id，"我的电脑"是自己的账号 */
	private String toChatUsername;
	private String toChatName;
	private Conversation conversation;

	private ListView listView;
	private MessageAdapter adapter;
	private EditText editText;
	private Button pressToSpeak;
	private Button modeButton;
	private View morePanel;

	/**
	 * Path handed to CameraActivity, used in onActivityResult when the camera result carries no
	 * path of its own.
	 */
	private String cameraPath;
	/**
	 * Message chosen for forwarding while the contact picker is open; it is cleared once the
	 * forward has been attempted.
	 */
	private Message forwardMessage;
	/** 这条群消息要 @ 的人 */
	private final List<String> atIds = new ArrayList<String>();

	/**
	 * Non-null only while a recording is in progress; stopRecording uses this to tell whether
	 * there is anything to stop.
	 */
	private MediaRecorder recorder;
	private File voiceFile;
	/**
	 * Wall-clock start time, used on release to compute the clip length in whole seconds.
	 */
	private long recordStart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		// Published for CardSelectActivity; onDestroy clears it only if it still points at this
		// instance, so a newer chat screen opened in the meantime keeps its entry.
		activityInstance = this;

		// Without the extra the screen opens as an ordinary one-to-one Chat.
		chatType = ChatType.values()[getIntent().getIntExtra("chatType", ChatType.Chat.ordinal())];
		if (chatType == ChatType.GroupChat) {
			toChatUsername = getIntent().getStringExtra("groupId");
			toChatName = getIntent().getStringExtra("groupName");
		} else {
			toChatUsername = getIntent().getStringExtra("userId");
			toChatName = getIntent().getStringExtra("userName");
		}
		// Falls back to the id, so the title is never blank when the caller passes no display
		// name.
		if (TextUtils.isEmpty(toChatName)) {
			toChatName = toChatUsername;
		}
		((TextView) findViewById(R.id.tv_title)).setText(toChatName);
		// The details and call buttons appear only for Chat and GroupChat and are hidden for every
		// other ChatType, such as Chat2OtherResource.
		findViewById(R.id.btn_details).setVisibility(chatType == ChatType.Chat || chatType == ChatType.GroupChat ? View.VISIBLE : View.GONE);
		boolean canCall = chatType == ChatType.Chat || chatType == ChatType.GroupChat;
		findViewById(R.id.btn_voice_call).setVisibility(canCall ? View.VISIBLE : View.GONE);
		findViewById(R.id.btn_video_call).setVisibility(canCall ? View.VISIBLE : View.GONE);

		listView = (ListView) findViewById(R.id.list);
		editText = (EditText) findViewById(R.id.et_sendmessage);
		pressToSpeak = (Button) findViewById(R.id.btn_press_to_speak);
		modeButton = (Button) findViewById(R.id.btn_mode);
		morePanel = findViewById(R.id.ll_more);

		// Fetched before loadHistory and before the adapter is built, because both of those read
		// this field.
		conversation = ChatSDK.Instance().getConversation(toChatUsername, chatType);
		loadHistory();
		adapter = new MessageAdapter();
		// The adapter must exist before refresh runs, since refresh writes into adapter.messages.
		listView.setAdapter(adapter);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// If showContextMenu returns true, the long press is consumed; if it returns
				// false, the list handles the press as usual.
				return showContextMenu(position);
			}
		});
		refresh();

		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// 群聊里输入 @ 时选要 @ 的成员
				if (chatType == ChatType.GroupChat && count == 1 && s.charAt(start) == '@') {
					// The check above fires only when exactly one character was inserted and that
					// character is '@'. Typing "@" gives count 1 with s.charAt(start) equal to
					// '@', so the picker opens. Pasting text that contains an @ gives a larger
					// count, and deleting gives 0, so neither opens the picker.
					Intent intent = new Intent(ChatActivity.this, GroupAtSelectActivity.class);
					intent.putExtra("groupId", toChatUsername);
					intent.putExtra("groupName", toChatName);
					startActivityForResult(intent, REQUEST_CODE_AT);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		pressToSpeak.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true keeps the touch stream, so the button also receives ACTION_UP and
				// ACTION_CANCEL for this press.
				return onPressToSpeak(event);
			}
		});

		// Paired with removeNotifyListen in onDestroy; from here on, SDK events for any chat reach
		// this screen and are filtered by isOfThisChat.
		ChatSDK.Instance().addNotifyListen(this);

		String cardId = getIntent().getStringExtra("cardId");
		if (!TextUtils.isEmpty(cardId)) {
			// 只发一次：界面重建时 intent 还在
			getIntent().removeExtra("cardId");
			// Sent only after the adapter and listener are ready, because addAndSend ends in a
			// refresh that uses the adapter.
			sendCard(cardId);
		}
	}

	/** 内存里不到一页时，从记录里补上更早的消息 */
	private void loadHistory() {
		// Example: with 5 messages in memory, the oldest one's id is the anchor and 15 more are
		// requested; with no messages, an empty anchor is passed and 20 are requested.
		List<Message> messages = conversation.getAllMessages();
		// At PAGE_SIZE or more cached messages, nothing further is read from the record store.
		if (messages.size() >= PAGE_SIZE) {
			return;
		}
		String before = messages.isEmpty() ? "" : messages.get(0).getMsgId();
		// Group conversations use loadMoreGroupMsgFromDB and all other chat types use
		// loadMoreMsgFromDB.
		if (chatType == ChatType.GroupChat) {
			conversation.loadMoreGroupMsgFromDB(before, PAGE_SIZE - messages.size());
		} else {
			conversation.loadMoreMsgFromDB(before, PAGE_SIZE - messages.size());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 清空记录后会话被删掉了，重新取
		conversation = ChatSDK.Instance().getConversation(toChatUsername, chatType);
		refresh();
	}

	@Override
	protected void onDestroy() {
		// The listener is removed first, so no SDK callback schedules a refresh while the screen
		// is being torn down.
		ChatSDK.Instance().removeNotifyListen(this);
		// A voice message that is still playing is stopped, so playback does not continue after
		// the screen closes.
		if (VoicePlayClickListener.isPlaying && VoicePlayClickListener.currentPlayListener != null) {
			VoicePlayClickListener.currentPlayListener.stopPlayVoice();
		}
		// Releases the MediaRecorder if the screen closes mid-recording; the returned file is not
		// used here.
		stopRecording();
		if (activityInstance == this) {
			activityInstance = null;
		}
		super.onDestroy();
	}

	/** 重新显示会话，收到的标为已读，滚到最下面 */
	void refresh() {
		// A copy, so later changes to the conversation's own list do not reach the adapter until
		// the next refresh.
		adapter.messages = new ArrayList<Message>(conversation.getAllMessages());
		adapter.notifyDataSetChanged();
		listView.setSelection(adapter.getCount() - 1);
		// Marking follows the copy, so exactly the messages just shown are the ones acknowledged.
		markRead(adapter.messages);
	}

	private void markRead(final List<Message> messages) {
		// Flags are cleared here on the UI thread before the background acknowledgements run, so a
		// refresh in between does not queue the same message twice.
		final List<Message> unread = new ArrayList<Message>();
		for (Message m : messages) {
			// 语音在播放时才算读过（VoicePlayClickListener）
			if (m.direct == Message.Direct.RECEIVE && m.isUnread() && m.getType() != Message.Type.VOICE) {
				m.setUnread(false);
				unread.add(m);
			}
		}
		// Reset to zero on every refresh, even when unread voice messages stay flagged as unread.
		conversation.setUnreadMsgCount(0);
		if (unread.isEmpty()) {
			return;
		}
		// Read receipts and record updates go to the network and storage, so they run on a worker
		// thread. Group chats send no receipt and only update the record.
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (Message m : unread) {
					try {
						if (chatType == ChatType.Chat) {
							ChatSDK.Instance().ackReadedMessage2Friend(m);
						} else if (chatType == ChatType.Chat2OtherResource) {
							ChatSDK.Instance().ackReadedMessage2OtherResource(m);
						}
						updateRecord(m);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	private void updateRecord(Message m) {
		try {
			// Group messages are updated through updateGroupMessage and all others through
			// updateMessage, both keyed by the current conversation id.
			if (chatType == ChatType.GroupChat) {
				ChatRecordWapper.getInstance().updateGroupMessage(toChatUsername, m);
			} else {
				ChatRecordWapper.getInstance().updateMessage(toChatUsername, m);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private boolean isOfThisChat(String id, ChatType type) {
		// Both the type and the id must match, so a group and a person with the same id are still
		// told apart.
		return type == chatType && toChatUsername.equals(id);
	}

	// NotifyListen（在收消息的线程里调用）
	@Override
	public void onNewMsg(Message msg) {
		// For group messages the conversation id travels in userName, which prepare also sets when
		// sending; for other messages it is the sender.
		String id = msg.getChatType() == ChatType.GroupChat ? msg.getUserName() : msg.getFrom();
		if (isOfThisChat(id, msg.getChatType())) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refresh();
				}
			});
		}
	}

	@Override
	public void onNewNotify(String from, final String content) {
		// Notifications are matched by id alone, without looking at the chat type.
		if (toChatUsername.equals(from)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ChatActivity.this, content, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	@Override
	public void onRefreshMessages(String username, ChatType type) {
		if (isOfThisChat(username, type)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refresh();
				}
			});
		}
	}

	@Override
	public void onRefreshOnlineStatus() {
	}

	// 发送

	private void prepare(Message m) {
		// Every outgoing message is addressed to the current conversation; group messages also
		// carry the group id in userName, which onNewMsg and isOfThisChat rely on.
		m.setTo(toChatUsername);
		m.setChatType(chatType);
		if (chatType == ChatType.GroupChat) {
			m.setUserName(toChatUsername);
		}
	}

	/** 存进会话，发出去；送达（或失败）后刷新 */
	private void addAndSend(Message m) {
		// Added before sending, so the message appears with its sending status right away.
		conversation.addMessage(m);
		send(m);
	}

	private void send(final Message m) {
		// Both outcomes only redraw, because the status is read from the message itself.
		// refreshLater posts to the UI thread, so the callback works from any thread.
		boolean sent = ChatSDK.Instance().sendMessage(m, new DrameRoCallBack() {
			@Override
			public void onSuccess() {
				refreshLater();
			}

			@Override
			public void onError(int code, String error) {
				refreshLater();
			}
		});
		// A false return means the message was not handed over; it is marked FAIL and stored, so
		// the failure still shows after a reload.
		if (!sent) {
			m.status = Message.Status.FAIL;
			updateRecord(m);
		}
		// Redraws once straight away, so the new message and its status show even before any
		// callback arrives.
		refreshLater();
	}

	private void refreshLater() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		});
	}

	public void send(View view) {
		// The text is sent untrimmed; only a message made entirely of whitespace is dropped.
		String text = editText.getText().toString();
		if (TextUtils.isEmpty(text.trim())) {
			return;
		}
		Message m = Message.createSendMessage(Message.Type.TXT);
		m.addBody(new TextMessageBody(text));
		prepare(m);
		// Collected @ ids go out as one comma-separated string, for example u1 and u2 become
		// "u1,u2". The list is then cleared so the next message does not repeat them. Deleting a
		// nick from the text does not remove its id.
		if (chatType == ChatType.GroupChat && !atIds.isEmpty()) {
			m.setAtUsers(TextUtils.join(",", atIds));
			atIds.clear();
		}
		editText.setText("");
		addAndSend(m);
	}

	/** 先上传附件，上传好了再发消息 */
	private void sendWithUpload(Message m) {
		// Shown before the upload starts, so upload progress can be drawn on this message.
		prepare(m);
		conversation.addMessage(m);
		refresh();
		Upload upload = new Upload(m);
		// Only Upload.onSuccess sends the message. A body of any other type gets no callback here,
		// and the message stays in the conversation unsent.
		MessageBody body = m.getBody();
		if (body instanceof ImageMessageBody) {
			((ImageMessageBody) body).setUploadCallback(upload);
		} else if (body instanceof FileMessageBody) {
			((FileMessageBody) body).setUploadCallback(upload);
		} else if (body instanceof VideoMessageBody) {
			((VideoMessageBody) body).setUploadCallback(upload);
		} else if (body instanceof VoiceMessageBody) {
			((VoiceMessageBody) body).setUploadCallback(upload);
		}
	}

	/**
	 * One callback per attachment message. It copies upload progress onto the message and, on
	 * success, stores the record with the uploaded body and then sends. On failure it marks the
	 * message failed.
	 */
	private class Upload implements UploadCallBack {
		private final Message message;
		private MessageBody body;

		Upload(Message message) {
			this.message = message;
		}

		@Override
		public void setMessageBody(MessageBody messageBody) {
			body = messageBody;
		}

		@Override
		public MessageBody getMessageBody() {
			return body;
		}

		@Override
		public void onSuccess() {
			// 记录里存上服务器地址
			updateRecord(message);
			send(message);
		}

		@Override
		public void onError(int error, final String errorMsg) {
			// Marked FAIL before saving, so the record shows the failure when the screen is opened
			// again.
			message.status = Message.Status.FAIL;
			updateRecord(message);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ChatActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
					refresh();
				}
			});
		}

		@Override
		public void onProgress(int progress, String msg) {
			// Redraws only when the percentage changes: reports of 10, 10 and 11 cause two
			// refreshes.
			if (progress != message.progress) {
				message.progress = progress;
				refreshLater();
			}
		}
	}

	void sendImage(File file) {
		Message m = Message.createSendMessage(Message.Type.IMAGE);
		m.addBody(new ImageMessageBody(file));
		sendWithUpload(m);
	}

	void sendFile(File file) {
		Message m = Message.createSendMessage(Message.Type.FILE);
		m.addBody(new FileMessageBody(file));
		sendWithUpload(m);
	}

	void sendVideo(File file) {
		Message m = Message.createSendMessage(Message.Type.VIDEO);
		// The thumbnail is written before the body is built; its path is empty when that write
		// fails.
		m.addBody(new VideoMessageBody(file, videoThumbnail(file), file.getName(), file.length()));
		sendWithUpload(m);
	}

	/** 视频的缩略图存进图片目录；取不到画面时用默认图 */
	private String videoThumbnail(File video) {
		// Example: a video whose frame cannot be read gets the default_img bitmap, saved as a JPEG
		// at quality 80 and named thvideo followed by the current time in milliseconds.
		Bitmap bitmap = null;
		try {
			bitmap = ThumbnailUtils.createVideoThumbnail(video.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
		} catch (Throwable e) {
		}
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_img);
		}
		File thumb = new File(FileUtils.getExistOrCreateImageDir(), "thvideo" + System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(thumb);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
		} catch (Throwable e) {
			// On any write error the video body receives an empty thumbnail path.
			return "";
		}
		return thumb.getAbsolutePath();
	}

	void sendVoice(File file, int seconds) {
		Message m = Message.createSendMessage(Message.Type.VOICE);
		// seconds comes from onPressToSpeak, which only calls this for clips of at least one whole
		// second.
		m.addBody(new VoiceMessageBody(file, file.length(), seconds));
		sendWithUpload(m);
	}

	void sendCard(String cardId) {
		// Unknown ids are ignored silently, so only users the SDK already knows can be shared as
		// cards.
		User user = ChatSDK.Instance().getUserByUserId(cardId);
		if (user == null) {
			return;
		}
		Message m = Message.createSendMessage(Message.Type.NAMECARD);
		// Null profile fields become empty strings, and the area field is always sent empty.
		m.addBody(new CardMessageBody(user.getUsername(), user.getNick(), str(user.getAvatar()), str(user.getSex()), "",
				str(user.getSign())));
		prepare(m);
		addAndSend(m);
	}

	private static String str(String s) {
		return s == null ? "" : s;
	}

	// 按钮（布局里的 android:onClick）

	public void toDetails(View view) {
		// Group chats open a menu of group actions instead of the details screen.
		if (chatType == ChatType.GroupChat) {
			groupMenu();
			return;
		}
		Intent intent = new Intent(this, ChatDetailsActivity.class);
		intent.putExtra("userId", toChatUsername);
		intent.putExtra("userName", toChatName);
		// Started for a result so the conversation is fetched again on return, for example after
		// history has been cleared there.
		startActivityForResult(intent, REQUEST_CODE_DETAILS);
	}

	/** 群聊的菜单：群文件、群公告、添加成员 */
	private void groupMenu() {
		// The tapped index picks the action: 0 opens group files, 1 group notices, and any other
		// index adding members.
		new android.app.AlertDialog.Builder(this).setItems(new String[] { "群文件", "群公告", "添加成员" },
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(android.content.DialogInterface dialog, int which) {
						if (which == 0) {
							startActivity(new Intent(ChatActivity.this, GroupFileActivity.class).putExtra("groupId", toChatUsername)
									.putExtra("title", toChatName));
						} else if (which == 1) {
							startActivity(new Intent(ChatActivity.this, GroupNoticeActivity.class).putExtra("groupId", toChatUsername));
						} else {
							startActivityForResult(new Intent(ChatActivity.this, GroupPickContactsActivity.class)
									.putExtra("groupId", toChatUsername), REQUEST_CODE_ADD_MEMBERS);
						}
					}
				}).show();
	}

	/** 把选的人加进群（对方收到邀请后同步群列表），再同步自己的群列表 */
	private void addGroupMembers(final String[] members) {
		// Runs on a worker thread because each member is added by its own SDK call, one at a time.
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (String member : members) {
					ChatSDK.Instance().addGroupMember(toChatUsername, member, "");
				}
				// Re-syncs the group list from the stored group update time, so the changed
				// membership reaches local data.
				ChatSDK.Instance().groupList(ChatSDK.Instance().getUpdateTime().getGroupLastTime(), true);
			}
		}).start();
	}

	public void more(View view) {
		morePanel.setVisibility(morePanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	public void switchMode(View view) {
		// The voice button's visibility is the current mode, visible meaning voice input; each tap
		// flips it together with the text box and the button label.
		boolean toVoice = pressToSpeak.getVisibility() != View.VISIBLE;
		pressToSpeak.setVisibility(toVoice ? View.VISIBLE : View.GONE);
		editText.setVisibility(toVoice ? View.GONE : View.VISIBLE);
		modeButton.setText(toVoice ? R.string.chat_keyboard : R.string.chat_voice);
	}

	private void selectFile(int requestCode) {
		// One storage check covers all three pickers; without the permission nothing opens.
		if (!PermissionTool.checkPermissionX(this, PERMISSION_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
			return;
		}
		Intent intent = new Intent(this, FileSelectorActivity.class);
		FileConfig fileConfig = new FileConfig();
		// The picker opens in external storage but may browse up to the filesystem root.
		fileConfig.startPath = Environment.getExternalStorageDirectory().getPath();
		fileConfig.rootPath = "/";
		intent.putExtra("fileConfig", fileConfig);
		startActivityForResult(intent, requestCode);
	}

	public void selectPicture(View view) {
		selectFile(REQUEST_CODE_PICTURE);
	}

	public void selectVideo(View view) {
		selectFile(REQUEST_CODE_VIDEO);
	}

	public void selectFile(View view) {
		selectFile(REQUEST_CODE_FILE);
	}

	public void takePicture(View view) {
		if (!PermissionTool.checkPermissionX(this, PERMISSION_CAMERA, Manifest.permission.CAMERA)) {
			return;
		}
		// The photo file is named by the current time in milliseconds inside the image directory.
		cameraPath = FileUtils.getExistOrCreateImageDir() + System.currentTimeMillis() + ".jpg";
		startActivityForResult(new Intent(this, CameraActivity.class).putExtra("filePath", cameraPath), REQUEST_CODE_CAMERA);
	}

	public void selectCard(View view) {
		Intent intent = new Intent(this, CardSelectActivity.class);
		intent.putExtra("chatType", chatType.ordinal());
		if (chatType == ChatType.GroupChat) {
			intent.putExtra("groupId", toChatUsername);
			intent.putExtra("groupName", toChatName);
		} else {
			intent.putExtra("userId", toChatUsername);
			intent.putExtra("userName", toChatName);
		}
		startActivity(intent);
	}

	public void voiceCall(View view) {
		call(chatType == ChatType.GroupChat ? GroupVoiceCallActivity.class : VoiceCallActivity.class);
	}

	public void videoCall(View view) {
		call(chatType == ChatType.GroupChat ? GroupVideoCallActivity.class : VideoCallActivity.class);
	}

	private void call(Class<?> screen) {
		Intent intent = new Intent(this, screen);
		// isComingCall false marks this as an outgoing call placed from the chat.
		intent.putExtra("isComingCall", false);
		intent.putExtra("chatType", chatType.ordinal());
		if (chatType == ChatType.GroupChat) {
			Group group = ChatSDK.Instance().getGroup(toChatUsername);
			List<String> members = new ArrayList<String>();
			// An unknown group yields an empty member list, so OBJ_LIST is an empty string.
			if (group != null) {
				members.addAll(group.getMembersMap().keySet());
			}
			intent.putExtra("groupId", toChatUsername);
			intent.putExtra("userId", ChatSDK.getCurrentUser());
			// Members are joined with '|', for example u1, u2 and u3 become "u1|u2|u3".
			intent.putExtra("OBJ_LIST", TextUtils.join("|", members));
		} else {
			User user = ChatSDK.Instance().getUserByUserId(toChatUsername);
			intent.putExtra("userId", toChatUsername);
			intent.putExtra("username", toChatName);
			// headUrl is empty when the user is unknown or has no avatar.
			intent.putExtra("headUrl", user == null ? "" : str(user.getAvatar()));
		}
		startActivity(intent);
	}

	// 录音：按住说话，松开发送

	private boolean onPressToSpeak(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!PermissionTool.checkPermissionX(this, PERMISSION_AUDIO, Manifest.permission.RECORD_AUDIO)) {
				// Returning false without the permission drops the rest of the gesture, so no
				// ACTION_UP arrives for a recording that never started.
				return false;
			}
			startRecording();
			pressToSpeak.setText(R.string.chat_release_to_send);
			return true;
		case MotionEvent.ACTION_UP:
			pressToSpeak.setText(R.string.chat_press_to_speak);
			// Measured before stopping, in whole seconds rounded down: a 1.9 s press gives 1 and
			// is sent, while a 0.8 s press gives 0 and is deleted below.
			int seconds = (int) ((System.currentTimeMillis() - recordStart) / 1000);
			File file = stopRecording();
			// Null when no recording was running, for example when the recorder failed to start.
			if (file == null) {
				return true;
			}
			if (seconds < 1) {
				file.delete();
				Toast.makeText(this, R.string.chat_voice_too_short, Toast.LENGTH_SHORT).show();
			} else {
				sendVoice(file, seconds);
			}
			return true;
		// The system took the gesture away, so the clip is discarded rather than sent.
		case MotionEvent.ACTION_CANCEL:
			pressToSpeak.setText(R.string.chat_press_to_speak);
			File cancelled = stopRecording();
			if (cancelled != null) {
				cancelled.delete();
			}
			return true;
		default:
			return true;
		}
	}

	private void startRecording() {
		try {
			// Clips are AMR narrow-band files named by the start time in milliseconds.
			voiceFile = new File(FileUtils.getExistOrCreateVoiceDir(), System.currentTimeMillis() + ".amr");
			recorder = new MediaRecorder();
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(voiceFile.getAbsolutePath());
			recorder.prepare();
			recorder.start();
			// Set only once start has succeeded.
			recordStart = System.currentTimeMillis();
		} catch (Throwable e) {
			// On any failure both fields are cleared, so stopRecording sees no recording in
			// progress.
			recorder = null;
			voiceFile = null;
			Toast.makeText(this, R.string.chat_record_failed, Toast.LENGTH_SHORT).show();
		}
	}

	/** 停止录音，返回录好的文件（没在录时 null） */
	private File stopRecording() {
		if (recorder == null) {
			return null;
		}
		try {
			// MediaRecorder.stop throws when no audio was captured, for example right after start;
			// the exception is ignored and the recorder is still released.
			recorder.stop();
		} catch (Throwable e) {
		}
		recorder.release();
		recorder = null;
		File file = voiceFile;
		voiceFile = null;
		return file;
	}

	// 长按菜单

	private boolean showContextMenu(int position) {
		Message m = adapter.getItem(position);
		// Withdrawn messages get no menu, and the long press is not consumed.
		if (m.isWithdraw || m.isWithdrawed) {
			return false;
		}
		// Only these content types have a menu; calls, shakes and other types fall to default and
		// return false.
		switch (m.getType()) {
		case TXT:
		case LOCATION:
		case IMAGE:
		case VOICE:
		case VIDEO:
		case FILE:
		case NAMECARD:
		case WORKFLOW:
			break;
		default:
			return false;
		}
		// Only the type, direction and position are passed. ContextMenu returns the chosen action
		// as its result code, with the position in the data.
		Intent intent = new Intent(this, ContextMenu.class);
		intent.putExtra("type", m.getType().ordinal());
		intent.putExtra("direct", m.direct.ordinal());
		intent.putExtra("position", position);
		startActivityForResult(intent, REQUEST_CODE_CONTEXT_MENU);
		return true;
	}

	private void onContextMenuResult(int resultCode, int position) {
		// The list may have changed while the menu was open; a position outside it, including the
		// -1 used when none came back, is ignored.
		if (position < 0 || position >= adapter.getCount()) {
			return;
		}
		Message m = adapter.getItem(position);
		switch (resultCode) {
		case 1: // 复制
			ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			clip.setText(((TextMessageBody) m.getBody()).getMessage());
			break;
		case 2: // 删除
			conversation.removeMessage(m.getMsgId());
			refresh();
			break;
		case 3: // 转发给一位联系人
			forwardMessage = m;
			startActivityForResult(new Intent(this, PickContactNoCheckboxActivity.class), REQUEST_CODE_FORWARD);
			break;
		case 4: // 打开
			openFile(m, false);
			break;
		case 5: // 下载
			openFile(m, true);
			break;
		case 7: // 撤回
			withdraw(m);
			break;
		case 8: // 保存图片
			saveImage(m);
			break;
		default:
			break;
		}
	}

	private void withdraw(Message m) {
		// The message is identified to the peer by its send time, written as a decimal string.
		String time = String.valueOf(m.getMsgTime());
		boolean sent;
		if (chatType == ChatType.GroupChat) {
			sent = ChatSDK.Instance().withdrawMessage2Group(toChatUsername, time);
		} else if (chatType == ChatType.Chat2OtherResource) {
			sent = ChatSDK.Instance().withdrawMessage2OtherResource(toChatUsername, time);
		} else {
			sent = ChatSDK.Instance().withdrawMessage2Friend(toChatUsername, time);
		}
		// If the request was not sent, the local copy stays unchanged; only a successful request
		// marks it withdrawn here.
		if (!sent) {
			Toast.makeText(this, R.string.chat_withdraw_failed, Toast.LENGTH_SHORT).show();
			return;
		}
		conversation.withdrawMessage(m.getMsgId());
		refresh();
	}

	/** 转发：同样内容的新消息发给 userId */
	private void forward(Message m, String userId) {
		// The copy keeps the original's type and body data but is always sent as a one-to-one Chat
		// to userId, whatever conversation it came from.
		Message copy = Message.createSendMessage(m.getType());
		MessageBody body = m.getBody();
		if (body instanceof TextMessageBody) {
			copy.addBody(new TextMessageBody(((TextMessageBody) body).getMessage()));
		} else if (body instanceof ImageMessageBody) {
			ImageMessageBody image = (ImageMessageBody) body;
			// The copy goes straight to sendMessage with no upload step, so it reuses the
			// original's local and remote addresses.
			copy.addBody(new ImageMessageBody(image.getLocalUrl(), image.getRemoteUrl(), image.getLocalThumbnailUrl(),
					image.getThumbnailUrl(), image.getName(), image.getSize()));
		} else if (body instanceof FileMessageBody) {
			FileMessageBody file = (FileMessageBody) body;
			copy.addBody(new FileMessageBody(file.getLocalUrl(), file.getRemoteUrl(), file.getFileName(), file.getFileSize()));
		} else if (body instanceof VideoMessageBody) {
			VideoMessageBody video = (VideoMessageBody) body;
			copy.addBody(new VideoMessageBody(video.getLocalUrl(), video.getRemoteUrl(), video.getLocalThumbUrl(),
					video.getThumbnailUrl(), video.getName(), video.getLength()));
		} else if (body instanceof CardMessageBody) {
			try {
				// Card fields are read back from the unencrypted record JSON; content and name are
				// required, and if either is missing getString throws and nothing is forwarded.
				JSONObject card = new JSONObject(body.getBody4Record(Message.EncryptType.NOENCRYPT));
				copy.addBody(new CardMessageBody(card.getString("content"), card.getString("name"), card.optString("headUrl"),
						card.optString("sex"), card.optString("area"), card.optString("signature")));
			} catch (Throwable e) {
				return;
			}
		} else {
			// Voice, location and other body types are not forwarded, and no toast is shown for
			// them.
			return;
		}
		copy.status = Message.Status.INPROGRESS;
		copy.setTo(userId);
		copy.setChatType(ChatType.Chat);
		ChatSDK.Instance().getConversation(userId, ChatType.Chat).addMessage(copy);
		// No callback, so only whether the message was handed over is reported; its later delivery
		// status is not followed here.
		boolean sent = ChatSDK.Instance().sendMessage(copy, null);
		Toast.makeText(this, sent ? R.string.chat_forwarded : R.string.chat_forward_failed, Toast.LENGTH_SHORT).show();
	}

	/** 本地有文件时打开它，没有（或要下载）时由 ShowNormalFileActivity 下载后打开 */
	private void openFile(Message m, boolean download) {
		if (!(m.getBody() instanceof FileMessageBody)) {
			return;
		}
		FileMessageBody body = (FileMessageBody) m.getBody();
		// An empty local path counts as having no local file.
		File local = TextUtils.isEmpty(body.getLocalUrl()) ? null : new File(body.getLocalUrl());
		// Open mode uses the local copy when it exists; download mode always goes through
		// ShowNormalFileActivity.
		if (!download && local != null && local.exists()) {
			com.wr.ui.FileUtils.openFile(local, this);
			return;
		}
		Intent intent = new Intent(this, ShowNormalFileActivity.class);
		intent.putExtra("msgbody", body);
		intent.putExtra("msgId", m.getMsgId());
		intent.putExtra("conversationId", toChatUsername);
		intent.putExtra("conversationType", chatType.ordinal());
		startActivity(intent);
	}

	private void saveImage(Message m) {
		if (!(m.getBody() instanceof ImageMessageBody)) {
			return;
		}
		ImageMessageBody body = (ImageMessageBody) m.getBody();
		// Uses the full image when it is on disk; otherwise it falls back to the thumbnail path
		// without checking it, and a missing file makes insertImage fail and shows the failure
		// toast.
		String path = !TextUtils.isEmpty(body.getLocalUrl()) && new File(body.getLocalUrl()).exists() ? body.getLocalUrl()
				: body.getLocalThumbnailUrl();
		try {
			String saved = MediaStore.Images.Media.insertImage(getContentResolver(), path, new File(path).getName(), null);
			// insertImage returns null when the store does not accept the image; throwing here
			// sends that case to the same failure toast.
			if (saved == null) {
				throw new IllegalStateException();
			}
			// Also asks the media scanner to index the source file.
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
			Toast.makeText(this, R.string.chat_image_saved, Toast.LENGTH_SHORT).show();
		} catch (Throwable e) {
			Toast.makeText(this, R.string.chat_image_save_failed, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Handled whatever the result code, because that code is itself the chosen action.
		if (requestCode == REQUEST_CODE_CONTEXT_MENU) {
			if (data != null) {
				onContextMenuResult(resultCode, data.getIntExtra("position", -1));
			}
			return;
		}
		// Re-fetched after the details screen whatever its result, because that screen may have
		// cleared the conversation.
		if (requestCode == REQUEST_CODE_DETAILS) {
			conversation = ChatSDK.Instance().getConversation(toChatUsername, chatType);
			refresh();
			return;
		}
		// Grouped as resultCode != RESULT_OK || (data == null && not the camera). A cancelled
		// result is always ignored. A missing data Intent is tolerated only for the camera, whose
		// path falls back to cameraPath.
		if (resultCode != RESULT_OK || data == null && requestCode != REQUEST_CODE_CAMERA) {
			return;
		}
		switch (requestCode) {
		case REQUEST_CODE_PICTURE:
			// The file pickers return a list of paths under "result", and only the first one is
			// sent.
			sendImage(new File(data.getStringArrayListExtra("result").get(0)));
			break;
		case REQUEST_CODE_VIDEO:
			sendVideo(new File(data.getStringArrayListExtra("result").get(0)));
			break;
		case REQUEST_CODE_FILE:
			sendFile(new File(data.getStringArrayListExtra("result").get(0)));
			break;
		case REQUEST_CODE_CAMERA:
			// Prefers a path reported by the camera screen, otherwise the path it was told to
			// write; nothing is sent if that file does not exist.
			String path = data != null && data.getStringExtra("path") != null ? data.getStringExtra("path") : cameraPath;
			if (path != null && new File(path).exists()) {
				sendImage(new File(path));
			}
			break;
		case REQUEST_CODE_FORWARD:
			if (forwardMessage != null) {
				forward(forwardMessage, data.getStringExtra("userId"));
				forwardMessage = null;
			}
			break;
		case REQUEST_CODE_ADD_MEMBERS:
			addGroupMembers(data.getStringArrayExtra("newmembers"));
			break;
		case REQUEST_CODE_AT:
			String atId = data.getStringExtra("atId");
			User user = ChatSDK.Instance().getUserByUserId(atId);
			// The id is kept for the message's atUsers, while the text box shows the nick, or the
			// id when the user is unknown, followed by a space.
			atIds.add(atId);
			editText.append((user == null ? atId : user.getNick()) + " ");
			break;
		default:
			break;
		}
	}

	// 消息列表

	private class MessageAdapter extends BaseAdapter {
		/**
		 * Replaced as a whole by refresh and never edited in place.
		 */
		List<Message> messages = new ArrayList<Message>();
		/** 正在下载缩略图的消息，免得每次显示都再下载 */
		private final Set<String> downloading = new HashSet<String>();

		@Override
		public int getCount() {
			return messages.size();
		}

		@Override
		public Message getItem(int position) {
			return messages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Two row layouts, sent and received; reporting the direction as the view type keeps a
			// recycled row from being reused for the other direction.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return getItem(position).direct == Message.Direct.SEND ? 1 : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Message m = getItem(position);
			boolean send = m.direct == Message.Direct.SEND;
			if (convertView == null) {
				convertView = LayoutInflater.from(ChatActivity.this)
						.inflate(send ? R.layout.row_sent_message : R.layout.row_received_message, parent, false);
			}
			TextView time = (TextView) convertView.findViewById(R.id.tv_time);
			TextView content = (TextView) convertView.findViewById(R.id.tv_chatcontent);
			ImageView picture = (ImageView) convertView.findViewById(R.id.iv_picture);
			ImageView voice = (ImageView) convertView.findViewById(R.id.iv_voice);
			ImageView unreadVoice = (ImageView) convertView.findViewById(R.id.iv_unread_voice);
			TextView status = (TextView) convertView.findViewById(R.id.tv_status);
			TextView name = (TextView) convertView.findViewById(R.id.tv_userid);

			// A time header appears when more than five minutes separate a message from the
			// previous one; the first row always gets one because its predecessor time is taken as
			// 0. A gap of six minutes shows a header, a gap of four does not.
			long previous = position == 0 ? 0 : getItem(position - 1).getMsgTime();
			time.setVisibility(m.getMsgTime() - previous > 5 * 60 * 1000 ? View.VISIBLE : View.GONE);
			time.setText(DateFormat.format("yyyy-MM-dd HH:mm", m.getMsgTime()));
			// Rows whose layout lacks this view, or the unread and status views, skip them through
			// these null checks.
			if (name != null) {
				User sender = ChatSDK.Instance().getUserByUserId(m.getFrom());
				name.setText(sender == null ? m.getFrom() : sender.getNick());
				name.setVisibility(chatType == ChatType.GroupChat ? View.VISIBLE : View.GONE);
			}
			// Recycled rows keep the state of their last use, so every view is reset before it is
			// filled.
			content.setVisibility(View.VISIBLE);
			content.setOnClickListener(null);
			picture.setVisibility(View.GONE);
			picture.setOnClickListener(null);
			voice.setVisibility(View.GONE);
			if (unreadVoice != null) {
				unreadVoice.setVisibility(View.GONE);
			}
			if (status != null) {
				status.setText(status(m));
			}

			// Withdrawn messages show only a notice, with no click action on the content.
			if (m.isWithdraw || m.isWithdrawed) {
				content.setText(send ? R.string.chat_you_withdrew : R.string.chat_other_withdrew);
				return convertView;
			}
			MessageBody body = m.getBody();
			switch (m.getType()) {
			case TXT:
				content.setText(((TextMessageBody) body).getMessage());
				break;
			case IMAGE:
				content.setVisibility(View.GONE);
				picture.setVisibility(View.VISIBLE);
				showImage(m, (ImageMessageBody) body, picture);
				break;
			case VIDEO:
				showVideo(m, (VideoMessageBody) body, content, picture);
				break;
			case VOICE:
				VoiceMessageBody voiceBody = (VoiceMessageBody) body;
				voice.setVisibility(View.VISIBLE);
				voice.setImageResource(send ? R.drawable.chatto_voice_playing : R.drawable.chatfrom_voice_playing);
				// Shows the duration in seconds followed by a double quote, for example 7 seconds
				// appears as 7".
				content.setText(voiceBody.getTime() + "\"");
				// A new listener is made on every bind and given the unread mark view together
				// with the message.
				VoicePlayClickListener listener = new VoicePlayClickListener(m, voice, unreadVoice, this, ChatActivity.this,
						toChatUsername);
				voice.setOnClickListener(listener);
				content.setOnClickListener(listener);
				if (unreadVoice != null && m.isUnread()) {
					unreadVoice.setVisibility(View.VISIBLE);
				}
				break;
			case FILE:
				FileMessageBody file = (FileMessageBody) body;
				// Size in KB via integer division plus one: 0 bytes shows 1, 1000 bytes shows 1,
				// and 1024 bytes shows 2.
				content.setText(getString(R.string.chat_file, file.getFileName(), file.getFileSize() / 1024 + 1));
				content.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openFile(m, false);
					}
				});
				break;
			case NAMECARD:
				showCard(body, content);
				break;
			case LOCATION:
				content.setText(getString(R.string.chat_location, ((LocationMessageBody) body).getAddress()));
				break;
			case VOICE_CALL:
				content.setText(R.string.chat_voice_call);
				break;
			case VIDEO_CALL:
				content.setText(R.string.chat_video_call);
				break;
			case SHAKE:
				content.setText(R.string.chat_shake);
				break;
			case WORKFLOW:
				content.setText(R.string.chat_workflow);
				break;
			default:
				content.setText(R.string.chat_unknown);
				break;
			}
			return convertView;
		}

		/**
		 * Failure wins first (rejected or plain failed), then sending, shown as a percentage only
		 * strictly between 0 and 100, then read, delivered and sent. For example progress 45 shows
		 * "45%", while 0 or 100 before SUCCESS shows the sending text.
		 */
		private String status(Message m) {
			if (m.status == Message.Status.FAIL) {
				return getString(m.isReject ? R.string.chat_rejected : R.string.chat_send_failed);
			}
			if (m.status != Message.Status.SUCCESS) {
				return m.progress > 0 && m.progress < 100 ? m.progress + "%" : getString(R.string.chat_sending);
			}
			if (m.isReaded) {
				return getString(R.string.chat_read);
			}
			return getString(m.isDelivered() ? R.string.chat_delivered : R.string.chat_sent);
		}

		private void showImage(final Message m, ImageMessageBody body, ImageView picture) {
			String thumb = body.getLocalThumbnailUrl();
			// The memory-cached thumbnail, or the default image, is shown immediately before any
			// loading starts.
			Bitmap cached = TextUtils.isEmpty(thumb) ? null : ImageCache.getInstance().get(thumb);
			picture.setImageBitmap(cached);
			if (cached == null) {
				picture.setImageResource(R.drawable.default_img);
			}
			boolean haveThumb = !TextUtils.isEmpty(thumb) && new File(thumb).exists();
			// Sent images, and received ones whose thumbnail is on disk, go through LoadImageTask;
			// received images without a thumbnail get a single thumbnail download per message id.
			if (haveThumb || m.direct == Message.Direct.SEND) {
				new LoadImageTask().execute(thumb, body.getLocalUrl(), body.getRemoteUrl(), chatType, picture, ChatActivity.this, m);
			} else if (downloading.add(m.getMsgId())) {
				body.setDownloadImageThumbCallback(new DownCallBack() {
					@Override
					public void onSuccess() {
						// Stores the body's updated state in the record and redraws the list,
						// which binds this row again.
						updateRecord(m);
						refreshLater();
					}

					@Override
					public void onError(int error, String msg) {
					}

					@Override
					public void onProgress(int progress, String status) {
					}
				});
			}
		}

		private void showVideo(final Message m, final VideoMessageBody body, TextView content, ImageView picture) {
			content.setText(getString(R.string.chat_video, body.getName()));
			picture.setVisibility(View.VISIBLE);
			String thumb = body.getLocalThumbUrl();
			// The video thumbnail is decoded from disk on every bind, with no cache, and an
			// unreadable or empty path shows the default image.
			Bitmap bitmap = TextUtils.isEmpty(thumb) ? null : BitmapFactory.decodeFile(thumb);
			if (bitmap == null) {
				picture.setImageResource(R.drawable.default_img);
			} else {
				picture.setImageBitmap(bitmap);
			}
			View.OnClickListener play = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ChatActivity.this, ShowVideoActivity.class);
					intent.putExtra("msgId", m.getMsgId());
					intent.putExtra("conversationId", toChatUsername);
					intent.putExtra("conversationType", chatType.ordinal());
					intent.putExtra("localpath", body.getLocalUrl());
					intent.putExtra("remotepath", body.getRemoteUrl());
					intent.putExtra("name", body.getName());
					intent.putExtra("size", String.valueOf(body.getLength()));
					startActivity(intent);
				}
			};
			picture.setOnClickListener(play);
			content.setOnClickListener(play);
		}

		private void showCard(MessageBody body, TextView content) {
			try {
				// Card details come from the body's unencrypted record JSON; if parsing fails, the
				// row shows the unknown-message text.
				final JSONObject card = new JSONObject(body.getBody4Record(Message.EncryptType.NOENCRYPT));
				content.setText(getString(R.string.chat_card, card.optString("name"), card.optString("content")));
				content.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the card's profile screen; optString passes an empty string for
						// any field missing from the card.
						Intent intent = new Intent(ChatActivity.this, FriendChatActivity.class);
						intent.putExtra("userId", card.optString("content"));
						intent.putExtra("userName", card.optString("name"));
						intent.putExtra("headUrl", card.optString("headUrl"));
						intent.putExtra("sex", card.optString("sex"));
						intent.putExtra("area", card.optString("area"));
						intent.putExtra("signature", card.optString("signature"));
						startActivity(intent);
					}
				});
			} catch (Throwable e) {
				content.setText(R.string.chat_unknown);
			}
		}
	}
}
