/*
 * Loads a chat image's thumbnail off the UI thread, shows it, and makes the view open the
 * full-size image viewer when tapped. doInBackground copies seven positional arguments into fields
 * that onPostExecute and the click listener read later. It decodes the thumbnail file first, and
 * falls back to the full-size local file only for outgoing messages. After a successful decode,
 * the bitmap is displayed and cached, and a click builds an Intent for ShowBigImage. That Intent
 * carries either the local file's URI, or the remote path and body metadata so the viewer can
 * fetch the image.
 */
package com.cytenix.chatoa4government.task;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.dramero.ChatType;
import com.dramero.ImageMessageBody;
import com.dramero.Message;
import com.dramero.db.ChatRecordWapper;
import com.dramero.util.ImageUtils;
import com.cytenix.chatoa4government.activity.ShowBigImage;
import com.cytenix.chatoa4government.utils.CommonUtils;
import com.cytenix.chatoa4government.utils.FileUtil;
import com.cytenix.chatoa4government.utils.ImageCache;

import java.io.File;

public class LoadImageTask extends AsyncTask<Object, Void, Bitmap> {
	private ImageView iv = null;
	Activity activity = null;
	String localFullSizePath = null;
	String thumbnailPath = null;
	String remotePath = null;
	Message message = null;
	ChatType chatType;

	@Override
	protected Bitmap doInBackground(Object... args) {
		// Arguments are positional and cast without checks, in this order: thumbnail path,
		// full-size local path, remote path, chat type, target view, activity, message. A wrong
		// order or a shorter array throws ClassCastException or ArrayIndexOutOfBoundsException.
		thumbnailPath = (String) args[0];
		localFullSizePath = (String) args[1];
		remotePath = (String) args[2];
		chatType = (ChatType) args[3];
		iv = (ImageView) args[4];
		activity = (Activity) args[5];
		message = (Message) args[6];
		Bitmap b = null;
		// A received message with no thumbnail file on disk returns null, which sends
		// onPostExecute to its no-bitmap branch.
		if (new File(thumbnailPath).exists()) {
			// 首选检查本地缩略图是否存在
			b = ImageUtils.decodeScaleImage(thumbnailPath, 160, 160);
		} else if (message.direct == Message.Direct.SEND) {
			// 如果是发送图片
			b = ImageUtils.decodeScaleImage(localFullSizePath, 160, 160);
		}
		return b;
	}

	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap != null) {
			iv.setImageBitmap(bitmap);
			// The cache key is the thumbnail path, which is also set as the view's tag just below.
			ImageCache.getInstance().put(thumbnailPath, bitmap);
			iv.setClickable(true);
			iv.setTag(thumbnailPath);
			iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (thumbnailPath != null) {
						Intent intent = new Intent(activity,
								ShowBigImage.class);
						// If the full-size file already exists, the viewer gets its URI, name and
						// byte length. Otherwise it gets the thumbnail and remote paths plus the
						// name and size from the message body.
						File file = new File(localFullSizePath);
						if (file.exists()) {

							Uri uri = FileUtil.FileToUri(file);
							intent.putExtra("msgId",
									message.getMsgId());
							// For Chat and Chat2OtherResource, the conversation id is the other
							// party: the sender when the message was received, the recipient when
							// it was sent. All other types use the message's user name.
							// conversationType is an enum ordinal, so it shifts if ChatType
							// constants are reordered.
							if (message.getChatType() == ChatType.Chat) {
								intent.putExtra(
										"conversationId",
										message.direct == Message.Direct.RECEIVE ? message
												.getFrom() : message.getTo());
								intent.putExtra("conversationType", message
										.getChatType().ordinal());
							} else if (message.getChatType() == ChatType.Chat2OtherResource) {
								intent.putExtra(
										"conversationId",
										message.direct == Message.Direct.RECEIVE ? message
												.getFrom() : message.getTo());
								intent.putExtra("conversationType", message
										.getChatType().ordinal());
							} else {
								intent.putExtra("conversationId",
										message.getUserName());
								intent.putExtra("conversationType", message
										.getChatType().ordinal());
							}
							intent.putExtra("uri", uri);
							intent.putExtra("name", file.getName());
							intent.putExtra("size",
									String.valueOf(file.length()));
						} else {
							// The cast assumes an image body, so any other body type throws
							// ClassCastException on click.
							ImageMessageBody body = (ImageMessageBody)message.getBody();
							// The local full size pic does not exist yet.
							// ShowBigImage needs to download it from the server
							// first
							intent.putExtra("msgId",
									message.getMsgId());
							if (message.getChatType() == ChatType.Chat) {
								intent.putExtra(
										"conversationId",
										message.direct == Message.Direct.RECEIVE ? message
												.getFrom() : message.getTo());
								intent.putExtra("conversationType", message
										.getChatType().ordinal());
							} else if (message.getChatType() == ChatType.Chat2OtherResource) {
								intent.putExtra(
										"conversationId",
										message.direct == Message.Direct.RECEIVE ? message
												.getFrom() : message.getTo());
								intent.putExtra("conversationType", message
										.getChatType().ordinal());
							} else {
								intent.putExtra("conversationId",
										message.getUserName());
								intent.putExtra("conversationType", message
										.getChatType().ordinal());
							}
							intent.putExtra("localThumbernailPath",
									thumbnailPath);
							intent.putExtra("remotepath", remotePath);
							intent.putExtra("name", body.getName());
							// getSize() is turned into a string, so a null size throws
							// NullPointerException here.
							intent.putExtra("size", (body.getSize()).toString());
						}
						// Received messages are saved again before the viewer opens: group chats
						// are keyed by user name, all others by sender. Any Throwable is caught,
						// so the viewer opens either way.
						if (message != null
								&& message.direct == Message.Direct.RECEIVE) {
							try {
								if(message.chatType != ChatType.GroupChat){
									ChatRecordWapper.getInstance().updateMessage(message.getFrom(), message);
								}else{
									ChatRecordWapper.getInstance().updateGroupMessage(message.getUserName(), message);
								}
							} catch (Throwable e) {
							}

						}
						activity.startActivity(intent);
					}
				}
			});
		} else {
			if (message.status == Message.Status.FAIL) {
				if (CommonUtils.isNetWorkConnected(activity)) {
					new Thread(new Runnable() {
						@Override
						public void run() {
						}
					}).start();
				}
			}

		}
	}

	protected void onPreExecute() {
		super.onPreExecute();
	}
}
