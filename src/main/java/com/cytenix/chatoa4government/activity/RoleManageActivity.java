/*
 * Shows a tree of roles fetched through ChatSDK and opens RolePermissionActivity for the node the
 * user confirms, passing the node id as the "roleId" extra. The new-role button opens
 * NewRoleActivity, unless the permission check below hides it. Roles load on a worker thread into
 * mRoleList, and a UI-thread callback then copies them into mDatas and builds the adapter. The
 * progressShow flag is cleared in onDestroy, and after that each callback returns early and does
 * not touch the dialog.
 */
package com.cytenix.chatoa4government.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.quaraVo.tree.NodeX;
import com.quaraVo.tree.TreeListViewXAdapter;
import com.dramero.ChatSDK;
import com.dramero.Role;
import com.dramero.bean.Permission;
import com.dramero.util.ResultState;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.adapter.SelectRoleTreeAdapter;
import com.cytenix.chatoa4government.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RoleManageActivity extends BaseActivity {

	private ListView mTree;
	
	private TreeListViewXAdapter mAdapter;
	
	/**
	 * Backing list for the tree adapter; it is refilled from mRoleList only on the UI thread,
	 * after a successful load.
	 */
	private List<Role> mDatas=new ArrayList<Role>();
	
	/**
	 * Filled by getRoleListFromServer on the worker thread and read only after that call reports
	 * success.
	 */
	private List<Role> mRoleList=new ArrayList<Role>();
	
	/**
	 * Set true before loading starts and false in onDestroy, so a late server result is dropped
	 * instead of dismissing a dialog on a destroyed activity.
	 */
	private boolean progressShow;

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_roletree);
        
        ImageView newRole=(ImageView) findViewById(R.id.iv_new_role);
        newRole.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(RoleManageActivity.this,NewRoleActivity.class));
			}
		});
        
        // 无"增加职务"权限时隐藏新建按钮
        Map<String, Permission> pgid2PermissionMap = ChatSDK.Instance().getPermissionId2permissionMap();
    	String pdid = ChatSDK.Instance().getPermission2permissionIdMap().get("增加职务");
    	// The button stays visible when no permission id is found; it is hidden only when an id
    	// exists but the id-to-permission map has no entry for it.
    	if(!StringUtils.isEmpty(pdid)){ 
        	Permission ppermission = pgid2PermissionMap.get(pdid);
    		if(ppermission == null){
    			newRole.setVisibility(View.GONE);
    		}
    	} 
        
        mTree = (ListView) findViewById(R.id.list);

        progressShow = true;
        final ProgressDialog pd = new ProgressDialog(this);
        // Not cancelable, so the user waits until one of the two callbacks dismisses it.
        pd.setCancelable(false);
        pd.setMessage("正在加载中...");
        pd.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
            	
                // Blocking call, which is why it runs off the UI thread; it fills the passed list
                // and reports success through the returned state.
                ResultState rslt = ChatSDK.Instance().getRoleListFromServer(mRoleList);
                
                if(rslt.getState()){
                	
		       		runOnUiThread(new Runnable() {
						@Override
						public void run() {
							
							if (!progressShow) {
		                    	return;
		                    }
							
							
							pd.dismiss();
							
							try{
 
								// Clearing first keeps mDatas an exact copy of mRoleList rather
								// than appending to any earlier contents.
								mDatas.clear();
					    		mDatas.addAll(mRoleList); 
					    		mAdapter=new SelectRoleTreeAdapter(mTree, RoleManageActivity.this, mDatas, 1);
					            
					            mTree.setAdapter(mAdapter);
					            mAdapter.setOnTreeNodeClickListener(new TreeListViewXAdapter.OnTreeNodeClickListener() {
					                public void onClick(final NodeX node, int position) {

					                    new AlertDialog.Builder(RoleManageActivity.this).setTitle("确认要对所选职务授权吗？")
					                            .setPositiveButton("确定",
					                                    new DialogInterface.OnClickListener() {
					                                        @Override
					                                        public void onClick(DialogInterface dialog, int which) {
					                                        	// The tree node's id is taken as the role id that
					                                        	// RolePermissionActivity reads from the "roleId"
					                                        	// extra.
					                                        	String roleId = node.getId();
					                                        	Intent intent=new Intent(RoleManageActivity.this, RolePermissionActivity.class);
					                                        	intent.putExtra("roleId", roleId);
					                                        	startActivity(intent);
						                                    	
					                                        }
					                                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					                                        @Override
					                                        public void onClick(DialogInterface dialog, int which) {
					                                        }
					                                    }).show().setCanceledOnTouchOutside(true);
					                }
					            });
					        } catch (Throwable t) {
					            // errors while building the list are ignored
					        }
							
							
						}
					});
		        	 
                }else{

		       		runOnUiThread(new Runnable() {
						@Override
						public void run() {
							
							if (!progressShow) {
		                    	return;
		                    }
							
							// On failure only the dialog is dismissed; no adapter is set, so the
							// list stays empty and no message is shown.
							pd.dismiss();
						}
					});                	
                }
            }
        }).start();
        
    }

    @Override
    protected void onDestroy() {
        // Cleared before the superclass teardown so callbacks that are still pending see it as
        // false.
        progressShow = false;
        super.onDestroy();
    }
}
