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

/**
 * Contact form. Name, contact detail and message are all required and are sent through the
 * feedback conversation.
 */
public class SettingContactActivity extends BaseActivity {
	long time = 0;
	private FeedbackAgent agent;
	private Conversation defaultConversation;
	private ProgressDialog waittingDialog;
	private EditText et01, et02, et03;
	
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
		et01 = (EditText)findViewById(R.id.et01);
		et02 = (EditText)findViewById(R.id.et02);
		et03 = (EditText)findViewById(R.id.et03);
	}
	
	View.OnClickListener onClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v){
			if(v == findViewById(R.id.back_layout)){		
				finish();
			}else if(v == findViewById(R.id.save_button)){
				String str01 = et01.getText().toString();
				String str02 = et02.getText().toString();
				String str03 = et03.getText().toString();
				// All three fields must be non-empty before anything is sent.
				if(Utils.isEmpty(str01) || Utils.isEmpty(str02) || Utils.isEmpty(str03)){
					CMessage.Show(mSelfAct, "您需要填写完整");
				}else{
					feedback(str01, str02, str03, "感谢您的留言");
				}
			}
        }
    };
    
    /**
     * msg01 is stored as the name, msg02 as the contact detail, and msg03 becomes the reply text.
     * It uses the same 3000 ms throttle as SettingActivity, counted from the last send that got
     * through. The screen closes only after a send; if an exception occurs, it stays open with the
     * input kept.
     */
    public void feedback(String msg01, String msg02, String msg03, String showMsg){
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
	            contact.put("姓名", msg01);
	            contact.put("联系方式", msg02);
	            contact.put("用户", App.getInstance().myUserInfo.uid);
	            // sex 1 is reported as female. Any other value is reported as male.
	            contact.put("性别", App.getInstance().myUserInfo.sex == 1?"女":"男");
	            MLocation uLocation = PlaceDao.getInstance(mSelfAct).getLastLocation();
				if(uLocation != null){
					contact.put("位置", uLocation.Address);
				}
	            info.setContact(contact);
	            agent.setUserInfo(info);
	            defaultConversation.addUserReply(msg03);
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
