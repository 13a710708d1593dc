/*
 * Builds the app's pop-up UI from Android dialogs and a PopupWindow: two menu dialogs anchored
 * near the top-right, a dropdown item list, a square card for an exchange partner, a square card
 * for any user profile, and a bottom sheet for picking a photo source. Each card is a local Dialog
 * subclass that fills its layout in onCreate and sizes its own window there. Callers get taps back
 * through the listener they pass in. Most menu entries report their index as the `which` argument
 * or as an Integer tag set on the tapped view just before the listener runs.
 */
package com.melvonix.exchange.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvonix.exchange.R;
import com.melvonix.exchange.app.App;
import com.melvonix.exchange.app.UriConfig;
import com.melvonix.exchange.info.ExchangeInfo;
import com.melvonix.exchange.lbs.GeoUtils;
import com.melvonix.exchange.pojos.UserInfo;
import com.melvonix.exchange.ui.ChatActivity;
import com.melvonix.exchange.ui.UserActivity;

public class PopupWindowUtil {
	
	/**
	 * Shows an icon-and-text menu dialog whose rows come from the parallel arrays strs and icons.
	 * Icons must have at least strs.length entries, or getView throws when it reaches a missing
	 * index. The tapped row's position reaches onClickListener as `which`.
	 */
	public static void showMenu(final Context context, final String[] strs, final int[] icons, final DialogInterface.OnClickListener onClickListener){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		BaseAdapter adapter = new BaseAdapter(){
			@Override
			public int getCount() {
				return strs.length;
			}
			@Override
			public Object getItem(int arg0) {
				return null;
			}
			@Override
			public long getItemId(int arg0) {
				return 0;
			}
			@Override
			public View getView(int position, View arg1, ViewGroup arg2) {
				// A fresh row view is inflated on every call; the recycled view passed in as arg1
				// is ignored.
				View view = LayoutInflater.from(context).inflate(R.layout.item_popup_menu, null);
				
				ImageView item_icon = (ImageView)view.findViewById(R.id.item_icon);
				TextView item_text = (TextView)view.findViewById(R.id.item_text);
				item_icon.setImageResource(icons[position]);
				item_text.setText(strs[position]);
				
				return view;
			}
		};
		builder.setAdapter(adapter, onClickListener);
		
        final AlertDialog dialog = builder.create();   
		// The attributes are edited after show(), and onWindowAttributesChanged pushes them to the
		// window that is already on screen.
		dialog.show();
		WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
		// The width is 61.8% of the screen, truncated to an int; a 1080 px wide screen gives 667
		// px. The dialog sits 48dp below the top edge, against the right edge.
		layoutParams.width = (int) (Utils.getWidthPixels(context) * 0.618f);
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.y = Utils.dipTopx(context, 48);
		layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
		dialog.onWindowAttributesChanged(layoutParams);
	}
	
