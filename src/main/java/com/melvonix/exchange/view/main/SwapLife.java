/*
 * Shows an exchange between the signed-in user and one partner as a scrolling timeline: a header
 * row with both portraits and the time spent exchanging, then one row per media post. refresh and
 * loadMore copy posts from an ExchangeInfo into the private medias list, add marker rows with uid
 * "aiimoxin" and fixed media types, and then ask the anonymous adapter to redraw. The adapter, the
 * click and long-click listeners and the dialogs all read medias at list position minus one,
 * because row 0 is the header. User actions end in activities, a music service, or parameter
 * objects handed to the hosting BaseActivity's sendParamsMessage.
 */
package com.melvonix.exchange.view.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvonix.exchange.R;
import com.melvonix.exchange.app.App;
import com.melvonix.exchange.app.UriConfig;
import com.melvonix.exchange.info.ExchangeInfo;
import com.melvonix.exchange.pojos.MediaInfo;
import com.melvonix.exchange.pojos.UserInfo;
import com.melvonix.exchange.pojos_v2.params.ExchangeDeletePostParams;
import com.melvonix.exchange.pojos_v2.params.ExchangeExpressParams;
import com.melvonix.exchange.pojos_v2.params.ReportMediaParams;
import com.melvonix.exchange.service.MusicService;
import com.melvonix.exchange.ui.BaseActivity;
import com.melvonix.exchange.ui.ImageBrowserActivity;
import com.melvonix.exchange.ui.UserEditActivity;
import com.melvonix.exchange.utils.AsyncLoadImage;
import com.melvonix.exchange.utils.CMessage;
import com.melvonix.exchange.utils.PopupWindowUtil;
import com.melvonix.exchange.utils.Utils;
import com.melvonix.exchange.view.PullDownListView;
import com.yixia.camera.demo.ui.record.VideoPlayerActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-size RelativeLayout holding a thin vertical line behind a pull-down list; it is built with
 * a BaseActivity because that activity both starts screens and sends the server messages.
 */
public class SwapLife extends RelativeLayout {

	/**
	 * The pull-down list; its inner mListView carries the adapter and the long-click listener,
	 * while item clicks are registered on the wrapper itself.
	 */
	public PullDownListView list_layout;
	
	/**
	 * Rows shown after the header, in display order: the posts of exchangeInfo plus any marker
	 * rows added by refresh and loadMore. Adapter position p maps to index p-1.
	 */
	private List<MediaInfo> medias = new ArrayList<MediaInfo>();
	/**
	 * Current exchange; replaced as a whole by refresh and read by the header row, the finish text
	 * and the choice popups.
	 */
	public ExchangeInfo exchangeInfo = new ExchangeInfo();
	private BaseActivity context;
	
	/**
	 * Init runs only after context is stored, because the list it builds is created with that
	 * activity.
	 */
	public SwapLife(BaseActivity context) 
	{
		super(context);
		this.context = context;
		Init();
	}
	
	/**
	 * Rebuilds medias from scratch, so repeated refreshes do not pile up marker rows. Posts are
	 * treated as newest first: markers dated by end_timestamp go on top and the begin marker goes
	 * at the bottom.
	 */
	public void refresh(ExchangeInfo exchangeInfo)
	{
		this.exchangeInfo = exchangeInfo;
		medias.clear();
		medias.addAll(exchangeInfo.medias);
		
		// The begin marker (type 100) is appended only when every post is loaded, that is when
		// total equals the loaded count; until then loadMore adds it once the last page arrives.
		if(exchangeInfo.total == exchangeInfo.medias.size())
		{
			MediaInfo mediaInfo = new MediaInfo();
			mediaInfo.uid = "aiimoxin";
			mediaInfo.media_type = 100;
			mediaInfo.date = exchangeInfo.begin_timestamp;
			medias.add(mediaInfo);
		}
		
		
		// Inserts the handclasp marker (type 102) before the first row whose date is not later
		// than its own, which keeps newest-first order. Example: dates [50, 40, 30] and a
		// handclasp at 45 give index 1 and [50, 45, 40, 30]. When every row is newer, index stays
		// -1 and no marker is added.
		if(exchangeInfo.user1_handclasp_timestamp > 0)
		{
			MediaInfo mediaInfo = new MediaInfo();
			mediaInfo.uid = "aiimoxin";
			mediaInfo.media_type = 102;
			mediaInfo.date = exchangeInfo.user1_handclasp_timestamp;
			int index = -1;
			for(int i = 0; i < medias.size(); i++)
			{
				MediaInfo temp_mediaInfo = medias.get(i);
				if(mediaInfo.date >= temp_mediaInfo.date)
				{
					index = i;
					break;
				}
			}
			if(index>=0)
				medias.add(index,mediaInfo);
			
		}
		
		// Both end markers are inserted at index 0 in turn, so when both apply, type 104 ends up
		// first and type 103 second, both dated end_timestamp.
		if(exchangeInfo.end_timestamp > 0
				&& exchangeInfo.user1_handclasp_timestamp > 0
				&& exchangeInfo.user2_handclasp_timestamp > 0)
		{
			MediaInfo mediaInfo = new MediaInfo();
			mediaInfo.uid = "aiimoxin";
			mediaInfo.media_type = 103;
			mediaInfo.date = exchangeInfo.end_timestamp;
			medias.add(0,mediaInfo);
		}
		
		if(exchangeInfo.end_timestamp > 0)
		{
			MediaInfo mediaInfo = new MediaInfo();
			mediaInfo.uid = "aiimoxin";
			mediaInfo.media_type = 104;
			mediaInfo.date = exchangeInfo.end_timestamp;
			medias.add(0,mediaInfo);
		}
		
		
		notifyDataSetChanged();
	}
	
