package com.melvonix.exchange.view.main;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvonix.exchange.R;
import com.melvonix.exchange.app.App;
import com.melvonix.exchange.app.UriConfig;
import com.melvonix.exchange.db.ImDao;
import com.melvonix.exchange.pojos.ChatInfo;
import com.melvonix.exchange.pojos.SessionInfo;
import com.melvonix.exchange.pojos.UserInfo;
import com.melvonix.exchange.pojos_v2.params.UserInfoParams;
import com.melvonix.exchange.ui.BaseActivity;
import com.melvonix.exchange.utils.AsyncLoadImage;
import com.melvonix.exchange.utils.ExpressionUtil;
import com.melvonix.exchange.utils.Utils;

import java.util.HashMap;
import java.util.HashSet;

public class FirendList extends RelativeLayout{
	private ListView listView;
	private BaseActivity act;
	private HashMap<String, Long> uploadTime=new HashMap<String, Long>();
	private Drawable drawableVoice;
	public FirendList(BaseActivity context) {
		super(context);
		act=context;
		Init();
	}
	private HashSet<String> selectSet=new HashSet<String>();
	private void Init() {
		this.setLayoutParams(new LayoutParams(-1, -1));
		listView=new ListView(getContext()){
			@Override
			protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
				
				int da=0;
				if(isTouchEvent)
				{
					da=deltaY/2;
					
				}else{
					da=-scrollY/5;
					
					if(da==0)
						da=-scrollY/2;
					if(Math.abs(scrollY)<2)
					{
						da=-scrollY;
					}
					
				}
				if(scrollY==0&&!isTouchEvent)
				{
					return true;
				}
				return super.overScrollBy(deltaX, da, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, listView.getHeight()/2, isTouchEvent);
			}
		};
		listView.setLayoutParams(new LayoutParams(-1, -1));
		listView.setDividerHeight(0);
		listView.setFastScrollEnabled(true);
		listView.setFooterDividersEnabled(true);
		
		listView.setSelector(R.drawable.transblock);
		listView.setAdapter(adapter);
		addView(listView);
		TextView emptyView = new TextView(act); // 用于listview的空列表的提示view
        emptyView.setLayoutParams(new LayoutParams(-1, -1));
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setText("您还没有联系人！");
        emptyView.setTextColor(Color.WHITE);
        emptyView.setTextSize(16);
        emptyView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
        emptyView.setVisibility(View.GONE);
        ((ViewGroup) listView.getParent()).addView(emptyView);
        listView.setEmptyView(emptyView);
        
