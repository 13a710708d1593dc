/*
 * Settings hub screen whose rows open the account and notice screens, share a recommendation text,
 * open the store listing, collect feedback in a dialog, show bundled help, run an update check
 * through the Umeng update agent, or close with a result code. A single click listener serves all
 * rows and tells them apart by comparing the clicked view with findViewById results. Feedback
 * typed in the dialog goes through feedback(), which uses the FeedbackAgent and default
 * Conversation created in onCreate and the time field to throttle repeated sends.
 */
package com.melvonix.exchange.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvonix.exchange.R;
import com.melvonix.exchange.app.App;
import com.melvonix.exchange.db.PlaceDao;
import com.melvonix.exchange.lbs.MLocation;
import com.melvonix.exchange.utils.CMessage;
import com.melvonix.exchange.utils.Utils;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.UserInfo;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SettingActivity extends BaseActivity {
	/**
	 * Sent back through setResult by the item08 row just before the screen closes.
	 */
	public static final int RESULT_CODE = 1008;
	/**
	 * Time in ms of the last feedback send that got through; starting at 0 lets the first send
	 * pass the 3000 ms check, and as an instance field it resets whenever the screen is recreated.
	 */
	long time = 0;
	private static final String TAG = SettingActivity.class.getSimpleName();
	private FeedbackAgent agent;
	private Conversation defaultConversation;
	/**
	 * Spinner shown during the update check; created once in InitView and reconfigured and reused
	 * on every check.
	 */
	private ProgressDialog waittingDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_setting);
		// agent and defaultConversation must be set before feedback() can run, since it uses both
		// without a null check.
		agent = new FeedbackAgent(this);
		defaultConversation = agent.getDefaultConversation();
		InitView();
	}

	private void InitView(){	
		waittingDialog = new ProgressDialog(this);
		findViewById(R.id.item01).setOnClickListener(onClickListener);
		findViewById(R.id.item02).setOnClickListener(onClickListener);
		findViewById(R.id.item03).setOnClickListener(onClickListener);
		findViewById(R.id.item04).setOnClickListener(onClickListener);
		findViewById(R.id.item05).setOnClickListener(onClickListener);
		findViewById(R.id.item06).setOnClickListener(onClickListener);
		findViewById(R.id.item07).setOnClickListener(onClickListener);
		findViewById(R.id.item08).setOnClickListener(onClickListener);
		findViewById(R.id.back_layout).setOnClickListener(onClickListener);
		TextView title_text = (TextView)findViewById(R.id.title_text);
		title_text.setText("设置");
		findViewById(R.id.action_layout).setVisibility(View.INVISIBLE);
		try {
			// Reads versionName of this package for the label, shown as "V " plus the version; if
			// the lookup fails the exception is only printed and the label keeps its layout text.
			PackageInfo pi=getPackageManager().getPackageInfo(getPackageName(), 0);
			String version = pi.versionName;
			TextView text_version = (TextView)findViewById(R.id.text_version);
			text_version.setText("V "+version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	View.OnClickListener onClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v){
			// The listener is attached only to the views registered in InitView, and each click is
			// matched by object identity against findViewById.
			if(v == findViewById(R.id.back_layout)){		
				finish();
			}else if(v == findViewById(R.id.item01)){
				Intent settingUserIntent = new Intent(mSelfAct, SettingUserActivity.class);
				mSelfAct.startActivity(settingUserIntent);
			}else if(v == findViewById(R.id.item02)){
				Intent settingNoticeIntent = new Intent(mSelfAct, SettingNoticeActivity.class);
				mSelfAct.startActivity(settingNoticeIntent);
			}else if(v == findViewById(R.id.item03)){
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// Plain-text share goes through the system chooser, so the user picks the target
				// app.
				intent.putExtra(Intent.EXTRA_TEXT, "“N分之一”这个应用很有意思，推荐一下。下载地址：http://app.xiaomi.com/detail/54119");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mSelfAct.startActivity(Intent.createChooser(intent, "分享"));			
			}else if(v == findViewById(R.id.item04)){
				// The market: scheme with this package's own name asks an installed store app to
				// open this app's listing.
				Uri uri = Uri.parse("market://details?id=" + getPackageName());  
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}else if(v == findViewById(R.id.item05)){			
				LinearLayout layout = new LinearLayout(mSelfAct);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.setPadding(
						Utils.dipTopx(mSelfAct, 10),
						Utils.dipTopx(mSelfAct, 20),
						Utils.dipTopx(mSelfAct, 10),
						Utils.dipTopx(mSelfAct, 10));
				// Declared final so the positive button and the timer task can still read it after
				// onClick has returned.
				final EditText input = new EditText(mSelfAct);
				input.setHint("写下您的意见...");
				input.setPadding(
						Utils.dipTopx(mSelfAct, 10),
						0,
						Utils.dipTopx(mSelfAct, 10),
						Utils.dipTopx(mSelfAct, 15));
				layout.addView(input);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(mSelfAct);
				builder.setTitle("您的意见");
				builder.setView(layout);
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Empty input sends nothing; any text of length one or more, even spaces
						// only, goes to feedback().
						if(input.getText().toString().length() > 0)
							feedback(input.getText().toString(), "感谢您的反馈");
					}});
				builder.setNegativeButton("不", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}});
				builder.show();
				
				// show the keyboard once the dialog is up
				final Timer timer = new Timer();	
				timer.schedule(new TimerTask() {
					public void run() {
						InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.showSoftInput(input, 0);
						// Cancelling inside the task ends the Timer's thread after its single run.
						timer.cancel();
					}
				}, 200);
			}else if(v == findViewById(R.id.item06)){
				Intent intent = new Intent(mSelfAct, WebViewActvity.class);
				intent.putExtra("URL", "file:///android_asset/help.html");
				intent.putExtra("TITLE", "帮助");
				startActivity(intent);
			}if(v == findViewById(R.id.item07)){
				// Settings are applied on each click because the same dialog is reused; being
				// cancelable lets the user close the spinner if no answer comes.
				waittingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				waittingDialog.setIndeterminate(false);
				waittingDialog.setCancelable(true);
				waittingDialog.setMessage("正在检查新版本...");
				waittingDialog.show();
				// Allows the check on any network, not only Wi-Fi.
				UmengUpdateAgent.setUpdateOnlyWifi(false);
				UmengUpdateAgent.update(SettingActivity.this);
				UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
					@Override  
					public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {  
						// The spinner is dismissed first, whatever the status.
						waittingDialog.dismiss();
					    switch (updateStatus) {  
					    // Only status 1 gets a toast here; any other status just closes the
					    // spinner.
					    case 1: // has no update  
					        Toast.makeText(mSelfAct, "已是最新版本", Toast.LENGTH_SHORT).show();  
					        break;  
					        
					    }  
					}  
				});
			}else if(v == findViewById(R.id.item08)){
				Bundle b = new Bundle();
				// The launching intent is returned with an empty Bundle merged in, so it carries
				// no new extras, only the result code.
				setResult(RESULT_CODE, getIntent().putExtras(b));
				finish();
			}
        }
    };
    
    /**
     * Posts msg as a user reply in the default feedback conversation and attaches uid, sex and
     * last known address to the user info. A call within 3000 ms of the last success only shows a
     * slow-down message. time is set only after sync is started, so a send that throws does not
     * block the next try. An exception is printed and shows a failure message.
     */
    public void feedback(String msg, String showMsg){
    	// Example: a send that got through at 10000 ms and a retry at 11500 ms give 1500 < 3000,
    	// so only the slow-down message shows and nothing is sent.
    	if(System.currentTimeMillis() - time < 3000){
			CMessage.Show(mSelfAct, "我处理很很吃力，稍微慢点发吧！");
    	}else{
	    	try {
	            UserInfo info = agent.getUserInfo();
	            if (info == null) {
	                info = new UserInfo();
	            }
	            Map<String, String> contact = info.getContact();
	            if (contact == null) {
	                contact = new HashMap<String, String>();
	            }
	            // uid and sex come from the user info held by the App singleton.
	            contact.put("用户", App.getInstance().myUserInfo.uid);
	            // sex 1 maps to the female label; any other value maps to the male label.
	            contact.put("性别", App.getInstance().myUserInfo.sex == 1?"女":"男");
	            MLocation uLocation = PlaceDao.getInstance(mSelfAct).getLastLocation();
				if(uLocation != null){
					// Without a last location, any position entry already in the contact map stays
					// as it was.
					contact.put("位置", uLocation.Address);
				}
	            info.setContact(contact);
	            agent.setUserInfo(info);
	            defaultConversation.addUserReply(msg);
	            defaultConversation.sync(null);
	            time = System.currentTimeMillis();
	            CMessage.Show(mSelfAct, showMsg);
	        } catch (Exception e) {
	            e.printStackTrace();
	            CMessage.Show(mSelfAct, "发送失败，请稍后再试");
	        }
    	}
    }
}
