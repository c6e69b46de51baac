/*
 * Displays one image full screen from one of three sources chosen in onCreate: a local file named
 * by a uri extra, a remote path that is downloaded, or a default drawable. A thumbnail already in
 * ImageCache is shown first as a placeholder. A successful download is decoded at screen size and
 * rotated by the degree read from the file. If msgId is set, the stored chat message then gets the
 * local path and is written back through ChatRecordWapper. A tap closes the screen, and a long
 * press saves the shown bitmap as a JPEG and registers it with the media store. isDownloaded is
 * set only when a downloaded bitmap is displayed, and it drives the RESULT_OK on back and the
 * recycle in onDestroy.
 */
package com.cytenix.chatoa4government.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dramero.ChatSDK;
import com.dramero.ChatType;
import com.dramero.DownCallBack;
import com.dramero.ImageMessageBody;
import com.dramero.Message;
import com.dramero.db.ChatRecordWapper;
import com.dramero.util.FileDownload;
import com.dramero.util.FileUtils;
import com.dramero.util.ImageUtils;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.task.LoadLocalBigImgTask;
import com.cytenix.chatoa4government.utils.ImageCache;
import com.cytenix.chatoa4government.widget.photoview.PhotoView;
import com.cytenix.chatoa4government.widget.photoview.PhotoViewAttacher;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 大图浏览界面
 *
 * 支持长按保存图片</br>
 * 本地图片直接加载，远程图片下载后显示
 *
 */