        drawableVoice=getResources().getDrawable(R.drawable.icon_voice);
        drawableVoice.setBounds(0, 0, drawableVoice.getIntrinsicWidth(), drawableVoice.getIntrinsicHeight());
	}
	public void setSelect(HashSet<String> selecteds)
	{
		if(selecteds!=null)
		{
			this.selectSet=selecteds;
			notifyDataSetChanged();
		}
	}
	public void setOnItemClickListener(android.widget.AdapterView.OnItemClickListener listener)
	{
		//为列表选中添加监听
		listView.setOnItemClickListener(listener);
	}
	public void setOnItemLongClickListener(android.widget.AdapterView.OnItemLongClickListener listener)
	{
		//为列表长按添加监听
		listView.setOnItemLongClickListener(listener);
	}
	public void notifyDateAll() {
		uploadTime.clear();
		adapter.notifyDataSetChanged();
	}
	public void notifyDataSetChanged()
	{
		adapter.notifyDataSetChanged();
	}
	BaseAdapter adapter=new BaseAdapter() {
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public int getCount() {
			
			return App.getInstance().sessions.size();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SessionInfo session=App.getInstance().sessions.get(position);

				LinearLayout view;
				
				if(convertView==null)
				{
					view=(LinearLayout)inflate(getContext(), R.layout.item_user_list, null);
				}else{
					view=(LinearLayout)convertView;
				}
				if(selectSet.contains(session.friend_uid))
					view.findViewById(R.id.layout).setBackgroundColor(getResources().getColor(R.color.theme_click));
				else
					view.findViewById(R.id.layout).setBackgroundResource(R.drawable.button_rectangle);	
				if(position==0)
				{
					view.setPadding(0, (int)getResources().getDimension(R.dimen.action_bar_heigth), 0, 0);
				}else{
					view.setPadding(0, 0, 0, 0);
				}
				ImageView head_img=(ImageView)view.findViewById(R.id.head_img);
				TextView title=(TextView)view.findViewById(R.id.title);
				TextView msg=(TextView)view.findViewById(R.id.msg);
				TextView time=(TextView)view.findViewById(R.id.time);
				TextView no_reading=(TextView)view.findViewById(R.id.no_reading);
				UserInfo userInfo=ImDao.getInstance(getContext()).getUserInfo(session.friend_uid);
				//设置头像
				if(userInfo!=null&&!Utils.isEmpty(userInfo.getPortraitThumbnail()))
				{
					String loadUrl=userInfo.getPortraitThumbnail();
					String savePath=UriConfig.getThumbnaiSavePath(userInfo.getPortraitDefault());
					AsyncLoadImage.getInstance(getContext()).loadImageRounded(head_img,loadUrl, savePath, Utils.dipTopx(getContext(), 62), true);
				}else{
					
					if(userInfo!=null&&userInfo.sex==1)
					{
						head_img.setImageResource(R.drawable.miss_image);
					}else
						head_img.setImageResource(R.drawable.mr_image);
				}
				RenewName(title, position);
				if(session.chats.isEmpty())
				{
					msg.setVisibility(View.INVISIBLE);
				}else{
					ChatInfo xy=session.chats.get(session.chats.size()-1);
					msg.setVisibility(View.VISIBLE);
					// 1: 文本
					if(xy.getType()==1)
					{
						msg.setCompoundDrawables(null, null, null, null);
						String text=xy.getContent();
						String zhengze = "/face([0-9]+);";
				    	try {
				            SpannableString spannableString = ExpressionUtil.getExpressionString(getContext(), text, zhengze,false);
				            
				            msg.setText(spannableString);
				           
				        } catch (NumberFormatException e) {
				            e.printStackTrace();
				        } catch (SecurityException e) {
				            e.printStackTrace();
				        } catch (Exception e) {
				            e.printStackTrace();
				        }
					}else
	    			if(xy.getType()==4)
	    			{
	    				msg.setText(" "+(xy.source_time/1000+1)+"\" ");
	    				msg.setCompoundDrawables(drawableVoice,null,null,null);
	    		  }
				    if(xy.getType()==3)
				    {
				    	msg.setText("[图片]");
				    	msg.setCompoundDrawables(null, null, null, null);
				    }
				  
				    if(xy.type==2)
				    {
				    	msg.setText("[涂鸦]");
				    	msg.setCompoundDrawables(null, null, null, null);
				    }
				    if(xy.getType()==6)
				    {
				    	msg.setText("[媒体]");
				    	msg.setCompoundDrawables(null, null, null, null);
				    }
				    if(xy.getType()==5)
				    {
				    	msg.setText("[视频]");
				    	msg.setCompoundDrawables(null, null, null, null);
				    }
				    if(xy.getType()==7)
				    {
				    	msg.setText("[位置]");
				    	msg.setCompoundDrawables(null, null, null, null);
				    }
				}
				
				if(session.chats.isEmpty())
				{
				time.setText(Utils.timeAmicable(session.time,"yyyy-MM-dd"));
				}else{
				ChatInfo chatInfo = session.chats.get(session.chats.size()-1);	
				time.setText(Utils.timeAmicable(chatInfo.getTime(),"yyyy-MM-dd"));
				}
				if(session.noReading>0)
				{
					no_reading.setVisibility(View.VISIBLE);
				
				
					if(session.noReading<10)
					{
						no_reading.setText(String.valueOf(session.noReading));
					}else
						no_reading.setText("N");
				
				}
				else
					no_reading.setVisibility(View.INVISIBLE);
				
				return view;
		}
	};
	
	private void RenewName(TextView name, int position) {
		
			SessionInfo xxSettings= getSessionByIndex(position);
		
			if(xxSettings==null)
				return;
			UserInfo userInfo=ImDao.getInstance(getContext()).getUserInfo(xxSettings.friend_uid);
		
			if(App.getInstance().mIsConnected)
			{	
				// 本地无用户信息时请求，同一用户3秒内不重复请求
				if(userInfo==null&&(!uploadTime.containsKey(xxSettings.friend_uid)||System.currentTimeMillis()-uploadTime.get(xxSettings.friend_uid)>3*1000))
				{
					uploadTime.put(xxSettings.friend_uid, System.currentTimeMillis());
					UserInfoParams params=new UserInfoParams();
					params.uid=xxSettings.friend_uid;
					
					params.type=3;
					act.sendParamsMessage(params);
				}
			}	
		
			name.setText(Utils.getTitleText(getContext(), userInfo, null));
		
	}
	


	public SessionInfo getSessionByIndex(int position) {
		return App.getInstance().sessions.size()>position?App.getInstance().sessions.get(position):null;
	}
}
