/*
 * Edits which permissions a role holds. The role id arrives as the roleId extra, and the role's
 * permission list is fetched on a worker thread into mPermissionList and shown through a tree
 * adapter. A search box filters the list as its text changes. save collects the ids of checked
 * permissions from the adapter, posts them with the role id on a worker thread, and closes the
 * screen on success. progressShow lets a cancelled save dialog suppress the result handling.
 */
package com.cytenix.chatoa4government.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.quaraVo.tree.TreeListViewXAdapter;
import com.dramero.ChatSDK;
import com.dramero.bean.Permission;
import com.dramero.util.HTTPUtil;
import com.dramero.util.HttpRequestionState;
import com.dramero.util.ResultState;
import com.cytenix.chatoa4government.R;
import com.cytenix.chatoa4government.adapter.SelectPermissionTreeAdapter;
import com.cytenix.chatoa4government.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RolePermissionActivity extends BaseActivity {

	private ListView mTree;
	
	private TreeListViewXAdapter mAdapter;
	
	/**
	 * Backing list for the adapter, refilled from mPermissionList on the UI thread.
	 */
	private List<Permission> mDatas=new ArrayList<Permission>();
	
	private List<Permission> mPermissionList=new ArrayList<Permission>();
	
	private boolean progressShow;
	
	
	/**
	 * Passed unchanged to both the permission fetch and the save request.
	 */
	private String roleId;
	
	EditText query;
		ImageButton clearSearch;
		private InputMethodManager inputMethodManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_select);
        
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        
        roleId=getIntent().getStringExtra("roleId");
        mTree = (ListView) findViewById(R.id.list);
        // Lets the setFilterText calls below filter the list by the typed text.
        mTree.setTextFilterEnabled(true);
        getPermissionList();
        
    	query = (EditText) findViewById(R.id.query);
    	// 设置搜索框的默认提示语
    	query.setHint(R.string.search);
    	clearSearch=(ImageButton) findViewById(R.id.search_clear);
    	query.addTextChangedListener(new TextWatcher() {
    		
    		@Override
    		public void onTextChanged(CharSequence s, int start, int before, int count) {
    			// An empty box clears the filter so the full list shows again; the clear button is
    			// visible only while there is text.
    			if(!TextUtils.isEmpty(s)){
    				mTree.setFilterText(s.toString());
    			}else{
    				mTree.clearTextFilter();
    			}
    			if (s.length() > 0) {
    				clearSearch.setVisibility(View.VISIBLE);
    			} else {
    				clearSearch.setVisibility(View.INVISIBLE);
    			}
    		}
    		
    		@Override
    		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    		}
    		
    		@Override
    		public void afterTextChanged(Editable s) {
    		}
    	});
    	
    	clearSearch.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View v) {
    			// Clearing the text triggers onTextChanged, which removes the filter and hides
    			// this button.
    			query.getText().clear();
    			hideSoftKeyboard();
    		}
    	});

    	hideSoftKeyboard();	


        
    }

	void hideSoftKeyboard() {
		// Skips the call when the window's soft input state is already hidden, and when nothing
		// holds focus, since then there is no window token to pass.
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getCurrentFocus() != null)
				inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}    
    /**
     * Shows a non-cancelable dialog, so progressShow stays true and both result handlers go on to
     * dismiss it.
     */
    private void getPermissionList(){

        progressShow = true;
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setCancelable(false);
        pd.setMessage("正在加载中...");
        pd.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
            	
                // Fills mPermissionList in place for roleId; a failure only dismisses the dialog.
                ResultState rslt = ChatSDK.Instance().getRolePermissionListFromServer(roleId,mPermissionList);
                
                if(rslt.getState()){
                	
		       		runOnUiThread(new Runnable() {
						@Override
						public void run() {
							
							if (!progressShow) {
		                    	return;
		                    }
							
							
							pd.dismiss();
							
							// If the adapter constructor throws, mAdapter stays null and save
							// returns early.
							try{
 
								mDatas.clear();
					    		mDatas.addAll(mPermissionList); 
					    		mAdapter=new SelectPermissionTreeAdapter(mTree, RolePermissionActivity.this, mDatas, 1);
					            
					            mTree.setAdapter(mAdapter);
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
							
							pd.dismiss();
						}
					});                	
                }
            }
        }).start();
        
    
    }

    /**
     * Button handler bound from the layout.
     */
    public void save(View view){

		String strPermissions="";

		// 拼接所有勾选权限的id，以逗号分隔
		if (mAdapter == null) {
			// With no adapter the list never loaded, so nothing is sent.
			return;
		}
		Map<String, Permission> maps = ((SelectPermissionTreeAdapter<Permission>) mAdapter).getMap();
		for (java.util.Iterator<Permission> iterator = maps.values().iterator(); iterator.hasNext();) {
			Permission permission = iterator.next();
            // checked is a string flag, so only the exact text true counts. For checked ids 3 and
            // 7 the loop builds 3 and then 3,7, in the map's iteration order.
            if("true".equals(permission.checked)){ 
                if(StringUtils.isEmpty(strPermissions)){
                    strPermissions = permission.id;
                }else{
                    strPermissions = strPermissions+","+permission.id; 
                }
            }
		}
        
        progressShow = true; 
        final ProgressDialog pd = new ProgressDialog(RolePermissionActivity.this);
        // Tapping outside or pressing back cancels the dialog and clears progressShow; the request
        // still completes, but its dismissal, toast and finish are skipped.
        pd.setCanceledOnTouchOutside(true);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    progressShow = false;
                }
            });
        pd.setMessage("正在职务授权中...");
        pd.show();

        // Copied into a final local so the worker thread can read it; an empty string is sent when
        // nothing is checked.
        final String strPermissions2=strPermissions;

        new Thread(new Runnable() { 

            @Override
            public void run() {

                List<NameValuePair> params = new ArrayList<NameValuePair>();
                // roleIds carries the single role id of this screen.
                params.add(new BasicNameValuePair("roleIds", roleId));
                params.add(new BasicNameValuePair("permissionIds", strPermissions2));
                final HttpRequestionState state = HTTPUtil.HTTPRequstionWrapper4OA("restapi/permission/saveRolePermission", params, false); 
                
                if(state.getState()){
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (!progressShow) {
                                return;
                            }
                            pd.dismiss();
                            Toast.makeText(RolePermissionActivity.this, "职务授权成功", Toast.LENGTH_SHORT).show();
                            
                            // Closing the screen returns to the role list.
                            RolePermissionActivity.this.finish();
                        }
                    });
                    

            	}else{
        	        runOnUiThread(new Runnable() {
                        public void run() {
                            if (!progressShow) {
                                return;
                            }
                            pd.dismiss();
                            // On failure the screen stays open, so the user can adjust the
                            // selection and save again.
                            Toast.makeText(RolePermissionActivity.this, state.getErrInfo(), Toast.LENGTH_SHORT).show();
                        }
                    });
            
                }
            }
        }).start();     
    }
}
