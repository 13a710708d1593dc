/*
 * Screen for three notification switches (notify, shake, voice), kept in the isNotify, isShake and
 * isVoice fields of the App singleton. Each checkbox starts from its App field, and every change
 * writes the new state back to App and then calls PersistenceDataUtil.setNotification. Tapping a
 * row flips its checkbox, which goes through the same listener, so a row tap and a box tap save in
 * the same way.
 */
package com.melvonix.exchange.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melvonix.exchange.R;
import com.melvonix.exchange.app.App;
import com.melvonix.exchange.utils.CMessage;
import com.melvonix.exchange.utils.PersistenceDataUtil;

public class SettingNoticeActivity extends BaseActivity {

	private ProgressDialog waittingDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_notice);
		InitView();
	}
	
	CheckBox notifyCheck, shakeCheck, voiceCheck;
	private void InitView(){	
		waittingDialog = new ProgressDialog(this);
		findViewById(R.id.item01).setOnClickListener(onClickListener);
		findViewById(R.id.item02).setOnClickListener(onClickListener);
		findViewById(R.id.item03).setOnClickListener(onClickListener);
		findViewById(R.id.back_layout).setOnClickListener(onClickListener);
		TextView title_text = (TextView)findViewById(R.id.title_text);
		title_text.setText("消息提醒");
		findViewById(R.id.action_layout).setVisibility(View.INVISIBLE);	
		notifyCheck = (CheckBox)findViewById(R.id.cb01);
		shakeCheck = (CheckBox)findViewById(R.id.cb02);
		voiceCheck = (CheckBox)findViewById(R.id.cb03);
		// The initial states are set before the listeners are attached, so loading the screen does
		// not trigger a save.
		notifyCheck.setChecked(App.getInstance().isNotify);
		shakeCheck.setChecked(App.getInstance().isShake);
		voiceCheck.setChecked(App.getInstance().isVoice);
		notifyCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(
					CompoundButton buttonView, boolean isChecked) {
				App.getInstance().isNotify = isChecked;
				// setNotification receives only the context, so the App flag is updated first and
				// the save comes after it.
				PersistenceDataUtil.setNotification(mSelfAct);
			}
		});
		shakeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(
					CompoundButton buttonView, boolean isChecked) {
				App.getInstance().isShake = isChecked;
				PersistenceDataUtil.setNotification(mSelfAct);
			}
		});
		voiceCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(
					CompoundButton buttonView, boolean isChecked) {
				App.getInstance().isVoice = isChecked;
				PersistenceDataUtil.setNotification(mSelfAct);
			}
		});
	}

	final Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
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
		}
	};
	
	View.OnClickListener onClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v){
			if(v == findViewById(R.id.back_layout)){		
				finish();
			}else if(v == findViewById(R.id.item01)){
				// setChecked on a changed state fires the checkbox's OnCheckedChangeListener, so
				// the row tap updates App and saves without extra code.
				notifyCheck.setChecked(!notifyCheck.isChecked());
			}else if(v == findViewById(R.id.item02)){
				shakeCheck.setChecked(!shakeCheck.isChecked());
			}else if(v == findViewById(R.id.item03)){
				voiceCheck.setChecked(!voiceCheck.isChecked());
			}
        }
    };
}