	/**
	 * Appends a page of older posts; an empty page changes nothing. The page goes into
	 * exchangeInfo.medias first so the total check sees the new count, and the begin marker is
	 * then added to data after that copy, so it lands only in medias, at its end.
	 */
	public void loadMore(List<MediaInfo> data)
	{
		if(!data.isEmpty())
		{
			exchangeInfo.medias.addAll(data);
			if(exchangeInfo.total == exchangeInfo.medias.size())
			{
				MediaInfo mediaInfo = new MediaInfo();
				mediaInfo.uid = "aiimoxin";
				mediaInfo.media_type = 100;
				mediaInfo.date = exchangeInfo.begin_timestamp;
				data.add(mediaInfo);
			}
			medias.addAll(data);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Only redraws rows; callers change medias before calling it.
	 */
	public void notifyDataSetChanged()
	{
		adapter.notifyDataSetChanged();
	}
	
	private void Init()
	{
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
		
		LayoutParams layoutParams = new LayoutParams(Utils.dipTopx(getContext(), 2f),LayoutParams.MATCH_PARENT);
		layoutParams.topMargin = Utils.dipTopx(getContext(), 56f);
		layoutParams.leftMargin = Utils.dipTopx(getContext(), 64f);
		ImageView shade = new ImageView(getContext());
		shade.setLayoutParams(layoutParams);
		shade.setBackgroundColor(0xffe7e3dd);
		addView(shade);
		
		list_layout = new PullDownListView(context);
		list_layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
		list_layout.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Row 0 is the header and opens nothing here; its own listeners are set in
				// getView.
				if(position == 0)
				{
					//人头像
				}
				else 
				{
					MediaInfo mediaInfo = medias.get(position-1);
					switch(mediaInfo.media_type)
					{
						case MediaInfo.TYPE_IMG:
						{
							// Collects the paths of all image rows in list order so the browser
							// can page through them; CURRENT_ITEM is the tapped image's index
							// within that image-only list. Example: medias [text, img, text, img]
							// and a tap on position 4 reach index 3 when paths already holds one
							// entry, so CURRENT_ITEM is 1.
							Intent intent = new Intent(getContext(),ImageBrowserActivity.class);
							ArrayList<String> paths = new ArrayList<String>();
							for(int i = 0; i < medias.size(); i++)
							{
								MediaInfo temp_mediaInfo = medias.get(i);
								if(temp_mediaInfo.media_type == MediaInfo.TYPE_IMG)
								{
									if(i==position-1)
									{
										intent.putExtra("CURRENT_ITEM",paths.size());
									}
									paths.add(temp_mediaInfo.path);
								}
							}
							// The browser is started only when at least one image path was
							// collected.
							if(!Utils.isEmpty(paths))
							{
								intent.putExtra("PATHS",paths);
								context.startActivity(intent);
							}
						}
						break;
						case MediaInfo.TYPE_VIDEO:
						{
							context.startActivity(new Intent(context, VideoPlayerActivity.class).putExtra("MEDIA_PATH", mediaInfo.path_video));
						}
						break;
						case MediaInfo.TYPE_MUSIC:
						{
							// Music with a download URL is played through MusicService, which
							// receives the whole MediaInfo; without one, the link goes to whatever
							// activity handles ACTION_VIEW. With neither, the tap does nothing.
							if(!Utils.isEmpty(mediaInfo.download_url))
							{
								Intent itnt= new Intent(context,MusicService.class); 
								itnt.putExtra("action", "play");
								itnt.putExtra("music_info", mediaInfo); 
								context.startService(itnt); 
							}
							else if(!Utils.isEmpty(mediaInfo.link))
							{
								Intent i = new Intent();
								i.setAction(Intent.ACTION_VIEW);
								i.setData(Uri.parse(mediaInfo.link));
								context.startActivity(i);
							}
						}
						break;
						case MediaInfo.TYPE_MOVIE:
						case MediaInfo.TYPE_BOOK:
						{
							// Movies and books only open their link, and only when it is not
							// empty.
							if(!Utils.isEmpty(mediaInfo.link))
							{
								Intent i = new Intent();
								i.setAction(Intent.ACTION_VIEW);
								i.setData(Uri.parse(mediaInfo.link));
								context.startActivity(i);
							}
						}
						break;
					}
				}
			}
		});
		
