/*
 * Pops up an action menu for one message, with the layout chosen from the message type and
 * direction passed in the starting intent. Each item handler returns a fixed result code with the
 * message's list position and then finishes, so the calling screen decides what to do from the
 * code alone. A touch that reaches the activity itself closes it without setting a result, so the
 * caller gets RESULT_CANCELED.
 */
package com.cytenix.chatoa4government.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dramero.Message.Direct;
import com.dramero.Message.Type;
import com.cytenix.chatoa4government.R;

public class ContextMenu extends BaseTogetherStatusBarActivity {
	/**
	 * List index of the message this menu acts on, read from the "position" extra and sent back in
	 * every result. It is -1 when the extra is missing.
	 */
	private int position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Type.TXT.ordinal();
		// Type and direction arrive as enum ordinals, so the sender must pass ordinal() values of
		// the same Type and Direct enums. The default -1 matches no type.
		int type =getIntent().getIntExtra("type", -1);
		//方向
		int direct =getIntent().getIntExtra("direct", -1);
		

		// Each message type has its own layout, so only the items that apply to it appear. For
		// example, a VOICE message gets context_menu_for_voice.
		if(type==Type.TXT.ordinal()){
			setContentView(R.layout.context_menu_for_text);
		}else if(type==Type.LOCATION.ordinal()){
			setContentView(R.layout.context_menu_for_location);
		}else if(type==Type.IMAGE.ordinal()){
			setContentView(R.layout.context_menu_for_image);
		}else if(type==Type.VOICE.ordinal()){
			setContentView(R.layout.context_menu_for_voice);
		}else if(type==Type.VIDEO.ordinal()){
			setContentView(R.layout.context_menu_for_video);
		}else if(type==Type.FILE.ordinal()){
			setContentView(R.layout.context_menu_for_file);
		}else if(type==Type.NAMECARD.ordinal()){
			setContentView(R.layout.context_menu_for_card);
		}else if(type==Type.WORKFLOW.ordinal()){
			setContentView(R.layout.context_menu_for_workflow);
		}
		//如果不是工作流则判断是否可回复
		if(type!=Type.WORKFLOW.ordinal()){
			if(direct==Direct.SEND.ordinal()){
				TextView returnButton  = ((TextView) findViewById(R.id.returnmessage));
				View returnLine= findViewById(R.id.returnmessage_line);
				returnButton.setVisibility(View.VISIBLE);
				returnLine.setVisibility(View.VISIBLE);
			}else{
				TextView returnButton  = ((TextView) findViewById(R.id.returnmessage));
				View returnLine= findViewById(R.id.returnmessage_line);
				returnButton.setVisibility(View.GONE);
				returnLine.setVisibility(View.GONE);
			}
		}

		position = getIntent().getIntExtra("position", -1);
	}

	/**
	 * 监听touch 事件,如果点击的不是菜单项 直接退出当前activity
	 */
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return true;
	}

	/**
	 * 复制文字
	 * 
	 * @param view
	 */
	public void copy(View view) {
		// Result codes are 1 copy, 2 delete, 3 forward, 4 open, 5 download, 6 cloud, 7 withdraw, 8
		// save, 9 collect, 10 group forward, 12 WeChat, 13 WhatsApp; the caller's onActivityResult
		// must use the same numbers.
		setResult(1, new Intent().putExtra("position", position));
		// Finishing right after setResult is what delivers the code and position to the caller's
		// onActivityResult.
		finish();
	}

	/**
	 * 删除消息
	 * 
	 * @param view
	 */
	public void delete(View view) {
		setResult(2, new Intent().putExtra("position", position));
		finish();

	}

	/**
	 * 撤回消息
	 * 
	 * @param view
	 */
	public void withdraw(View view) {
		setResult(7, new Intent().putExtra("position", position));
		finish();

	}

	/**
	 * 转发消息
	 * 
	 * @param view
	 */
	public void forward(View view) {
		setResult(3, new Intent().putExtra("position", position));
		finish();

	}
	/**
	 * 转发群组
	 * 
	 * @param view
	 */
	public void forwardGroup(View view) {
		setResult(10, new Intent().putExtra("position", position));
		finish();

	}

	
	
	
	/**
	 * 保存图片
	 * 
	 * @param view
	 */
	public void save(View view) {
		setResult(8, new Intent().putExtra("position", position));
		finish();

	}
	/**
	 * 收藏功能
	 * 
	 * @param view
	 */
	public void collect(View view) {
		setResult(9, new Intent().putExtra("position", position));
		finish();
		
	}

	/**
	 * 打开文件
	 * 
	 * @param view
	 */
	public void open(View view) {
		setResult(4, new Intent().putExtra("position", position));
		finish();

	}
	/**
	 * 下载文件
	 * 
	 * @param view
	 */
	public void download(View view) {
		setResult(5, new Intent().putExtra("position", position));
		finish();
		
	}
	/**
	 * 保存到云盘
	 * 
	 * @param view
	 */
	public void toCloud(View view) {
		setResult(6, new Intent().putExtra("position", position));
		finish();
		
	}
	/**
	 * 分享到微信
	 * 
	 * @param view
	 */
	public void share2weixin(View view) {
		setResult(12, new Intent().putExtra("position", position));
		finish();
		
	}
	/**
	 * 分享到whatsapp
	 * 
	 * @param view
	 */
	public void share2whatsapp(View view) {
		setResult(13, new Intent().putExtra("position", position));
		finish();
		
	}

}
