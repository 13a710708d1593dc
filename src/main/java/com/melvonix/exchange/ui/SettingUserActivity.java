/*
 * Account screen with two actions, each behind a confirmation dialog. Removing the shield list
 * clears the persisted shield data and the in-memory copies in PersistenceDataUtil directly on the
 * UI thread. Clearing the cache shows a spinner, deletes files on a worker thread and posts
 * message 1 on success or 2 on any exception to myHandler, which closes the spinner and shows the
 * result.
 */
package com.melvonix.exchange.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.melvonix.exchange.R;
import com.melvonix.exchange.app.UriConfig;
import com.melvonix.exchange.utils.CMessage;
import com.melvonix.exchange.utils.FileUtil;
import com.melvonix.exchange.utils.PersistenceDataUtil;

import java.io.File;

public class SettingUserActivity extends BaseActivity {

	private ProgressDialog waittingDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_user);
		InitView();
	}

	private void InitView(){	
		waittingDialog = new ProgressDialog(this);
		findViewById(R.id.clear_button).setOnClickListener(onClickListener);
		findViewById(R.id.clear_shield).setOnClickListener(onClickListener);
		findViewById(R.id.back_layout).setOnClickListener(onClickListener);
		TextView title_text = (TextView)findViewById(R.id.title_text);
		title_text.setText("我的账户");
		findViewById(R.id.action_layout).setVisibility(View.INVISIBLE);	
	}

	/**
	 * Built as a field while the activity is constructed on the main thread, so handleMessage runs
	 * there and may touch the dialog and show toasts for the worker thread.
	 */
	final Handler myHandler = new Handler() {  
    	public void handleMessage(Message msg) {  
    		// Closed before the switch, so a what value other than 1 or 2 still clears the
    		// spinner, just without a message.
    		waittingDialog.dismiss();
    		switch(msg.what){
			case 1:
				CMessage.Show(mSelfAct, "删除成功");
				break;
			case 2:
				CMessage.Show(mSelfAct, "删除失败");
				break;
			}
    		super.handleMessage(msg);  
    }};
	
	View.OnClickListener onClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v){
			if(v == findViewById(R.id.back_layout)){		
				finish();
			}else if(v == findViewById(R.id.clear_shield)){
				AlertDialog.Builder builder = new AlertDialog.Builder(mSelfAct);
				builder.setMessage("确定要解除？");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog,int which){
						dialog.dismiss();
						// Both the stored shield data and the static copies are reset, so the
						// running process and the next launch see the same empty state.
						PersistenceDataUtil.removeShield(mSelfAct);
						PersistenceDataUtil.blacklistSet.clear();
						PersistenceDataUtil.removeShieldMedias(mSelfAct);
						PersistenceDataUtil.shieldMedias = null;
						CMessage.Show(mSelfAct, "成功解除");
					}
					
				});
				builder.setNegativeButton("不", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog,int which){
						dialog.dismiss();
					}
				});
				builder.create().show();
			}else if(v == findViewById(R.id.clear_button)){
				AlertDialog.Builder builder = new AlertDialog.Builder(mSelfAct);
				builder.setMessage("确定要清空？");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog,int which){
						dialog.dismiss();
						waittingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						waittingDialog.setIndeterminate(false);
						waittingDialog.setCancelable(true);
						waittingDialog.setMessage("正在删除...");
						waittingDialog.show();
						// File deletion runs off the UI thread; it reports only through myHandler
						// messages.
						new Thread(){
	                		public void run() {
	                			try {
	                				// The whole interim save path is passed to
	                				// FileUtil.deleteFile.
	                				FileUtil.deleteFile(new File(UriConfig.getInterimSavePath()));
	                				// In the take/ folder under the image save path, each entry is
	                				// deleted one by one and the folder itself is left in place.
	                				File destDir = new File(
											UriConfig.getImageSavePath()+"take/");  
									// A missing path or a path that is not a directory is skipped,
									// and the run still ends with the success message.
									if(destDir.exists() && destDir.isDirectory()){
										File[] fileArray = destDir.listFiles();
										for(int i = 0; i < fileArray.length; i++){
											FileUtil.deleteFile(fileArray[i]);
										}
									}
									Message msg = new Message();  
	                				msg.what = 1;  
	    					        myHandler.sendMessage(msg);
								} catch (Exception e) {
									e.getStackTrace();
									Message msg = new Message();  
		                			msg.what = 2;  
		    					    myHandler.sendMessage(msg);
								} 
	                    	    
	                        }
	                	}.start();
					}
					
				});
				builder.setNegativeButton("不", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog,int which){
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
        }
    };
}
