/*
 * Shows the user's received messages in a pull-to-refresh list, with one footer row after the
 * messages. Pulling down calls refresh, which asks for 60 items with no timestamp. Pulling up
 * calls nextPage, which sends the last item's timestamp. Replies arrive through resolveResult: a
 * refresh reply replaces the list and marks everything read, and a page reply is appended only
 * when it continues from the current last item. The adapter reads the shared messageInfos list, so
 * each change to it must be followed by notifyDataSetChanged. Tapping a message opens the comment
 * screen over all loaded media.
 */
package com.melvonix.exchange.view;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
import com.melvonix.exchange.pojos.MessageInfo;
import com.melvonix.exchange.pojos_v2.params.MessageParams;
import com.melvonix.exchange.pojos_v2.result.MessageResult;
import com.melvonix.exchange.ui.BaseActivity;
import com.melvonix.exchange.ui.CommentActivity;
import com.melvonix.exchange.ui.UserActivity;
import com.melvonix.exchange.ui.UserEditActivity;
import com.melvonix.exchange.utils.AsyncLoadImage;
import com.melvonix.exchange.utils.ExpressionUtil;
import com.melvonix.exchange.utils.PersistenceDataUtil;
import com.melvonix.exchange.utils.Utils;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;

public class MessageView extends RelativeLayout {
	/**
	 * Created in Init; its inner mListView holds the adapter, and its click and refresh listeners
	 * drive this view.
	 */
	public PullDownListView list_layout;
	/**
	 * Chooses the footer row's content. False shows a prompt for earlier messages. True shows an
	 * empty-state text when the list is empty and hides the footer otherwise.
	 */
	public boolean isAll=true;

	public MessageView(BaseActivity act) {
		super(act);
		// act must be stored before Init, which uses it to build the list and later to send
		// requests and start screens.
		this.act = act;

		Init();
	}

