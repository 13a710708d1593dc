/*
 * Shows the "about" settings screen, with five items and the back button all wired to one
 * listener. Only back and item01 do anything: item01 opens SettingUserActivity. item02 and item03
 * have empty branches, and item04 and item05 match no branch.
 */
package com.melvonix.exchange.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melvonix.exchange.R;

public class SettingAboutActivity extends BaseActivity {
	
	View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v == findViewById(R.id.back_layout)){
				finish();
			}else if(v == findViewById(R.id.item01)){
				Intent intent = new Intent(mSelfAct, SettingUserActivity.class);
				mSelfAct.startActivity(intent);
			}else if(v == findViewById(R.id.item02)){
			}else if(v == findViewById(R.id.item03)){
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_about);
		InitView();
	}
	
	private void InitView(){
		findViewById(R.id.item01).setOnClickListener(onClickListener);
		findViewById(R.id.item02).setOnClickListener(onClickListener);
		findViewById(R.id.item03).setOnClickListener(onClickListener);
		findViewById(R.id.item04).setOnClickListener(onClickListener);
		findViewById(R.id.item05).setOnClickListener(onClickListener);
		findViewById(R.id.back_layout).setOnClickListener(onClickListener);
		((TextView)findViewById(R.id.title_text)).setText("关于本应用");
		// The action button is hidden but still takes up its space.
		findViewById(R.id.action_layout).setVisibility(View.INVISIBLE);
	}

}