public class ShowBigImage extends BaseActivity {
	private static final String TAG = "ShowBigImage";
	private ProgressDialog pd;
	private PhotoView image;
	private int default_res = R.drawable.default_img;
	private String localFilePath;
	String localThumbernailPath;
	private Bitmap bitmap;
	private FileDownload download;
	private boolean isDownloaded;
	private ProgressBar loadLocalPb;
	String msgId;
	String conversationId;
	ChatType conversationType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_show_big_image);
		super.onCreate(savedInstanceState);
		image = (PhotoView) findViewById(R.id.image);
		loadLocalPb = (ProgressBar) findViewById(R.id.pb_load_local);
		// Falls back to default_img when the caller passes no default_image extra.
		default_res = getIntent().getIntExtra("default_image", R.drawable.default_img);
		Uri uri = getIntent().getParcelableExtra("uri");
		msgId = getIntent().getExtras().getString("msgId");
		conversationId = getIntent().getExtras().getString("conversationId");
		// The extra is read as an index into ChatType.values(), so callers must pass a valid
		// ordinal; a missing extra gives Chat.
		conversationType = ChatType.values()[getIntent().getIntExtra("conversationType", ChatType.Chat.ordinal())];
		// 展示缩略图
		localThumbernailPath = getIntent().getExtras().getString("localThumbernailPath");
		if(!TextUtils.isEmpty(localThumbernailPath)){
            // The thumbnail is taken only from the in-memory cache and is never decoded from disk
            // here.
            Bitmap thumbnailBmp = ImageCache.getInstance().get(localThumbernailPath);
			if(thumbnailBmp != null)
				image.setImageBitmap(thumbnailBmp);
		}
		
		String remotePath = getIntent().getExtras().getString("remotepath");
		String filename = getIntent().getExtras().getString("name");
		String size = getIntent().getExtras().getString("size");
		String secrect = getIntent().getExtras().getString("secret");

		// The local file wins over the remote path whenever the uri resolves to a file that
		// exists.
		if (uri != null && new File(FileUtils.getRealPath2Image(uri)).exists()) {
            Bitmap dateBmp = ImageCache.getInstance().get(FileUtils.getRealPath2Image(uri));
            bitmap = dateBmp;
			// On a cache miss the file is decoded in a background task that also drives the
			// loadLocalPb progress bar.
			if(bitmap == null){
				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				float density = metrics.density;
				// The pixel size is multiplied by density, so a 1080-pixel-wide screen at density
				// 3.0 gives a width of 3240.
				int width = (int) (metrics.widthPixels * density);
				int height = (int) (metrics.heightPixels * density);
				LoadLocalBigImgTask task = new LoadLocalBigImgTask(ShowBigImage.this, FileUtils.getRealPath2Image(uri),
				    				image, loadLocalPb, width, height);
				// Above API level 10 the task runs on the shared thread pool, so it can run
				// alongside other AsyncTasks instead of queuing behind them.
				if (android.os.Build.VERSION.SDK_INT > 10) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
				} else {
					task.execute();
				}
			}else{
				image.setImageBitmap(bitmap);
			}
		} else if (!TextUtils.isEmpty(remotePath)) {
			Map<String, String> headers = new HashMap<String, String>();
			// The share-secret header is sent only when a secret was supplied.
			if (!TextUtils.isEmpty(secrect)) {
				headers.put("share-secret", secrect);
			}
			downloadImage(remotePath, filename, size,headers);

		}else {
			// Neither a usable local file nor a remote path was given.
			image.setImageResource(default_res);
		}
		
		//单击关闭
        image.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                finish();
            }
        });
        //长按处理（保存图片）
        image.setOnLongClickListener(new View.OnLongClickListener()//长按处理
        {
            public boolean onLongClick(View v)
            {
                // The dialog offers a single item, so the clicked index is not checked.
                new AlertDialog.Builder(ShowBigImage.this)
                		.setItems(new String[]{"保存"}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try
	                            {
									//获取图片
									Bitmap bmp = ((BitmapDrawable)image.getDrawable()).getBitmap();
									//生成文件
									Date newDate = new Date();
									// The file is named after the current time in milliseconds
									// plus ".jpg", inside the image directory.
									String newName = FileUtils.getExistOrCreateImageDir() + String.valueOf(newDate.getTime()) + ".jpg";
									File f = new File(newName);
									f.createNewFile();
									//写入文件
				                    FileOutputStream fOut = new FileOutputStream(f); 
			                        // Writes the bitmap at full JPEG quality.
			                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);  
			                        fOut.flush();
			                        fOut.close();
			                        //添加到媒体库
			                        try {
										// A media store failure is caught on its own, so the scan
										// broadcast and the toast still happen.
										MediaStore.Images.Media.insertImage(getContentResolver(), f.getAbsolutePath(), f.getName(), null);
									} catch (Throwable e) {
										e.printStackTrace();
									}
			                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + newName)));
			                        Toast.makeText(ShowBigImage.this, "保存图片路径:" + newName,Toast.LENGTH_SHORT).show();
	                            }
	                            catch (Throwable e) {e.printStackTrace();}
							}
				        }).show().setCanceledOnTouchOutside(true);
                return true;
            }
        });

	}

	public String getLocalFilePath(String filename) {
		// The directory and the name are joined as they are, with no separator added here.
		return FileUtils.getExistOrCreateImageDir()  + filename;
	}

	private void downloadImage(String url, String filename, String size, Map<String, String> headers) {
		String st = getResources().getString(R.string.Download_the_pictures);
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setCanceledOnTouchOutside(false);
		pd.setMessage(st);
		pd.show();
		localFilePath = getLocalFilePath(filename);

		// size must parse as a long byte count; a null or non-numeric value throws here after the
		// progress dialog is already showing.
		Long fileSize = Long.parseLong(size); // byte
		download = new FileDownload(url, filename, fileSize);
		download.startDownload(new DownCallBack() {
				@Override
				public void onSuccess() {
					// The download callbacks touch views only through runOnUiThread.
					runOnUiThread(new Runnable() {
						public void run() {
							try
							{
								//缩放bitmap防止OOM
								DisplayMetrics dm = new DisplayMetrics();
								getWindowManager().getDefaultDisplay().getMetrics(dm);
								// Uses raw pixel sizes, unlike the local branch, which multiplies
								// by density.
								int width = dm.widthPixels;
								int height= dm.heightPixels;
								bitmap = ImageUtils.decodeScaleImage(localFilePath, width, height);
								//按图片的旋转角度纠正方向
								int degree = ImageUtils.readPictureDegree(localFilePath);
								bitmap = ImageUtils.rotatingImageView(degree,bitmap);
							}
							catch(Throwable e){}
							
							// If decoding or rotation throws, the exception is swallowed and
							// bitmap stays null, so the default image is shown and isDownloaded
							// stays false.
							if (bitmap == null) {
								image.setImageResource(default_res);
							} else {
								image.setImageBitmap(bitmap);
								isDownloaded = true;
							}
							if (pd != null) {
								pd.dismiss();
							}
							// Without a msgId no chat record is updated.
							if (!StringUtils.isEmpty(msgId)) {
                                Message msg = ChatSDK.Instance().getConversation(conversationId, conversationType).getMessage(msgId);
								// Only IMAGE messages get the local path; any other type, or a
								// missing message, is skipped.
								if (msg != null && msg.getType() == Message.Type.IMAGE) {
									((ImageMessageBody) msg.getBody()).setLocalUrl(localFilePath);
                                    try {
                                        // Group chats and one-to-one chats are stored through
                                        // different insert methods; any storage exception is
                                        // ignored.
                                        if (conversationType == ChatType.GroupChat) {
                                            ChatRecordWapper.getInstance().insertGroupRecordByUserName(conversationId, msg);
                                        } else {
                                            ChatRecordWapper.getInstance().insertRecordByUserName(conversationId, msg);
                                        }
                                    } catch (Exception exp) { }
								}

							}
						}
					});
				}

				@Override
				public void onError(int code, String message) {
					// Removes the partly written file so nothing is left at localFilePath after a
					// failure.
					File file = new File(localFilePath);
					if(file.exists()&&file.isFile()){
						file.delete();
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run(){
							pd.dismiss();
							// 展示缩略图
							if(!TextUtils.isEmpty(localThumbernailPath)){
                                // Falls back to the cached thumbnail, or to the default image when
                                // there is none.
                                Bitmap thumbnailBmp = ImageCache.getInstance().get(localThumbernailPath);
								if(thumbnailBmp != null)
									image.setImageBitmap(thumbnailBmp);
								else
									image.setImageResource(default_res);
							}else
								image.setImageResource(default_res);
						}
					});
				}
				
				@Override
				public void onProgress(final int p,String msg) {
					// Builds the message on each update, so p = 42 shows the resource string
					// followed by "42%".
					final String st2 = getResources().getString(R.string.Download_the_pictures_new);
					runOnUiThread(new Runnable() {
						public void run() {
							pd.setMessage(st2 + p + "%");
						}
					});
				}

			});

	}

	@Override
	public void onBackPressed() {
		// The caller gets RESULT_OK only after a downloaded image was displayed.
		if (isDownloaded) {
			setResult(RESULT_OK);
		}
		finish();

	}
	
	@Override
	public void onDestroy() {
		if(isDownloaded){
			// Recycles only when isDownloaded, so bitmaps from the local path or the thumbnail
			// cache are not recycled here.
			Bitmap bmp = ((BitmapDrawable)image.getDrawable()).getBitmap();  
			if (bmp != null && !bmp.isRecycled()) {  
			    bmp.recycle();  
			}  
		}
		super.onDestroy();
	}

}
