/*
 * A view that inflates the pair_life layout and shows the signed-in user's avatar and name, plus a
 * status icon and hint line picked by a numeric state. The constructor stores the activity, then
 * Init binds the child views and their click handlers. Tapping the avatar opens UserEditActivity,
 * and tapping the help image opens WebViewActvity. Callers then drive the display through
 * setState, which uses setHeadImg for the avatar.
 */
package com.melvonix.exchange.view.main;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvonix.exchange.R;
import com.melvonix.exchange.app.App;
import com.melvonix.exchange.app.UriConfig;
import com.melvonix.exchange.pojos.UserInfo;
import com.melvonix.exchange.ui.BaseActivity;
import com.melvonix.exchange.ui.UserEditActivity;
import com.melvonix.exchange.ui.WebViewActvity;
import com.melvonix.exchange.utils.AsyncLoadImage;
import com.melvonix.exchange.utils.PersistenceDataUtil;
import com.melvonix.exchange.utils.Utils;

public class PairView extends RelativeLayout {
	
	private ImageView head_img;
	private ImageView img_mark;
	private TextView text_name,text_hint;
	/**
	 * Kept as a BaseActivity because both click listeners start activities through it.
	 */
	private BaseActivity context;
	public PairView(BaseActivity context) {
		super(context);
		// Must be assigned before Init, because the listeners created there capture this field.
		this.context=context;
		Init();
		
	}
	
	private void Init() {
		inflate(getContext(), R.layout.pair_life, this);
		head_img=(ImageView) findViewById(R.id.head_img);
		img_mark=(ImageView) findViewById(R.id.img_mark);
		text_name=(TextView) findViewById(R.id.text_name);
		text_hint=(TextView) findViewById(R.id.text_hint);
		head_img.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent(context, UserEditActivity.class);
				context.startActivity(intent);
			}
		});
		
		// INVISIBLE hides the help image but keeps its space in the layout.
		if(PersistenceDataUtil.getHelpBrowse(context))
		{
			findViewById(R.id.help_img).setVisibility(INVISIBLE);
		}else{
			findViewById(R.id.help_img).setVisibility(VISIBLE);
		}
		
		
		findViewById(R.id.help_img).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent(context, WebViewActvity.class);
				// Loads the help page bundled in the app's assets.
				intent.putExtra("URL", "file:///android_asset/help.html");
				intent.putExtra("TITLE", "帮助");
				context.startActivity(intent);
			}
		});
	}
	
	

	public void setState(int type)
	{
		// The avatar and name refresh only for states -1, 2, 3 and 4. A nickname wins over an
		// address. If the address parses to an empty name, the old text stays.
		if(type==2||type==3||type==4||type==-1)
		{
			// App.getInstance().myUserInfo must be set before these states arrive, since its
			// fields are read directly.
			UserInfo userInfo= App.getInstance().myUserInfo;	
			setHeadImg(userInfo, head_img);
			if(!Utils.isEmpty(userInfo.nick))
			{
				text_name.setText(userInfo.nick);
			}else if(!Utils.isEmpty(userInfo.address))
			{
				String name=Utils.analyzeAddressSimple(userInfo.address);
				if(!Utils.isEmpty(name))
				{
					text_name.setText(name);
				}
			}else
				text_name.setText("");
			
		}
		// For example, type 3 shows the queue icon and a waiting hint. Any value without a case
		// changes neither the icon nor the hint.
		switch (type) {
		case -1:
			img_mark.setImageResource(R.drawable.transblock);
			text_hint.setText("正在加载数据，请稍等...");
			break;
		case 2:
			img_mark.setImageResource(R.drawable.icon_pair_search);
			text_hint.setText("开始和一个陌生人，交换一天的生活");
			break;
		case 3:
			img_mark.setImageResource(R.drawable.icon_pair_queue);
			text_hint.setText("正在排队，请稍等...");
			break;
		case 4:
			img_mark.setImageResource(R.drawable.transblock);
			text_hint.setText("您的账号处于非法状态，请联系客服");
			break;

		default:
			break;
		}
	}



	public void setHeadImg(UserInfo userInfo,
			ImageView head_img) {
		if(!Utils.isEmpty(userInfo.getPortraitThumbnail()))
		{
			String loadUrl=userInfo.getPortraitThumbnail();
			// The cache path comes from the default portrait, while the download uses the
			// thumbnail URL. The rounded image targets 56dp.
			String savePath=UriConfig.getThumbnaiSavePath(userInfo.getPortraitDefault());
			AsyncLoadImage.getInstance(getContext()).loadImageRounded(head_img,loadUrl, savePath, Utils.dipTopx(getContext(), 56), true);
		}else{
			// A sex value of 1 gets miss_image. Every other value gets mr_image.
			if(userInfo.sex==1)
			{
				head_img.setImageResource(R.drawable.miss_image);
			}else
					head_img.setImageResource(R.drawable.mr_image);
		}
	}
}
