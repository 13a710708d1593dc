/*
 * Shows a pull-down list of photo cards, one per MediaInfo in the shared mediaInfo list, which
 * setData replaces and the row handlers change in place. The adapter's getView fills each card's
 * photo, counts, description and place/date line, then setClickListener rewires the like, comment
 * and menu buttons for that position on every bind, because rows are recycled. A like flips the
 * local MediaInfo and is reported through SendParamsUtil, and the comment button opens
 * ImageBrowserActivity. The menu either deletes the user's own photo after a confirmation or
 * reports or dislikes someone else's; both paths remove the row locally and refresh the adapter.
 */
package com.melvonix.exchange.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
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
import com.melvonix.exchange.db.ImDao;
import com.melvonix.exchange.pojos.MediaInfo;
import com.melvonix.exchange.pojos.params.MediaManageParams;
import com.melvonix.exchange.ui.BaseActivity;
import com.melvonix.exchange.ui.ImageBrowserActivity;
import com.melvonix.exchange.utils.AsyncLoadImage;
import com.melvonix.exchange.utils.CMessage;
import com.melvonix.exchange.utils.PopupWindowUtil;
import com.melvonix.exchange.utils.SendParamsUtil;
import com.melvonix.exchange.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class FindView extends RelativeLayout {
	private BaseActivity context;
	/**
	 * The adapter and all click handlers read this list directly. setData swaps in the caller's
	 * list object, so rows change only after notifyDataSetChanged runs.
	 */
	public List<MediaInfo> mediaInfo = new ArrayList<MediaInfo>();
	public PullDownListView list_layout;
	public int page;
	public FindView(BaseActivity context) {
		super(context);
		this.context = context;
		Init();
	}
	
	public void setData(List<MediaInfo> mediaInfo) {
		this.mediaInfo = mediaInfo;
		notifyDataSetChanged();
	}
	/**
	 * getCount follows mediaInfo.size(), while getItem returns null and getItemId returns 0, so
	 * item-click listeners have to look rows up in mediaInfo by position themselves.
	 */
	BaseAdapter adapter = new BaseAdapter() {
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			RelativeLayout layout;
			// Only freshly inflated cards get the photo height of screen width minus 80dp;
			// recycled cards keep the params they were given when first inflated.
			if (convertView == null) {
				layout = (RelativeLayout) RelativeLayout.inflate(getContext(), R.layout.find_item, null);
				LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getWidthPixels(getContext())-Utils.dipTopx(getContext(), 80));
				layout.findViewById(R.id.take_picture).setLayoutParams(lp1);
			} else {
				layout = (RelativeLayout) convertView;
			}
			final ImageView take_picture = (ImageView) layout.findViewById(R.id.take_picture);
			final ImageView img_instant = (ImageView) layout.findViewById(R.id.img_instant);
			TextView text = (TextView) layout.findViewById(R.id.text);
			TextView place = (TextView) layout.findViewById(R.id.place);
			TextView like_count = (TextView) layout.findViewById(R.id.like_count);
			TextView comment_count = (TextView) layout.findViewById(R.id.comment_count);
			final MediaInfo info = mediaInfo.get(position);
			img_instant.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					img_instant.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.zoom));
					CMessage.Show(getContext(), "这是一张即拍即传的照片");
				}
			});
			// INVISIBLE rather than GONE keeps the badge's space, so the card layout is the same
			// with or without it.
			if (info.instant){
				img_instant.setVisibility(View.VISIBLE);
			} else {
				img_instant.setVisibility(View.INVISIBLE);
			}
			
			setText(like_count, info.like_count);
			setText(comment_count, info.comment_count);
			if (!Utils.isEmpty(info.desc)) {
				text.setText(info.desc);
				text.setVisibility(View.VISIBLE);
			} else {
				text.setVisibility(View.GONE);
			}
			
			// Builds the place line as the simplified address plus a separator, then the date. An
			// address and a date give "<place> . <date>", an empty address gives just the date,
			// and date 0 leaves only the address part or an empty text.
			String p = Utils.analyzeAddressSimple(info.address);
			if (!Utils.isEmpty(p)) {
				p += " . ";
			} else {
				p = "";
			}
			if (info.date > 0) {
				place.setText(p + Utils.timeAmicable(info.date, "MM月dd"));
			} else {
				place.setText(p);
			}
			final String loadUrl=info.path;
			final String savePath=UriConfig.getTakeImageSavePath(info.id);
			
			// Loads the full image path into a square of screen width minus 20dp and caches it at
			// a save path keyed by the media id.
			AsyncLoadImage.getInstance(getContext()).loadImageSquare(take_picture, loadUrl, savePath,  Utils.getWidthPixels(getContext())-Utils.dipTopx(getContext(), 20),false);
			// Listeners are rebound on every bind, so a recycled card always acts on its current
			// position rather than on the row it showed before.
			setClickListener(layout, position);
			return layout;
		}
		
		@Override
		public long getItemId(int arg0) {
			return 0;
		}
		
		@Override
		public Object getItem(int arg0) {
			return null;
		}
		
		@Override
		public int getCount() {
			return mediaInfo.size();
		}
	};
	
	private void Init() {
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		list_layout = new PullDownListView(context);
		list_layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		ListView listView = list_layout.mListView;
		listView.setFastScrollEnabled(false);
		listView.setSelector(R.drawable.transblock);
		listView.setAdapter(adapter);
		addView(list_layout);
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		list_layout.setOnItemClickListener(listener);
	}
	public void notifyDataSetChanged(){
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Index of the last row whose comment button was tapped. It is public and stays -1 until such
	 * a tap.
	 */
	public int clickIndex = -1;
	private void setClickListener(final RelativeLayout layout, final int index) {
		final MediaInfo info = mediaInfo.get(index);
		View praiseLayout = layout.findViewById(R.id.praise_layout);
		View commentLayout = layout.findViewById(R.id.comment_layout);
		final ImageView praiseImage = (ImageView) layout.findViewById(R.id.praise);
		// The icon is reset first because a recycled card may still show the previous row's liked
		// state.
		praiseImage.setImageResource(R.drawable.praise_no_small);
		final TextView likeCountText = (TextView) layout.findViewById(R.id.like_count);
		if (info.appraise){
			praiseImage.setImageResource(R.drawable.praised_small);
		}
		
		// toggle the like state locally and report it
		praiseLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the like on the shared MediaInfo and changes like_count by one, then
				// redraws the count and sends the updated info. For example, 1000 likes plus one
				// becomes 1001, which setText shows as "1k".
				if (!info.appraise) {
					info.appraise = true;
					info.like_count ++ ;
					praiseImage.setImageResource(R.drawable.praised_small);
				} else {
					info.appraise = false;
					info.like_count --;
					praiseImage.setImageResource(R.drawable.praise_no_small);
				}
				setText(likeCountText, info.like_count);
				praiseImage.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.zoom));
				SendParamsUtil.appraise(context, info);
			}
		});
		commentLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clickIndex = index;
				ArrayList<String> paths = new ArrayList<String>();
				paths.add(mediaInfo.get(index).path);
				// The tapped MediaInfo is written to the local ImDao before the browser opens.
				// Only this one path is passed, at index 0.
				ImDao.getInstance(context).addMediaInfo(mediaInfo.get(index));
				Intent intent=null;
				// Own photos get the TITLE_DETAILED extra; otherwise the same activity opens
				// without it.
				if (App.getInstance().myUserInfo.uid.equals(mediaInfo.get(index).uid)){
					intent = new Intent(context, ImageBrowserActivity.class);
					intent.putExtra("TITLE_DETAILED", true);
				} else {
					intent = new Intent(context, ImageBrowserActivity.class);
				}
				intent.putExtra("currentItem", 0);
				intent.putExtra("PATHS", paths);
				context.startActivity(intent);
				context.overridePendingTransition(R.anim.act_in, R.anim.act_null);
			}
		});
		layout.findViewById(R.id.menu).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				// The popup gets two labels, and its handler receives the tapped item view, whose
				// Integer tag tells the items apart.
				PopupWindowUtil.showPopUp(getContext(), v, null, new String[]{"举报","移除"}, new OnClickListener() {
					
					@Override
					public void onClick(View view) {
						// own photo: confirm and delete; otherwise the popup item tag selects report (0) or dislike (1)
						if (mediaInfo.get(index).uid.equals(App.getInstance().myUserInfo.uid)){
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
			                builder.setMessage("确定要删除这张照片？");
			                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface dialog, int which) {
			                    	dialog.dismiss();
			                    	// The delete request carries action "delete" and the media id.
			                    	// The row is removed locally right away, without waiting for a
			                    	// reply.
			                    	MediaManageParams params = new MediaManageParams();
			            			params.action = "delete";
			            			params.ids = mediaInfo.get(index).id;
			            			context.sendParamsMessage(params);
			            			mediaInfo.remove(index);
			            			notifyDataSetChanged();
			                    }
			                });
			                builder.setNegativeButton("不", new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface dialog, int which) {
			                        dialog.dismiss();
			                    }
			                });
			                builder.create().show();
						} else {
							// A tag other than 0 or 1 sends nothing but still removes the row
							// below.
							int tag = (Integer) view.getTag();
							if (tag == 0){
								SendParamsUtil.report(context, mediaInfo.get(index).id, "report");
								
							} else if (tag == 1){
								SendParamsUtil.dislike(context, mediaInfo.get(index));
							}
							mediaInfo.remove(index);
		        			notifyDataSetChanged();
						}
					}
				});
			}
		});
		
	}
	
	/**
	 * Counts above 1000 are shown in thousands with at most one decimal. For example, 1500 becomes
	 * "1.5k", 12345 becomes "12.3k", and exactly 1000 stays "1000".
	 */
	private void setText(TextView textView, int count) {
		if (count > 1000) {
			DecimalFormat df = new DecimalFormat("#.#");
			double d = ((double)count) / 1000.0;
			String s = String.valueOf(df.format(d));
			textView.setText(s+"k");
		} else {
			textView.setText(String.valueOf(count));
		}
	}
}