		list_layout.mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// the head item has no media behind it
				if(position == 0)
					return false;
				MediaInfo mediaInfo = medias.get(position-1);
				// Own posts of the shared-item and sleep or wake types, and image, video and text
				// posts by either side, open the action menu. The two switches list disjoint
				// types, so the menu opens at most once per press.
				if(mediaInfo.uid.equals(App.getInstance().userName))
				{
					switch(mediaInfo.media_type)
					{
						case MediaInfo.TYPE_MUSIC:
						case MediaInfo.TYPE_MOVIE:
						case MediaInfo.TYPE_BOOK:
						case MediaInfo.TYPE_SLEEP:
						case MediaInfo.TYPE_AWAKE:
							ItemLongClick(mediaInfo);
							break;
					}
				}
					
				switch(mediaInfo.media_type)
				{
						case MediaInfo.TYPE_IMG:
						case MediaInfo.TYPE_VIDEO:
						case MediaInfo.TYPE_TEXT:
							ItemLongClick(mediaInfo);
							break;
				}
				// Returns true exactly when a menu was opened, which consumes the long press;
				// every other row returns false.
				return mediaInfo.media_type == MediaInfo.TYPE_IMG || mediaInfo.media_type == MediaInfo.TYPE_VIDEO || mediaInfo.media_type == MediaInfo.TYPE_TEXT
						|| (mediaInfo.uid.equals(App.getInstance().userName)
							&& (mediaInfo.media_type == MediaInfo.TYPE_MUSIC || mediaInfo.media_type == MediaInfo.TYPE_MOVIE || mediaInfo.media_type == MediaInfo.TYPE_BOOK
								|| mediaInfo.media_type == MediaInfo.TYPE_SLEEP || mediaInfo.media_type == MediaInfo.TYPE_AWAKE));
			}
		});
		
		ListView listView = list_layout.mListView;
		listView.setSelector(R.drawable.transblock);
		// The adapter is set after both listeners are attached, on the inner ListView.
		listView.setAdapter(adapter);
		
		addView(list_layout);
	}
	
	/**
	 * Shows a one-entry menu: delete for the signed-in user's own post, report for anyone else's.
	 * Picking it opens a confirmation; only its positive button sends anything, and only while the
	 * App reports a connection, otherwise a not-connected notice appears.
	 */
	public void ItemLongClick(final MediaInfo mediaInfo)
	{
		
		final boolean isRemove = mediaInfo.uid.equals(App.getInstance().userName);
		AlertDialog.Builder choiceDialog = new AlertDialog.Builder(context);
        choiceDialog.setItems(new String[] { (isRemove?"删除":"举报" )}, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
				// The menu built above has a single entry, at index 0.
				switch(which)
				{
					case 0:
					{
						AlertDialog.Builder dialog2 = new AlertDialog.Builder(context);
						dialog2.setMessage(isRemove ? "确定要删除该内容吗？":"确定要举报该内容吗？");
						dialog2.setPositiveButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
								dialog.dismiss();
								if(isRemove)
								{
									if(App.getInstance().mIsConnected)
									{
										ExchangeDeletePostParams params = new ExchangeDeletePostParams();
										params.post_id = mediaInfo.id;
										context.sendParamsMessage(params);
									}
									else
									{
										CMessage.Show(context, "没有连接服务器");
									}
								}
								else
								{
									if(App.getInstance().mIsConnected)
									{
										ReportMediaParams params = new ReportMediaParams();
										params.post_id = mediaInfo.id;
										params.content="report";
										context.sendParamsMessage(params);
										// The reported notice appears as soon as the message is
										// handed off, without waiting for a reply.
										CMessage.Show(context, "已举报");
									}
									else
									{
										CMessage.Show(context, "没有连接服务器");
									}
								}
							}
						});
						dialog2.setNegativeButton("不", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
								dialog.dismiss();
								
							}
						});
						dialog2.create().show();
						break;
					}
				}
			}
        });
        AlertDialog dialog =  choiceDialog.create();
        dialog.show();
        
        // Sized after show, once the dialog has its window: the width is 80% of the screen width,
        // for example 864px on a 1080px screen, and the height wraps the content.
        WindowManager.LayoutParams params=dialog.getWindow().getAttributes();
		params.width = (int)(Utils.getWidthPixels(context) * 0.8f);
		params.height = LayoutParams.WRAP_CONTENT;
		dialog.onWindowAttributesChanged(params);
	}
	 
	/**
	 * One header row plus one row per medias entry. getItem and getItemId return placeholders; the
	 * click handlers read medias directly instead.
	 */
	BaseAdapter adapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return medias.size()+1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View view = null;
			// The header is inflated anew each time and tagged 0, while item rows are tagged null,
			// so the reuse check below never turns a header view into an item row.
			if(position == 0)
			{
				view = LayoutInflater.from(getContext()).inflate(R.layout.item_life_head, null);
				view.setTag(0);
				
				ImageView user01_head_img = (ImageView)view.findViewById(R.id.user01_head_img);
				ImageView user02_head_img = (ImageView)view.findViewById(R.id.user02_head_img);
				TextView time_text = (TextView)view.findViewById(R.id.time_text);
				user01_head_img.setOnClickListener(myHeadClickListener);
				user02_head_img.setOnClickListener(friendHeadClickListener);
				view.setOnClickListener(headTimeClickListener);
				
				
				setHeadImg(App.getInstance().myUserInfo,user01_head_img);
				
				// In state 4 the partner portrait is the default image and the time text is left
				// unset; otherwise the time and the portrait both need a partner uid.
				if(exchangeInfo.state == 4)
				{
					user02_head_img.setImageResource(R.drawable.people_default);
				}
				else if(!Utils.isEmpty(exchangeInfo.user_info02.uid))
				{
					UserInfo userInfo = exchangeInfo.user_info02;
					setExchangeTime(exchangeInfo,time_text);
					// The partner's real portrait appears only after both sides have hand-clasped;
					// until then it stays the default.
					if(exchangeInfo.user1_handclasp_timestamp > 0
							&& exchangeInfo.user2_handclasp_timestamp > 0)
						setHeadImg(userInfo,user02_head_img);
					else 
						user02_head_img.setImageResource(R.drawable.people_default);
				}
			}
			else
			{
				// A recycled view is reused only when it is an item row with a null tag. A new
				// row's picture area is as tall as the screen width minus 16dp, for example 1080px
				// minus 48px at density 3, giving 1032px.
				if(convertView == null || convertView.getTag()!=null)
				{
					view = LayoutInflater.from(getContext()).inflate(R.layout.item_life,null);
					view.findViewById(R.id.take_img).setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,Utils.getWidthPixels(getContext())-Utils.dipTopx(getContext(), 16f)));
				}
				else
					view = convertView;
				view.setTag(null);
				// Every visibility, padding, color and size below is set in both branches, because
				// a recycled row keeps the state of the row it last showed. The last row shows
				// img_end and the first item row gets 16dp of top padding.
				if(position == getCount()-1)
				{
					view.findViewById(R.id.img_end).setVisibility(View.VISIBLE);
				}
				else
				{
					view.findViewById(R.id.img_end).setVisibility(View.GONE);
				}
				
				if(position == 1)
				{
					view.setPadding(0, Utils.dipTopx(getContext(), 16f), 0, 0);
				}
				else
				{
					view.setPadding(0, 0, 0, 0);
				}
				
				ImageView head_img = (ImageView)view.findViewById(R.id.head_img);
				ImageView type_img = (ImageView)view.findViewById(R.id.type_img);
				ImageView content_img = (ImageView)view.findViewById(R.id.content_img);
				ImageView take_img = (ImageView)view.findViewById(R.id.take_img);
				ImageView music_img = (ImageView)view.findViewById(R.id.music_img);
				TextView content_text = (TextView)view.findViewById(R.id.content_text);
				TextView desc_text = (TextView)view.findViewById(R.id.desc_text);
				TextView time_text = (TextView)view.findViewById(R.id.time_text);
				
				MediaInfo mediaInfo = medias.get(position-1);
				// Row style follows the author: own posts get the yellow bubble and the own
				// portrait, rows with uid "aiimoxin" hide the portrait, and all others count as
				// the partner's, whose portrait follows the same handclasp rule as the header.
				if(mediaInfo.uid.equals(App.getInstance().userName))//自己
				{
					desc_text.setTextColor(0xff997733);
					view.findViewById(R.id.content_layout).setBackgroundResource(R.drawable.thought_bubble_yellow);
					setHeadImg(App.getInstance().myUserInfo,head_img);
					head_img.setOnClickListener(myHeadClickListener);
					head_img.setVisibility(VISIBLE);
				}
				else if(mediaInfo.uid.equals("aiimoxin"))
				{
					desc_text.setTextColor(getResources().getColor(R.color.text_gray));
					view.findViewById(R.id.content_layout).setBackgroundResource(R.drawable.thought_bubble);
					head_img.setVisibility(INVISIBLE);
				}
				else
				{
					desc_text.setTextColor(getResources().getColor(R.color.text_gray));
					view.findViewById(R.id.content_layout).setBackgroundResource(R.drawable.thought_bubble);
					if(exchangeInfo.user1_handclasp_timestamp > 0
							&& exchangeInfo.user2_handclasp_timestamp > 0)
					{
						setHeadImg(exchangeInfo.user_info02,head_img);
					}
					else
					{
						head_img.setImageResource(R.drawable.people_default);
					}
					head_img.setOnClickListener(friendHeadClickListener);
					head_img.setVisibility(VISIBLE);
				}
				
				setType(type_img,mediaInfo);
				setText(content_text,desc_text,mediaInfo);
				time_text.setText(Utils.timeAmicable(mediaInfo.date,"MM月dd HH:mm"));
				
				if(mediaInfo.media_type == MediaInfo.TYPE_VIDEO)
				{
					view.findViewById(R.id.video_img).setVisibility(View.VISIBLE);
				}
				else
				{
					view.findViewById(R.id.video_img).setVisibility(View.GONE);
				}
				
				// Shared music, movie and book cards span the full width while other bubbles wrap
				// their content; the cast needs content_layout's parent to be a LinearLayout.
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)view.findViewById(R.id.content_layout).getLayoutParams();
				
				if(mediaInfo.media_type == MediaInfo.TYPE_MUSIC
						|| mediaInfo.media_type == MediaInfo.TYPE_MOVIE
						|| mediaInfo.media_type == MediaInfo.TYPE_BOOK
						)
				{
					params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
					view.findViewById(R.id.content_layout).setLayoutParams(params);
				}
				else
				{
					params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
					view.findViewById(R.id.content_layout).setLayoutParams(params);
				}
				
				
				// The play or pause badge appears only on the music row whose baidu_id equals the
				// App's current musicId, showing pause while playing and play otherwise.
				if(mediaInfo.media_type == MediaInfo.TYPE_MUSIC)
				{
					if(!Utils.isEmpty(App.getInstance().musicId)
							&& !Utils.isEmpty(mediaInfo.baidu_id)
							&&App.getInstance().musicId.equals(mediaInfo.baidu_id))
					{
						music_img.setVisibility(View.VISIBLE);
						if(App.getInstance().isPlaying)
							music_img.setImageResource(R.drawable.note_music_pause);
						else 
							music_img.setImageResource(R.drawable.note_music_play);
					}
					else
					{
						music_img.setVisibility(View.GONE);
					}
				}
				else
				{
					music_img.setVisibility(View.GONE);
				}
				
				// With a path, image and video rows show the large take picture, loaded with a
				// 220dp size, and other types show the small content picture at 48 by 56dp;
				// without a path both are hidden.
				if(!Utils.isEmpty(mediaInfo.path))
				{
					String loadUrl = mediaInfo.path;
					String savePath = UriConfig.getImageSavePath(mediaInfo.path);
					if(mediaInfo.media_type == MediaInfo.TYPE_IMG
							||
							mediaInfo.media_type == MediaInfo.TYPE_VIDEO
							)
					{
						view.findViewById(R.id.take_layout).setVisibility(View.VISIBLE);
						content_img.setVisibility(View.GONE);
						AsyncLoadImage.getInstance(getContext()).loadImageSquare(take_img,loadUrl,savePath,Utils.dipTopx(getContext(), 220f),true);
					}
					else
					{
						view.findViewById(R.id.take_layout).setVisibility(View.GONE);
						content_img.setVisibility(View.VISIBLE);
						AsyncLoadImage.getInstance(getContext()).loadImage(content_img,loadUrl,savePath,Utils.dipTopx(getContext(), 48f),Utils.dipTopx(getContext(), 56f),true);
					}
				}
				else
				{
					content_img.setVisibility(View.GONE);
					view.findViewById(R.id.take_layout).setVisibility(View.GONE);
				}
			}
			return view;
		}
	};
	
	/**
	 * Tapping the own portrait opens the profile editor.
	 */
	View.OnClickListener myHeadClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context,UserEditActivity.class);
			context.startActivity(intent);
		}
	};
	
	/**
	 * Opens the choice popup for this exchange; an option tagged Integer 0 asks for choice 2 and
	 * one tagged 1 asks for choice 1, both with an empty farewell text. Other tags do nothing.
	 */
	View.OnClickListener headTimeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			PopupWindowUtil.showUserChoose(getContext(),exchangeInfo,new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					int tag = (Integer)v.getTag();
					switch(tag)
					{
						case 0:
							exchangeExpress(2,"");
							break;
						case 1:
							exchangeExpress(1,"");
							break;
					}
				}
			});
		}
	};
	
	/**
	 * Behaves exactly like headTimeClickListener, but is reached from the partner's portrait.
	 */
	View.OnClickListener friendHeadClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			PopupWindowUtil.showUserChoose(getContext(),exchangeInfo,new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					int tag = (Integer)v.getTag();
					switch(tag)
					{
						case 0:
							exchangeExpress(2,"");
							break;
						case 1:
							exchangeExpress(1,"");
							break;
					}
				}
			});
		}
	};
	
	/**
	 * Fills the two text views of an item row. The size is reset to 13sp first because a recycled
	 * row may still carry 16sp. desc_text stays visible only for shared music, movie and book,
	 * where desc is preferred over getMediaDesc, and for the two types further down that set their
	 * own description.
	 */
	private void setText(TextView content_text,TextView desc_text,MediaInfo mediaInfo)
	{
		
		content_text.setTextSize(TypedValue.COMPLEX_UNIT_SP,13);
		if(mediaInfo.media_type == MediaInfo.TYPE_MUSIC
				|| mediaInfo.media_type == MediaInfo.TYPE_MOVIE
				|| mediaInfo.media_type == MediaInfo.TYPE_BOOK)
		{
			if(!Utils.isEmpty(mediaInfo.desc))
			{
				desc_text.setVisibility(View.VISIBLE);
				desc_text.setText(mediaInfo.desc);
			}
			else if(!Utils.isEmpty(mediaInfo.getMediaDesc()))
			{
				desc_text.setVisibility(View.VISIBLE);
				desc_text.setText(mediaInfo.getMediaDesc());
			}
			else
				desc_text.setVisibility(View.GONE);
		}
		else
		{
			desc_text.setVisibility(View.GONE);
		}
		
		switch(mediaInfo.media_type)
		{
			case MediaInfo.TYPE_IMG:
			{
				desc_text.setVisibility(View.GONE);
				// A caption replaces the generic line and is shown at 16sp.
				if(Utils.isEmpty(mediaInfo.desc))
					content_text.setText(Html.fromHtml("<font>拍了一张</font><font><b> 照片</b></font>"));
				else
				{
					content_text.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
					content_text.setText(mediaInfo.desc);
				}
			}
			break;
			case MediaInfo.TYPE_VOICE:
			{
				desc_text.setVisibility(View.GONE);
				if(Utils.isEmpty(mediaInfo.desc))
					content_text.setText(Html.fromHtml("<font>分享了一段</font><font><b> 语音</b></font>"));
				else
				{
					content_text.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
					content_text.setText(mediaInfo.desc);
				}
			}
			break;
			case MediaInfo.TYPE_VIDEO:
			{
				desc_text.setVisibility(View.GONE);
				if(Utils.isEmpty(mediaInfo.desc))
					content_text.setText(Html.fromHtml("<font>拍了一段</font><font><b> 视频</b></font>"));
				else
				{
					content_text.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
					content_text.setText(mediaInfo.desc);
				}
			}
			break;
			case MediaInfo.TYPE_MUSIC:
			{
				content_text.setText(Html.fromHtml("<font>在听</font><font> "+mediaInfo.author+" </font><font>的</font><font><b>《"+mediaInfo.title+"》</b></font>"));
			}
			break;
			case MediaInfo.TYPE_MOVIE:
			{
				content_text.setText(Html.fromHtml("<font>在看电影</font><font><b>《"+mediaInfo.title+"》</b></font>"));
			}
			break;
			case MediaInfo.TYPE_BOOK:
			{
				// The author is named only when it is 1 to 10 characters long; an empty or longer
				// author shows just the title.
				if(!Utils.isEmpty(mediaInfo.author)
						&& mediaInfo.author.length()<=10)
				{
					content_text.setText(Html.fromHtml("<font>在阅读</font><font> "+mediaInfo.author+" </font><font>的作品</font><font><b>《"+mediaInfo.title+"》</b></font>"));
				}
				else
				{
					content_text.setText(Html.fromHtml("<font>在阅读</font><font><b>《"+mediaInfo.title+"》</b></font>"));
				}
			}
			break;
			case MediaInfo.TYPE_TEXT:
			{
				content_text.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
				content_text.setText(mediaInfo.desc);
			}
			break;
			case MediaInfo.TYPE_SLEEP:
			{
				// The prefix "在 " is two characters long, so the spans cover exactly the time: for
				// "23:05" they run from index 2 to 7, enlarging it to 18dip and making it bold.
				String time = Utils.timeToString(mediaInfo.date, "HH:mm", false);
		        SpannableString msp = new SpannableString("在 " + time+" 去睡觉");
		        msp.setSpan(new AbsoluteSizeSpan(18,true), 2, 2 + time.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);//字体大小
		        msp.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 2, 2 + time.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);//设置字体为粗体
		        content_text.setText(msp);
			}
			break;
			case MediaInfo.TYPE_AWAKE:
			{
				String time = Utils.timeToString(mediaInfo.date, "HH:mm", false);
		        SpannableString msp = new SpannableString("在 " + time+" 醒来了");
		        msp.setSpan(new AbsoluteSizeSpan(18,true), 2, 2 + time.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		        msp.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 2, 2 + time.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		        content_text.setText(msp);
			}
			break;
			case MediaInfo.TYPE_MATE:
			{
				String time = Utils.timeToString(mediaInfo.date, "HH:mm", false);
				SpannableString msp = new SpannableString("在 " + time+" 我们相遇");
				msp.setSpan(new AbsoluteSizeSpan(18,true), 2, 2 + time.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				msp.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 2, 2 + time.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				content_text.setText(msp);				
				desc_text.setVisibility(View.VISIBLE);
				desc_text.setText("匿名分享生活的细节，一天后握手或道别。");
			}
			break;
			case MediaInfo.TYPE_SHAKE_HANDS:
			{
				content_text.setText(Html.fromHtml("<font>我选择了</font><font><b> 握手 </b></font>"));
			}
			break;
			case MediaInfo.TYPE_FRIEND:
			{
				content_text.setText(Html.fromHtml("<font>我们成为了<b> 好友</b></font>"));
				desc_text.setVisibility(View.VISIBLE);
				desc_text.setText("点击对方头像，查看资料或聊天");
			}
			break;
			case MediaInfo.TYPE_FINISH:
			{
				String finishStr = "<font>我们的交换<b> 结束 </b>了</font>";
				// A farewell by user1 takes precedence over one by user2. The 20-day text is used
				// only when neither side said farewell, at least one handclasp is missing and the
				// exchange lasted more than 20 days; all other cases keep the default text.
				if(exchangeInfo.user1_farewell_timestamp > 0)
				{
					finishStr = "<font>我选择了</font><font><b> 道别 </b></font><font>,交换结束了</font>";
				}
				else if(exchangeInfo.user2_farewell_timestamp > 0)
				{
					finishStr = "<font>对方选择了</font><font><b> 道别 </b></font><font>,交换结束了</font>";
				}
				else if(exchangeInfo.user1_handclasp_timestamp<=0
					|| exchangeInfo.user2_handclasp_timestamp<=0)
				{
					// An end_timestamp above 2000000000 is taken as milliseconds, giving a limit
					// of 1,728,000,000; otherwise it is seconds and the limit is 1,728,000. Both
					// products fit in an int.
					if(exchangeInfo.end_timestamp-exchangeInfo.begin_timestamp>(exchangeInfo.end_timestamp > 2000000000 ? (20*24*60*60*1000):(20*24*60*60)))
					{
						finishStr = "<font><b> 20 </b></font><font>天到了,交换结束了</font>";
					}
				}
				content_text.setText(Html.fromHtml(finishStr));
			}
			break;
			
		}
	}

	/**
	 * Starts from the gray dot so a recycled row never keeps another type's icon; every marker
	 * type listed here shares n1_icon.
	 */
	private void setType(ImageView type_img, MediaInfo mediaInfo) {
		type_img.setImageResource(R.drawable.icon_round_gray12);
		switch(mediaInfo.media_type)
		{
			case MediaInfo.TYPE_MUSIC:
				type_img.setImageResource(R.drawable.moment_icn_music);
				break;
			case MediaInfo.TYPE_MOVIE:
				type_img.setImageResource(R.drawable.moment_icn_movie);
				break;
			case MediaInfo.TYPE_BOOK:
				type_img.setImageResource(R.drawable.moment_icn_book);
				break;
			case MediaInfo.TYPE_SLEEP:
				type_img.setImageResource(R.drawable.moment_icn_sleep);
				break;
			case MediaInfo.TYPE_AWAKE:
				type_img.setImageResource(R.drawable.moment_icn_sun);
				break;
			case MediaInfo.TYPE_MATE:
				type_img.setImageResource(R.drawable.n1_icon);
				break;
			case MediaInfo.TYPE_GOOD_BYE:
				type_img.setImageResource(R.drawable.n1_icon);
				break;
			case MediaInfo.TYPE_SHAKE_HANDS:
				type_img.setImageResource(R.drawable.n1_icon);
				break;
			case MediaInfo.TYPE_FRIEND:
				type_img.setImageResource(R.drawable.n1_icon);
				break;
			case MediaInfo.TYPE_FINISH:
				type_img.setImageResource(R.drawable.n1_icon);
				break;
		}
	}
	
	/**
	 * Loads the thumbnail portrait as a rounded 48dp image, cached under a path derived from the
	 * default portrait; without a thumbnail, sex 1 gets one built-in picture and every other value
	 * the other.
	 */
	public void setHeadImg(UserInfo userInfo,ImageView head_img)
	{
		
		if(!Utils.isEmpty(userInfo.getPortraitThumbnail()))
		{
			String loadUrl = userInfo.getPortraitThumbnail();
			String savePath = UriConfig.getThumbnaiSavePath(userInfo.getPortraitDefault());
			AsyncLoadImage.getInstance(getContext()).loadImageRounded(head_img,loadUrl,savePath,Utils.dipTopx(getContext(), 48f),true);
		}
		else
		{
			if(userInfo.sex == 1)
				head_img.setImageResource(R.drawable.miss_image);
			else
				head_img.setImageResource(R.drawable.mr_image);
		}
	}
	
	/**
	 * Writes the exchange duration as HTML. Example: 90,061 seconds becomes 90,061,000 ms, so day
	 * is 1, hour is 1 and min is 1; hours are shown whenever days are, and a duration under one
	 * minute is shown as 1 minute. Without begin_timestamp the text is "00:00".
	 */
	public void setExchangeTime(ExchangeInfo exchangeInfo,TextView textView)
	{
		if(exchangeInfo.begin_timestamp > 0)
		{
			long begin_timestamp = exchangeInfo.begin_timestamp;
			
			long end_timestamp = exchangeInfo.end_timestamp;
			// an ongoing exchange is measured up to now, in the unit of begin_timestamp
			if(end_timestamp==0)
				end_timestamp = begin_timestamp<2000000000 ? System.currentTimeMillis()/1000 : System.currentTimeMillis();
			
			long time = end_timestamp - begin_timestamp; 
			// Second-based timestamps are scaled to milliseconds here, before the duration is
			// split into days, hours and minutes.
			if(begin_timestamp<2000000000)
			{
				time*=1000;
			}
			
			int day = (int) (time/(24*60*60*1000));
			int hour = (int) (time%(24*60*60*1000)/(1000*60*60));
			int min = (int) (time%(24*60*60*1000)%(1000*60*60)/(1000*60));
			if(day == 0 && hour == 0 && min == 0)
				min = 1;
			StringBuffer sb = new StringBuffer();
			sb.append("我们交换了 " );
			if(day>0)
				sb.append("<font><b>" + day + " </b></font><font>天</font>" );
			if(hour>0||day>0)
				sb.append("<font><b> " + hour + " </b></font><font>时</font>");
			sb.append("<font><b> " + min + " </b></font><font>分钟</font>");	
			textView.setText(Html.fromHtml(sb.toString()));
		}
		else
		{
			textView.setText("00:00");
		}
	}
	
	/**
	 * Asks for confirmation before sending a choice: choice 2 gets the farewell wording and any
	 * other value the handshake wording. Confirming sends ExchangeExpressParams with the choice
	 * and farewell text while connected, otherwise it shows the not-connected notice; the negative
	 * button only closes the dialog.
	 */
	public void exchangeExpress(final int choice,final String farewell)
	{
		AlertDialog.Builder dialog2 = new AlertDialog.Builder(context);
		dialog2.setTitle(choice == 2 ? "真的要道别吗？" : "想认识对方？");
		dialog2.setMessage(choice == 2 ? "道别后，我们的交换关系将结束。"
				: "如果对方也选择了握手，我们将成为好友，但交换也将结束。");
		dialog2.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
				if(App.getInstance().mIsConnected)
				{
					ExchangeExpressParams params = new ExchangeExpressParams();
					params.choice = choice;
					params.farewell = farewell;
					context.sendParamsMessage(params);
				}
				else
				{
					CMessage.Show(context, "没有连接服务器");
				}
				
			}
		});
		dialog2.setNegativeButton("不", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
			}
		});
		dialog2.create().show();
	}

	/**
	 * A style span that also sets fake bold on the paint during both measuring and drawing, so
	 * text is drawn bold even without a bold font face and the measured width matches what is
	 * drawn.
	 */
	class MyStyleSpan extends StyleSpan {

        public MyStyleSpan(int style) {
			super(style);
		}

		@Override
        public void updateDrawState(TextPaint ds) {
            ds.setFakeBoldText(true);
            super.updateDrawState(ds);
        }
        
        @Override
        public void updateMeasureState(TextPaint paint) {
            paint.setFakeBoldText(true);
            super.updateMeasureState(paint);
        }
    }
}