	private void Init() {
		setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		list_layout = new PullDownListView(act);
		ListView listView = list_layout.mListView;
		// adapter is a field initializer, so it already exists here even though it is declared
		// below the constructor.
		listView.setAdapter(adapter);
		addView(list_layout);
		
		list_layout .setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The adapter reports one extra row, so a position equal to the list size is the
				// footer. Tapping it while isAll is false switches to all-mode and reloads from
				// the top.
				if(position==messageInfos.size()){
					if(!isAll){
						isAll=true;
						notifyDataSetChanged();
						refresh();
						list_layout.refresh();
					}
					
					return;
				}
				// All loaded media ids go along with the tapped position, so the comment screen
				// can page through every message's media starting at this one.
				ArrayList<String> media_ids=new ArrayList<String>();
				for (MessageInfo info : messageInfos) {
					media_ids.add(info.media_info.id);
				}
				Intent intent=new Intent(act , CommentActivity.class);
			
				intent.putExtra("CURRENT_ITEM" , position);
				intent.putExtra("TITLE_DETAILED" , false);
				intent.putExtra("MEDIA_IDS" , media_ids);
				act.startActivity(intent);
			}
		});
		list_layout.setRefreshListioner(new PullDownListView.OnRefreshListioner() {
			@Override
			public void onRefresh() {
				refresh();
			}

			@Override
			public void onLoadMore() {
				nextPage();
			}
		});
	}

	/**
	 * Clears the stored unread count, stores the first item's timestamp, cancels notification 9527
	 * and sends a broadcast so listeners can update.
	 */
	private void messageRead() {
		PersistenceDataUtil.setMessageUnread(getContext(), 0);
		if (!Utils.isEmpty(messageInfos)) {
			MessageInfo info = messageInfos.get(0);
			PersistenceDataUtil.setMessageTimestamp(getContext(),
					info.timestamp);
		}
		// The try only covers the cancel, so a failure there does not stop the broadcast below.
		try {
			NotificationManager manger = (NotificationManager) App
					.getInstance().getSystemService(
							android.content.Context.NOTIFICATION_SERVICE);
			manger.cancel(9527);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Intent intent = new Intent();
		intent.setAction("android.melvonix.message");
		App.getInstance().sendBroadcast(intent);
	}

	public void resolveResult(IQ iq) {
		if (iq instanceof MessageResult) {
			MessageResult message = (MessageResult) iq;
			// Both refresh and nextPage ask for 60 items, so this count selects replies to this
			// view's requests; other results leave the list and the pull state untouched.
			if (message.count == 60) {
				if (message.isSucceed()) {
					// With no before_timestamp the reply answers refresh, so the list is replaced
					// and marked read. Otherwise it is a page and is appended only if its
					// before_timestamp equals the current last item's timestamp: with the last
					// item at 1000, a reply for 1000 is appended and a reply for 900 is dropped.
					if (message.before_timestamp <= 0) {
						setData(message.info);
						messageRead();
					} else {
						if (!Utils.isEmpty(messageInfos)
								&& !Utils.isEmpty(message.info)) {
							MessageInfo info = messageInfos.get(messageInfos
									.size()-1);
							if (message.before_timestamp == info.timestamp) {
								messageInfos.addAll(message.info);
								notifyDataSetChanged();
							}
						}
					}
				}
				// Runs for failed replies too, so the pull indicators are reset either way.
				list_layout.onRefreshComplete();
				list_layout.setMore(false);
			}
		}
	}

	// 下拉刷新
	public void refresh() {
		
		// Nothing is sent while disconnected.
		if (App.getInstance().mIsConnected) {
			MessageParams params = new MessageParams();
			params.count = 60;
			act.sendParamsMessage(params);
		}
	}

	// 上拉加载
	public void nextPage() {

		if (App.getInstance().mIsConnected) {
			// The last item's timestamp marks where the next page must continue; resolveResult
			// appends a reply only when its before_timestamp matches this value.
			list_layout.setMore(true);
			MessageParams params = new MessageParams();
			if (!Utils.isEmpty(messageInfos)) {
				MessageInfo info = messageInfos.get(messageInfos.size()-1);
				params.before_timestamp = info.timestamp;
			}
			params.count = 60;
			act.sendParamsMessage(params);
		}
	}

	/**
	 * The row count is messageInfos.size()+1. The extra last row is a footer built fresh on every
	 * call, while message rows reuse convertView.
	 */
	BaseAdapter adapter = new BaseAdapter() {

		@Override
		public View getView(int position, View layout, ViewGroup parent) {
			// Footer row: it is tagged 0 so the message branch below never reuses it, and it holds
			// a 72dp text above a 1px divider.
			if(position==messageInfos.size()){
				LinearLayout lina=new LinearLayout(getContext());
				lina.setLayoutParams(new AbsListView.LayoutParams(-1 ,LinearLayout.LayoutParams.WRAP_CONTENT));
				lina.setOrientation(LinearLayout.VERTICAL);
				layout=lina;
				((LinearLayout) layout).setTag(0);
				View view=new View(getContext());
				LinearLayout.LayoutParams param2s=new LinearLayout.LayoutParams(-1, 1);
				view.setLayoutParams(param2s);
				view.setBackgroundColor(getResources().getColor(R.color.line_alpha));
			
				TextView text=new TextView(getContext());
				LinearLayout.LayoutParams param1s=new LinearLayout.LayoutParams(-1, Utils.dipTopx(getContext(), 72));
				text.setLayoutParams(param1s);
				text.setGravity(Gravity.CENTER);
				text.setTextColor(Color.WHITE);
				text.setTextSize(16);
				if(isAll){
					
					if(messageInfos.size()==0)
					{	
						text.setText("暂无数据");
					}
					else{
						lina.setVisibility(View.GONE);
						text.setLayoutParams(new LinearLayout.LayoutParams(-1, Utils.dipTopx(getContext(), 1)));
						
					}
				}else{
					
					text.setText("查看之前的消息");
				}
				lina.addView(text);
				lina.addView(view);
			}
			else{
				// Any tagged view is a footer and is replaced by a fresh item layout. The tag is
				// cleared so this view can later be recycled as a message row.
				if (layout == null || layout.getTag()!=null ) {
					layout = View.inflate(getContext(), R.layout.item_message, null);
				}
				layout.setTag(null);
				ImageView head = (ImageView) layout.findViewById(R.id.head);
				ImageView take_picture = (ImageView) layout.findViewById(R.id.take_picture);
				TextView name = (TextView) layout.findViewById(R.id.name);
				TextView time = (TextView) layout.findViewById(R.id.time);
				TextView message = (TextView) layout.findViewById(R.id.message);
				final MessageInfo info = messageInfos.get(position);
				
				// 楼主或自己
				if (info.media_info.uid.equals(info.user_info.uid)) {
					name.setText("楼主");
					
				} else if (App.getInstance().myUserInfo.uid
						.equals(info.user_info.uid)) {
					name.setText("我");
					
				} else if (!Utils.isEmpty(info.user_info.nick)) {
					name.setText(info.user_info.nick);
					
				} else if (!Utils.isEmpty(info.user_info.address)
						&& !Utils.isEmpty(Utils
								.analyzeAddressSimple(info.user_info.address))) {

					name.setText(Utils.analyzeAddress(info.user_info.address));
				} else {
					name.setText("火星");
					
				}

				int type = -1; // 1:评论我 2:回复我 3:楼主回复
				// A reply to me outranks a comment on my media, which outranks a reply by the
				// media owner. The type picks a prefix that is put before the content.
				if (App.getInstance().myUserInfo.uid.equals(info.reply_uid)) {

					type = 2;

				} else if (!Utils.isEmpty(info.media_info.uid)
						&& info.media_info.uid.equals(App.getInstance().myUserInfo.uid)) {

					type = 1;

				} else if (!Utils.isEmpty(info.media_info.uid)
						&& info.media_info.uid.equals(info.user_info.uid)) {

					type = 3;

				} else {
					type = -1; // 其它
				}
				String content = "";
				if (type == 1) {
					content = "评论我：";
				}
				if (type == 2) {
					content = "回复我：";
				}
				if (type == 3) {
					content = "楼主回复：";
				}
				// A message without text shows a label for an image, else for voice, else an
				// unknown marker.
				if (Utils.isEmpty(info.content)) {
					if (!Utils.isEmpty(info.path_img)) {
						message.setText("[图片]");
					} else if (!Utils.isEmpty(info.path_voice)) {
						message.setText("[语音]");
					} else {
						message.setText("未知的消息");
					}
				} else {
					content = content + info.content;
					SpannableString spannableString;
					String zhengze = "/face([0-9]+);";
					// The plain text is set first so it remains if expression parsing throws.
					message.setText(content);
					try {
						spannableString = ExpressionUtil
								.getExpressionString(getContext(),
										content, zhengze, false);

						message.setText(spannableString);

					} catch (NumberFormatException e) {
						e.printStackTrace();
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				}

				// A non-positive timestamp hides the time view but keeps its space in the layout.
				if (info.timestamp > 0) {
					time.setText(Utils.timeAmicable(info.timestamp,
							"MM月dd  HH:mm"));
					time.setVisibility(View.VISIBLE);
				} else {
					time.setText("未知的时间");
					time.setVisibility(View.INVISIBLE);
				}
				// Without a portrait, the default image depends on sex: 1 picks one drawable and
				// any other value picks the other.
				if (!Utils.isEmpty(info.user_info.getPortraitDefault())) {
					String loadUrl = info.user_info.getPortraitThumbnail();
					String savePath = UriConfig
							.getThumbnaiSavePath(info.user_info
									.getPortraitDefault());
					AsyncLoadImage.getInstance(getContext())
							.loadImageRounded(
									head,
									loadUrl,
									savePath,
									Utils.dipTopx(getContext(), 64),true);
				} else {
					if (info.user_info.sex == 1) {
						head.setImageResource(R.drawable.miss_image);
					} else {
						head.setImageResource(R.drawable.mr_image);
					}

				}
				// Copied into a final local so the click listener can read it.
				final int type2=type;
				head.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						// Avatars on owner replies do nothing. Otherwise the current user's own
						// avatar opens profile editing, and any other avatar opens that user's
						// page by UID.
						if(type2!=3){
							if (App.getInstance().myUserInfo.uid
									.equals(info.user_info.uid))
							{
								Intent intent = new Intent(getContext(),
										UserEditActivity.class);
								getContext().startActivity(intent);
							}
							else{
								Intent intent = new Intent(getContext(),
										UserActivity.class);
								intent.putExtra("UID", info.user_info.uid);
								getContext().startActivity(intent);
							}
							
						}
					
					}
				});
				String loadUrl = Utils
						.getThumbnailByUrl(info.media_info.path);
				String savePath = UriConfig
						.getThumbnaiSavePath(info.media_info.path);
				// A null thumbnail url is passed to the loader as empty url and path strings.
				if (loadUrl == null) {
					loadUrl = "";
					savePath = "";
				}
				AsyncLoadImage.getInstance(getContext()).loadImageSquare(
						take_picture, loadUrl, savePath,
						Utils.dipTopx(getContext(), 62),false);
			}
			

			// The first row gets top padding equal to the action bar height. Other rows reset it
			// to 0, because a recycled view may still carry that padding.
			if (position == 0) { 
				layout.setPadding(0, (int)getResources().getDimension(R.dimen.action_bar_heigth), 0, 0);
			}else{
				layout.setPadding(0, 0, 0, 0);
			}
			return layout;
		}
	
			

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
			
			return messageInfos.size()+1;
		}

	};

	/**
	 * Keeps the given list itself, so later appends in resolveResult also change the caller's
	 * list.
	 */
	public void setData(ArrayList<MessageInfo> infos) {
		messageInfos = infos;
		notifyDataSetChanged();
	}

	/**
	 * Replaces the click handler set in Init, including its footer handling.
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		list_layout.setOnItemClickListener(onItemClickListener);
	}

	BaseActivity act;
	public ArrayList<MessageInfo> messageInfos = new ArrayList<MessageInfo>();

	public void notifyDataSetChanged() {
		adapter.notifyDataSetChanged();
		

	}
}
