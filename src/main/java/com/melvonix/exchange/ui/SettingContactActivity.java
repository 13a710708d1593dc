/*
 * Contact form screen: a name, a contact detail and a message, all required, are sent as one
 * feedback reply, with the name and contact detail stored in the feedback user info. The save
 * button's handler checks the three fields and calls feedback(), which uses the FeedbackAgent and
 * default Conversation made in onCreate and throttles sends with time.
 */
package com.melvonix.exchange.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melvonix.exchange.R;
import com.melvonix.exchange.app.App;
import com.melvonix.exchange.db.PlaceDao;
import com.melvonix.exchange.lbs.MLocation;
import com.melvonix.exchange.utils.CMessage;
import com.melvonix.exchange.utils.Utils;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.UserInfo;

import java.util.HashMap;
import java.util.Map;

public class SettingContactActivity extends BaseActivity {
	/**
	 * Time in ms of the last send that got through; 0 lets the first send pass, and it resets
	 * whenever the screen is recreated.
	 */
	long time = 0;
	private FeedbackAgent agent;
	private Conversation defaultConversation;
	private ProgressDialog waittingDialog;
	/**
	 * Bound in InitView, which onCreate runs before any click can reach the save handler.
	 */
	private EditText nameEdit, contactEdit, messageEdit;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact);
		agent = new FeedbackAgent(this);
		defaultConversation = agent.getDefaultConversation();
		InitView();
	}

	private void InitView(){	
		waittingDialog = new ProgressDialog(this);
		findViewById(R.id.save_button).setOnClickListener(onClickListener);
		findViewById(R.id.back_layout).setOnClickListener(onClickListener);
		TextView title_text = (TextView)findViewById(R.id.title_text);
		title_text.setText("联系我们");
		findViewById(R.id.action_layout).setVisibility(View.INVISIBLE);
		nameEdit = (EditText)findViewById(R.id.et01);
		contactEdit = (EditText)findViewById(R.id.et02);
		messageEdit = (EditText)findViewById(R.id.et03);
	}
	
	View.OnClickListener onClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v){
			if(v == findViewById(R.id.back_layout)){		
				finish();
			}else if(v == findViewById(R.id.save_button)){
				String name = nameEdit.getText().toString();
				String contactDetail = contactEdit.getText().toString();
				String message = messageEdit.getText().toString();
				// If any of the three fields is empty by Utils.isEmpty, nothing is sent, the user
				// is asked to fill in every field and the input stays.
				if(Utils.isEmpty(name) || Utils.isEmpty(contactDetail) || Utils.isEmpty(message)){
					CMessage.Show(mSelfAct, "您需要填写完整");
				}else{
					feedback(name, contactDetail, message, "感谢您的留言");
				}
			}
        }
    };
    
    /**
     * name and contactDetail go into the feedback contact info, and message becomes the reply text.
     * It uses the same 3000 ms throttle as SettingActivity, counted from the last send that got
     * through. The screen closes only after a send; if an exception occurs, it stays open with the
     * input kept.
     */
    public void feedback(String name, String contactDetail, String message, String showMsg){
    	// Example: a send at 5000 ms and another tap at 7000 ms give 2000 < 3000, so only the
    	// slow-down message shows and the form stays open.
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
	            // These puts replace values stored under the same keys by an earlier send; other
	            // keys already in the map are kept.
	            contact.put("姓名", name);
	            contact.put("联系方式", contactDetail);
	            contact.put("用户", App.getInstance().myUserInfo.uid);
	            contact.put("性别", App.getInstance().myUserInfo.sex == 1?"女":"男");
	            MLocation uLocation = PlaceDao.getInstance(mSelfAct).getLastLocation();
				// Without a last location, any earlier position entry in the map is left
				// unchanged.
				if(uLocation != null){
					contact.put("位置", uLocation.Address);
				}
	            info.setContact(contact);
	            agent.setUserInfo(info);
	            defaultConversation.addUserReply(message);
	            defaultConversation.sync(null);
	            time = System.currentTimeMillis();
	            CMessage.Show(mSelfAct, showMsg);
	            finish();
	        } catch (Exception e) {
	            e.printStackTrace();
	            CMessage.Show(mSelfAct, "发送失败，请稍后再试");
	        }
    	}
    }
}
