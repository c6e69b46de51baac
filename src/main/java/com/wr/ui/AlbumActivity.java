/*
 * Shows every image that AlbumHelper finds in a grid and lets the user tick images into the shared
 * selection list Bimp.tempSelectBitmap, capped at PublicWay.num. The done button shows the count
 * as (selected/max), and both done and preview are clickable only while the selection is
 * non-empty. Picking a folder through ImageFile rebuilds the grid adapter over dataList and
 * attaches its click listener again. A data.broadcast.action broadcast redraws the grid, and
 * preview opens ImagePagerAndDeleteActivity with the selected paths. Cancel clears the selection,
 * while done leaves it in place and returns a result chosen from the type extra.
 */
package com.wr.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.wr.adapter.AlbumGridViewAdapter;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 所有图片的预览的页面
 * 
 */
public class AlbumActivity extends BaseActivity {
	private GridView gridView;
	private AlbumGridViewAdapter gridImageAdapter;
	private Button okButton, cancel, selectPhotos,preview;
	private Context mContext;
	private AlbumHelper helper;
	/**
	 * These lists are static and are replaced on each call to init.
	 */
	public static List<ImageBucket> contentList;
	public static ArrayList<ImageItem> dataList;
	/**
	 * onActivityResult matches this request code to the folder picker started by
	 * SelectPhotosListener.
	 */
	public static final int REQUEST_CODE_SELECTPHOTOS = 11;
	public static Bitmap bitmap;
	private TextView tv;
	private String type;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_camera_album);
		mContext = this;
		
		IntentFilter intentFilter=new IntentFilter("data.broadcast.action");
		// Any broadcast with this action only redraws the grid from the current selection.
		registerReceiver(broadcastReceiver, intentFilter);
		
		bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.friend_camera_no_pictures);
		
		// init must run first, because initListener and isShowOkBt use gridImageAdapter, okButton
		// and preview, which init assigns.
		init();
		initListener();
		isShowOkBt();
		
		// type is read only when the done button is clicked.
		type=getIntent().getStringExtra("type");
	}
	
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			gridImageAdapter.notifyDataSetChanged();
		}
	};
	
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK && requestCode == REQUEST_CODE_SELECTPHOTOS){
			String imageDir = data.getStringExtra("folderName");
			selectPhotos.setText(imageDir);
			//当选择照片文件之后就更换已选择的文件夹图片
			gridImageAdapter = new AlbumGridViewAdapter(this, dataList, Bimp.tempSelectBitmap);
			gridView.setAdapter(gridImageAdapter);
			/**
			 * 点击时，当图片没有选中，但是已选择的图片的数量已经超过了最大值，那么就不能够进行选取
			 * 否则就加入进已选择
			 */
			gridImageAdapter.setOnItemClickListener(new AlbumGridViewAdapter.OnItemClickListener() {
				@Override
				public void onItemClick(final ToggleButton toggleButton, final int position, boolean isChecked, Button chooseBt) {
					// When the selection is already at the cap, the tap is refused: the toggle is
					// unchecked and the mark hidden. If the tapped image was already selected, it
					// is removed instead, so deselecting still works at the cap. For example, with
					// num 9 and 9 selected, tapping a selected image gives 完成(8/9), while tapping
					// an unselected one shows the toast.
					if (Bimp.tempSelectBitmap.size() >= PublicWay.num) {
						toggleButton.setChecked(false);
						chooseBt.setVisibility(View.GONE);
						if (!removeOneData(dataList.get(position))) {
							Toast.makeText(AlbumActivity.this, R.string.only_choose_num, 200).show();
						}
						return;
					}
					if (isChecked) {
						chooseBt.setVisibility(View.VISIBLE);
						Bimp.tempSelectBitmap.add(dataList.get(position));
						okButton.setText("完成" + "(" + Bimp.tempSelectBitmap.size() + "/" + PublicWay.num + ")");
					} else {
						Bimp.tempSelectBitmap.remove(dataList.get(position));
						chooseBt.setVisibility(View.GONE);
						okButton.setText("完成" + "(" + Bimp.tempSelectBitmap.size() + "/" + PublicWay.num + ")");
					}
					isShowOkBt();
				}
			});
			//刷新一次界面
			gridImageAdapter.notifyDataSetChanged();
		}
	}

	private void init() {
		helper = AlbumHelper.getHelper();
		helper.init(getApplicationContext());

		// Every bucket's imageList is appended to dataList in bucket order, so the grid shows all
		// buckets as one flat list.
		contentList = helper.getImagesBucketList(false);
		dataList = new ArrayList<ImageItem>();
		for(int i = 0; i < contentList.size(); i++){
			dataList.addAll(contentList.get(i).imageList);
		}
		selectPhotos = (Button) findViewById(R.id.selectPhotos);
		cancel = (Button) findViewById(R.id.cancel);
		cancel.setOnClickListener(new CancelListener());
		selectPhotos.setOnClickListener(new SelectPhotosListener());
		preview = (Button) findViewById(R.id.preview);
		preview.setOnClickListener(new PreviewListener());
		
		gridView = (GridView) findViewById(R.id.myGrid);
		gridImageAdapter = new AlbumGridViewAdapter(AlbumActivity.this,
				dataList, Bimp.tempSelectBitmap);
		gridView.setAdapter(gridImageAdapter);
		
		tv = (TextView) findViewById(R.id.myText);
		// The empty view text shows in place of the grid when dataList has no images.
		gridView.setEmptyView(tv);
		okButton = (Button) findViewById(R.id.ok_button);
		okButton.setText("完成" + "(" + Bimp.tempSelectBitmap.size() + "/"
				+ PublicWay.num + ")");
	}
	
	
	private void initListener(){
		gridImageAdapter.setOnItemClickListener(new AlbumGridViewAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(final ToggleButton toggleButton, final int position, boolean isChecked, Button chooseBt) {
				// This follows the same cap and toggle rule as the listener set in
				// onActivityResult.
				if (Bimp.tempSelectBitmap.size() >= PublicWay.num) {
					toggleButton.setChecked(false);
					chooseBt.setVisibility(View.GONE);
					if (!removeOneData(dataList.get(position))) {
						Toast.makeText(AlbumActivity.this, R.string.only_choose_num, 200).show();
					}
					return;
				}
				if (isChecked) {
					chooseBt.setVisibility(View.VISIBLE);
					Bimp.tempSelectBitmap.add(dataList.get(position));
					okButton.setText("完成" + "(" + Bimp.tempSelectBitmap.size() + "/" + PublicWay.num + ")");
				} else {
					Bimp.tempSelectBitmap.remove(dataList.get(position));
					chooseBt.setVisibility(View.GONE);
					okButton.setText("完成" + "(" + Bimp.tempSelectBitmap.size() + "/" + PublicWay.num + ")");
				}
				isShowOkBt();
			}
		});
		okButton.setOnClickListener(new AlbumSendListener());
	}
	

	/**
	 * Returns true only if the item was in the selection, updating the done label when it removes
	 * one. Callers use false to decide to show the cap toast.
	 */
	private boolean removeOneData(ImageItem imageItem) {
		if (Bimp.tempSelectBitmap.contains(imageItem)) {
			Bimp.tempSelectBitmap.remove(imageItem);
			okButton.setText("完成" + "(" + Bimp.tempSelectBitmap.size() + "/"
					+ PublicWay.num + ")");
			return true;
		}
		return false;
	}
	
	/**
	 * Redraws the grid so the ticks match the shared selection, then refreshes the label and turns
	 * both buttons on or off. For example, with num 9 and 3 selected, the label reads 完成(3/9) and
	 * both buttons are white and clickable.
	 */
	public void isShowOkBt() {
		if (gridImageAdapter != null) {
			gridImageAdapter.notifyDataSetChanged();
		}
		if (Bimp.tempSelectBitmap.size() > 0) {
			okButton.setText("完成" + "(" + Bimp.tempSelectBitmap.size() + "/" + PublicWay.num + ")");
			preview.setPressed(true);
			okButton.setPressed(true);
			preview.setClickable(true);
			okButton.setClickable(true);
			okButton.setTextColor(Color.WHITE);
			preview.setTextColor(Color.WHITE);
		}
		else {
			okButton.setText("完成" + "(" + Bimp.tempSelectBitmap.size() + "/"
					+ PublicWay.num + ")");
			preview.setPressed(false);
			preview.setClickable(false);
			okButton.setPressed(false);
			okButton.setClickable(false);
			okButton.setTextColor(Color.parseColor("#E1E0DE"));
			preview.setTextColor(Color.parseColor("#E1E0DE"));
		}
	}
	
	private class PreviewListener implements View.OnClickListener{
		public void onClick(View v) {
			if(Bimp.tempSelectBitmap.size() > 0){
				// Paths are collected in selection order, so the pager opens on the first image
				// that was picked.
				String[] urls = new String[Bimp.tempSelectBitmap.size()];
				for(int i = 0; i < Bimp.tempSelectBitmap.size(); i++){
					urls[i] = Bimp.tempSelectBitmap.get(i).getImagePath();
				}
				Intent intent = new Intent(AlbumActivity.this, ImagePagerAndDeleteActivity.class);
				// 放入所有图片的路径
				intent.putExtra("image_urls", urls);
				// 从第一张图片开始显示
				intent.putExtra("image_index", 0);
				startActivity(intent);
			}
		}
	}

	private class CancelListener implements View.OnClickListener {//取消按钮的监听
		public void onClick(View v) {
			// 清空选择的图片
			Bimp.clear();
			
			finish();
		}
	}

	private class SelectPhotosListener implements View.OnClickListener {//选择相册按钮的监听
		public void onClick(View v) {
			Intent intent = new Intent(mContext, ImageFile.class);
			startActivityForResult(intent, REQUEST_CODE_SELECTPHOTOS);
		}
	}
	
	/**
	 * 完成按钮的监听
	 */
	private class AlbumSendListener implements View.OnClickListener {

		public void onClick(View v) {
			// Type "1" returns RESULT_OK and type "2" returns result code 4. Any other type
			// finishes without setting a result, so the caller receives RESULT_CANCELED. In every
			// case the selection is not cleared.
			if(!TextUtils.isEmpty(type) && type.equals("1")){
				setResult(RESULT_OK);
				finish();
			}else if(!TextUtils.isEmpty(type) && type.equals("2")){
				setResult(4);
				finish();
			}else{
				finish();
			}
			
		}

	}

	protected void onRestart() {
		// Re-syncs the grid and buttons with the shared selection when the activity comes back
		// after being stopped, since that list may have changed while this screen was hidden.
		isShowOkBt();
		super.onRestart();
	}
	public void back(View v) {
		// Finishes without clearing the selection, unlike the cancel button.
		finish();
	}
}