	/**
	 * Shows a text-only menu placed like the icon overload. The wrapper listener closes the dialog
	 * first, then forwards the same dialog and item index to the caller's listener.
	 */
	public static void showMenu(final Context context, String[] strs, final DialogInterface.OnClickListener onClickListener){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		builder.setItems(strs, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				onClickListener.onClick(dialog, which);
			}
		});
		
        final AlertDialog dialog = builder.create();   
		dialog.show();
		WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
		layoutParams.width = (int) (Utils.getWidthPixels(context) * 0.618f);
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.y = Utils.dipTopx(context, 48);
		layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
		dialog.onWindowAttributesChanged(layoutParams);
	}
	
	/**
	 * Pops up a vertical list of items at xy (window coordinates), or below anchor when xy is
	 * null. Each item view carries its index as an Integer tag; a tap closes the popup and hands
	 * the item view to onClickListener.
	 */
	public static void showPopUp(Context context, View anchor, int[] xy, String[] items, final View.OnClickListener onClickListener) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(0xee333333);
		final PopupWindow popup = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// Each item gets 24dp of horizontal padding and 12dp of vertical padding.
		int padding = Utils.dipTopx(context, 12);
		for (int i = 0; i < items.length; i++) {
			TextView item = new TextView(context);
			item.setText(items[i]);
			item.setTextColor(Color.WHITE);
			item.setTextSize(16);
			item.setPadding(padding * 2, padding, padding * 2, padding);
			item.setTag(i);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popup.dismiss();
					onClickListener.onClick(v);
				}
			});
			layout.addView(item);
		}
		// A background lets a touch outside the popup close it.
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		if (xy != null) {
			popup.showAtLocation(anchor, Gravity.NO_GRAVITY, xy[0], xy[1]);
		} else {
			popup.showAsDropDown(anchor);
		}
	}

	/**
	 * Shows a square card for the other party of an exchange (user_info02) in one of three states.
	 * If both handclasp timestamps are set, the card offers chat and profile, and taps open those
	 * activities directly. If state is non-zero, the card shows why the exchange ended and hides
	 * the buttons. Otherwise the exchange is still running, and taps go to onClickListener with
	 * tag 0 (bt01), 1 (bt02) or 2 (head_img).
	 */
	public static void showUserChoose(final Context context, final ExchangeInfo exchangeInfo, final View.OnClickListener onClickListener){
		class PicTypeDialog extends Dialog implements View.OnClickListener{

			private int layoutid;
			public PicTypeDialog(Context context, int layoutid) {
				super(context, R.style.dialog);
				this.layoutid = layoutid;
				getWindow().setGravity(Gravity.CENTER);
			}

			@Override
			protected void onCreate(Bundle savedInstanceState) {
				setContentView(layoutid);
				WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
				windowManager.getDefaultDisplay();
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				// The square side is the screen width minus 32dp, capped at 328dp. At density 3 on
				// a 1440 px screen, 1440 - 96 = 1344 exceeds 984, so both width and height become
				// 984 px.
				int w = Utils.getWidthPixels(getContext()) - Utils.dipTopx(getContext(), 32);
				if (w > Utils.dipTopx(getContext(), 328)) {
					w = Utils.dipTopx(getContext(), 328);
				}
				lp.width = w;
				lp.height = w;
				getWindow().setAttributes(lp);

				findViewById(R.id.bt01).setOnClickListener(this);
				findViewById(R.id.bt02).setOnClickListener(this);
				findViewById(R.id.head_img).setOnClickListener(this);
				
				TextView bt01 = (TextView)findViewById(R.id.bt01);
				TextView bt02 = (TextView)findViewById(R.id.bt02);
				TextView text_hint = (TextView)findViewById(R.id.text_hint);
				TextView text_hint02 = (TextView)findViewById(R.id.text_hint02);
				TextView text_name = (TextView)findViewById(R.id.text_name);
				TextView text_distance = (TextView)findViewById(R.id.text_distance);
				ImageView head_img = (ImageView)findViewById(R.id.head_img);
				
				UserInfo userInfo = exchangeInfo.user_info02;
				
				// Builds an HTML fragment, rendered through Html.fromHtml into text_distance, that
				// shows how long the exchange has lasted.
				StringBuffer timeStr = new StringBuffer();
				timeStr.append("我们交换了 ");
				if (exchangeInfo.begin_timestamp > 0) {
					long begin_timestamp = exchangeInfo.begin_timestamp;
					long end_timestamp = exchangeInfo.end_timestamp;
					if (end_timestamp == 0) {
						// An open exchange (end 0) is measured up to now, with now taken in the
						// same unit as begin_timestamp.
						end_timestamp = (begin_timestamp < 2000000000) ? System.currentTimeMillis() / 1000 : System.currentTimeMillis();
					}
					long time = end_timestamp - begin_timestamp;
					// timestamps below this value are in seconds
					if (begin_timestamp < 2000000000) {
						time *= 1000;
					}
					// Example: begin 1600000000 s and end 90061 s later give time 90061000 ms.
					// That yields day 1, hour (3661000 / 3600000) = 1 and min (61000 / 60000) = 1.
					int day = (int) (time / (1000 * 60 * 60 * 24));
					int hour = (int) (time % (1000 * 60 * 60 * 24) / (1000 * 60 * 60));
					int min = (int) (time % (1000 * 60 * 60 * 24) % (1000 * 60 * 60) / (1000 * 60));
					// Only a gap under one minute shows as 1 minute.
					if (day == 0 && hour == 0 && min == 0) {
						min = 1;
					}
					// Days appear only when non-zero. Hours appear whenever days do, even as 0, so
					// 1 day 0 h 5 min keeps the hour field. Minutes are always appended.
					if (day > 0) {
						timeStr.append("<font><b>" + day +" </b></font><font>天</font>");
					}
					if (hour > 0 || day > 0) {
						timeStr.append("<font><b> " + hour +" </b></font><font>时</font>");
					}
					timeStr.append("<font><b> " + min +" </b></font><font>分钟</font>");
				} else {
					// A begin_timestamp of 0 or less shows a plain 00:00 instead of a duration.
					timeStr.append("00:00");
				}
				
				String distanceStr = "";
				// A latitude of 0 on either side counts as unknown and leaves distanceStr empty.
				// Otherwise the computed distance is divided by 1000, truncated and labelled in
				// kilometres.
				if (userInfo.lat != 0 && App.getInstance().myUserInfo.lat != 0) {
					int d = (int) (GeoUtils.DistanceOfTwoPoints(userInfo.lon, userInfo.lat, App.getInstance().myUserInfo.lon, App.getInstance().myUserInfo.lat, GeoUtils.GaussSphere.Beijing54)/1000.0);
					distanceStr = "我们相距 " + d + " 公里";
				}
				
				// text_distance shows the duration by default. distanceStr replaces it only in the
				// running-exchange branch once a day has passed.
				text_distance.setText(Html.fromHtml(timeStr.toString()));
				
				text_name.setText("匿名");
				text_name.setVisibility(View.VISIBLE);
				if (exchangeInfo.user1_handclasp_timestamp > 0
						&& exchangeInfo.user2_handclasp_timestamp >0) {
					bt01.setText("聊天");
					bt02.setText("资料");
					text_hint.setVisibility(View.INVISIBLE);
					// A portrait thumbnail is loaded asynchronously and rounded at 48dp. Without
					// one, sex 1 gets one placeholder drawable and every other value gets the
					// other.
					if (!Utils.isEmpty(userInfo.getPortraitThumbnail())) {
						String loadUrl = userInfo.getPortraitThumbnail();
			            String savePath = UriConfig.getThumbnaiSavePath(userInfo.getPortraitDefault());
			            AsyncLoadImage.getInstance(getContext()).loadImageRounded(head_img, loadUrl, savePath, Utils.dipTopx(getContext(), 48), true);
					} else {
						if (userInfo.sex == 1) {
							head_img.setImageResource(R.drawable.miss_image);
						} else {
							head_img.setImageResource(R.drawable.mr_image);
						}
					}
					// Name precedence is nick, then the simplified address with a sex suffix when
					// sex > 0, then a fixed placeholder. If the address simplifies to an empty
					// string, the anonymous label set earlier stays.
					if (!Utils.isEmpty(userInfo.nick)) {
						text_name.setText(userInfo.nick);
					} else if (!Utils.isEmpty(userInfo.address)) {
						String address = Utils.analyzeAddressSimple(userInfo.address);
						if (!Utils.isEmpty(address)) {
							if (userInfo.sex > 0) {
								text_name.setText(address + " , "+(userInfo.sex == 1?"女":"男"));
							} else {
								text_name.setText(address);
							}
						}
					} else {
						text_name.setText("火星");
					}
				} else if (exchangeInfo.state != 0){
					bt01.setVisibility(View.INVISIBLE);
					bt02.setVisibility(View.INVISIBLE);
					text_hint.setVisibility(View.INVISIBLE);
					text_hint02.setVisibility(View.VISIBLE);
					String finishStr = "<font>我们的交换<b> 结束 </b>了</font>";
					if (exchangeInfo.user1_farewell_timestamp > 0) {
						finishStr = "<font>我选择了</font><font><b> 道别 </b></font><font>,交换结束了</font>";
					} else if (exchangeInfo.user2_farewell_timestamp > 0) {
						finishStr = "<font>对方选择了</font><font><b> 道别 </b></font><font>,交换结束了</font>";
					} else if (exchangeInfo.user1_handclasp_timestamp > 0 && exchangeInfo.user2_handclasp_timestamp >0) {
						finishStr = "<font><b> 握手 </b></font><font>成功,交换结束了</font>";
					} else {
						// 20 days, in milliseconds or seconds depending on the timestamp unit
						if (exchangeInfo.end_timestamp - exchangeInfo.begin_timestamp > ((exchangeInfo.end_timestamp > 2000000000)? (3600l*24*1000*20):(3600*24*20)))
						{
							finishStr = "<font><b> 20 </b></font><font>天到了,交换结束了</font>";
						}
					}
					
					text_hint02.setText(Html.fromHtml(finishStr));
					
				} else {
					// Once user1 has handclasped, bt02 is disabled and relabelled so the handclasp
					// cannot be sent again.
					if (exchangeInfo.user1_handclasp_timestamp > 0) {
						bt02.setEnabled(false);
						bt02.setText("已握手");
						bt02.setTextColor(context.getResources().getColor(R.color.text_gray_alpha));
					}
					
					// begin_timestamp is converted to milliseconds with the same seconds threshold
					// used above, so it can be compared with System.currentTimeMillis().
					long begin_timestamp = exchangeInfo.begin_timestamp;
					if (begin_timestamp < 2000000000) {
						begin_timestamp *= 1000;
					}
					// During the first 86400000 ms (one day), bt02 stays disabled and the hint
					// says when the choice unlocks.
					if (System.currentTimeMillis()  - begin_timestamp < 86400000L)
					{
						text_hint.setText("提示：交换1天后，可选择“握手”或“道别”");
						bt02.setEnabled(false);
						bt02.setTextColor(context.getResources().getColor(R.color.text_gray_alpha));
					} else {
						text_hint.setText("提示：如果我们交换到20天，关系也会自动结束");
						if (!Utils.isEmpty(distanceStr)) {
							text_distance.setText(distanceStr);
						}
					}
				}
				super.onCreate(savedInstanceState);
			}
			
			@Override
			public void onClick(View v) {
				// The card closes before the tap is handled. Any tag is set on the view just
				// before the listener runs, so the listener must read it from v rather than from
				// v.getId().
				cancel();
				switch (v.getId()) {
				case R.id.head_img:
					if (exchangeInfo.user1_handclasp_timestamp > 0 && exchangeInfo.user2_handclasp_timestamp >0) {
						// With both handclasps done, the portrait and bt02 open the partner's
						// profile and bt01 opens chat, each passing the partner uid as the UID
						// extra.
						Intent intent = new Intent(getContext(), UserActivity.class);
						intent.putExtra("UID", exchangeInfo.user_info02.uid);
						getContext().startActivity(intent);
						break;
					}
					v.setTag(2);
					onClickListener.onClick(v);
					break;
				case R.id.bt01:
					if (exchangeInfo.user1_handclasp_timestamp > 0 && exchangeInfo.user2_handclasp_timestamp >0) {
						Intent intent = new Intent(getContext(), ChatActivity.class);
						intent.putExtra("UID", exchangeInfo.user_info02.uid);
						getContext().startActivity(intent);
						break;
					}
					v.setTag(0);
					onClickListener.onClick(v);
					break;
				case R.id.bt02:
					if (exchangeInfo.user1_handclasp_timestamp > 0 && exchangeInfo.user2_handclasp_timestamp >0) {
						Intent intent = new Intent(getContext(), UserActivity.class);
						intent.putExtra("UID", exchangeInfo.user_info02.uid);
						getContext().startActivity(intent);
						break;
					}
					v.setTag(1);
					onClickListener.onClick(v);
					break;
				default:
					break;
				}
			}
			
		}
		
		PicTypeDialog dialog = new PicTypeDialog(context, R.layout.dialog_user_choose);
		dialog.show();
		
	}
	
	/**
	 * Shows a read-only square card for a user, with portrait, display name and distance, sized
	 * the same way as the exchange card.
	 */
	public static void showUserComment(final Context context, final UserInfo userInfo){
		class PicTypeDialog extends Dialog implements View.OnClickListener{

			private int layoutid;
			public PicTypeDialog(Context context, int layoutid) {
				super(context, R.style.dialog);
				this.layoutid = layoutid;
				getWindow().setGravity(Gravity.CENTER);
			}

			@Override
			protected void onCreate(Bundle savedInstanceState) {
				setContentView(layoutid);
				WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
				windowManager.getDefaultDisplay();
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				int w = Utils.getWidthPixels(getContext()) - Utils.dipTopx(getContext(), 32);
				if (w > Utils.dipTopx(getContext(), 328)) {
					w = Utils.dipTopx(getContext(), 328);
				}
				lp.width = w;
				lp.height = w;
				getWindow().setAttributes(lp);
				
				TextView view = (TextView)findViewById(R.id.text_hint);
				TextView text_name = (TextView)findViewById(R.id.text_name);
				TextView text_distance = (TextView)findViewById(R.id.text_distance);
				ImageView head_img = (ImageView)findViewById(R.id.head_img);
				
				
				String distanceStr = "";
				if (userInfo.lat != 0 && App.getInstance().myUserInfo.lat != 0) {
					int d = (int) (GeoUtils.DistanceOfTwoPoints(userInfo.lon, userInfo.lat, App.getInstance().myUserInfo.lon, App.getInstance().myUserInfo.lat, GeoUtils.GaussSphere.Beijing54)/1000.0);
					distanceStr = "我们相距 " + d + " 公里";
				}

				if (!Utils.isEmpty(userInfo.getPortraitThumbnail())) {
					String loadUrl = userInfo.getPortraitThumbnail();
		            String savePath = UriConfig.getThumbnaiSavePath(userInfo.getPortraitDefault());
		            AsyncLoadImage.getInstance(getContext()).loadImageRounded(head_img, loadUrl, savePath, Utils.dipTopx(getContext(), 48), true);
				} else {
					if (userInfo.sex == 1) {
						head_img.setImageResource(R.drawable.miss_image);
					} else {
						head_img.setImageResource(R.drawable.mr_image);
					}
				}
				if (!Utils.isEmpty(userInfo.nick)) {
					text_name.setText(userInfo.nick);
				} else if (!Utils.isEmpty(userInfo.address)) {
					String address = Utils.analyzeAddressSimple(userInfo.address);
					if (!Utils.isEmpty(address)) {
						if (userInfo.sex > 0) {
							text_name.setText(address + " , "+(userInfo.sex == 1?"女":"男"));
						} else {
							text_name.setText(address);
						}
					}
				} else {
					text_name.setText("火星");
				}
				
				// Distance follows the same rule as the exchange card, so the field is blank when
				// either latitude is 0.
				text_distance.setText(distanceStr);
				super.onCreate(savedInstanceState);
			}
			
			@Override
			public void onClick(View v) {
				cancel();
			}
			
		}
		
		PicTypeDialog dialog = new PicTypeDialog(context, R.layout.dialog_user_comment);
		dialog.show();
		
	}
	
	/**
	 * Opens the photo-source sheet for an Activity. Tag 0 starts the camera, writing to a fixed
	 * file URI, with request code 3022. Tag 1 opens a JPEG picker with request code 3021. Results
	 * come back to act.onActivityResult under those codes.
	 */
	public static void showCamera(final Activity act) {
		showCamera(act, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int which = ((Integer)v.getTag()).intValue();
				if(which == 0){
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse("file:///sdcard/TEMPIMG"));
					act.startActivityForResult(intent, 3022);
				}else if(which == 1){
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/jpeg");
					intent.putExtra("return-data", true);
					act.startActivityForResult(intent, 3021);
				}
			}
		});

	}
	
	/**
	 * Shows a bottom-aligned sheet with two choices and a cancel button. btn0 reports tag 0 and
	 * btn1 reports tag 1 to onClickListener; cancel only closes the sheet.
	 */
	public static void showCamera(final Context context, final View.OnClickListener onClickListener){
		class PicTypeDialog extends Dialog implements View.OnClickListener {

			private int layoutid;
			public PicTypeDialog(Context context, int layoutid) {
				super(context, R.style.dialog);
				this.layoutid = layoutid;
				getWindow().setGravity(Gravity.BOTTOM);
			}

			@Override
			protected void onCreate(Bundle savedInstanceState) {
				setContentView(layoutid);
				WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
				windowManager.getDefaultDisplay();
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				
		        // Only the width is set: the screen width minus 16dp, leaving an 8dp margin on
		        // each side. The height stays as the layout wraps it.
		        lp.width = Utils.getWidthPixels(getContext()) - Utils.dipTopx(getContext(), 16);
				getWindow().setAttributes(lp);
		        
				findViewById(R.id.btn0).setOnClickListener(this);
				findViewById(R.id.btn1).setOnClickListener(this);
				findViewById(R.id.btn_cancel).setOnClickListener(this);
				
				super.onCreate(savedInstanceState);
			}
			
			@Override
			public void onClick(View v) {
				cancel();
				switch (v.getId()) {
				case R.id.btn0:
					v.setTag(0);
					onClickListener.onClick(v);
					break;
				case R.id.btn1:
					v.setTag(1);
					onClickListener.onClick(v);
					break;
				case R.id.btn_cancel:
					dismiss();
					break;
				default:
					break;
				}
			}
			
		}
		
		PicTypeDialog dialog = new PicTypeDialog(context, R.layout.dialog_pic_type);
		dialog.show();
		
	}
		
}
