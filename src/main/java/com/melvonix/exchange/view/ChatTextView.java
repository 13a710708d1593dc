/*
 * A text view whose long press, when it has text, opens a dialog whose only item copies that text
 * to the clipboard and shows a toast. The listener stores the dialog in alertDialog, which
 * onTouchEvent reads to decide whether to swallow touches.
 */
package com.melvonix.exchange.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.melvonix.exchange.utils.CMessage;
import com.melvonix.exchange.utils.Utils;

public class ChatTextView extends TextView {

	public ChatTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				if (!Utils.isEmpty(getText().toString())) {
					alertDialog = new AlertDialog.Builder(getContext()).setTitle("请选择操作").setItems(new String[]{"复制消息"}, new DialogInterface.OnClickListener() {  
					    public void onClick(DialogInterface dialog, int which) {
					    	 dialog.dismiss();
					    	 CMessage.Show(getContext(), "复制成功");
				            ClipboardManager clip = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE); 
				            clip.setText(getText().toString());
					    }
					}).setNegativeButton("取消", null).create();
					alertDialog.show();
				}
				// Returning false leaves the long click unconsumed by this listener.
				return false;
			}
		});
		
		
	}
	/**
	 * Stays null until the first long press on non-empty text, so onTouchEvent falls through to
	 * normal handling before then.
	 */
	AlertDialog alertDialog;
	// 对话框显示时拦截触摸事件
	public boolean onTouchEvent(MotionEvent event) {  
		boolean ret = false;
		try {
			if(alertDialog != null && alertDialog.isShowing()){
				// The event is reported as handled without reaching super, so the view takes no
				// press or click from it.
				ret = true;
			}else{
				ret = super.onTouchEvent(event);
			}
		} catch (Exception e) {
			// Any exception from the default handling becomes a toast and the event is reported as
			// unhandled.
			CMessage.Show(getContext(), "链接出错");
		}
		return ret;
	}


}
