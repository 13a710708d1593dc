/*
 * Bottom-anchored dialog that previews six photo filters in a horizontal strip and applies the
 * chosen one to a full bitmap. setBitmap builds the six rounded thumbnails in bits, drops the
 * cached cells and shows the dialog, and the adapter then builds and caches one cell per position
 * in views. getBitmap applies a filter by index and records it in type, and notifyDataSetChanged
 * recolors the cached labels so that index stands out. The index order is shared by bits, msgs,
 * and the filter branches in setBitmap and getBitmap.
 */
package com.melvonix.exchange.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvonix.exchange.R;
import com.melvonix.exchange.app.App;
import com.melvonix.exchange.pojos.SessionInfo;
import com.melvonix.exchange.utils.ImageUtil;
import com.melvonix.exchange.utils.ImageUtils;
import com.melvonix.exchange.utils.Utils;

import java.util.HashMap;

public class NDWindow extends Dialog {
	
	private Context context;
	/**
	 * The array length fixes the adapter count at six, and a null entry yields a cell with no
	 * label.
	 */
	private Bitmap[] bits = new Bitmap[6];
	private String[] msgs = new String[]{"原图","泛黄","记忆","LOMO","灰色","黑白"};
	private HorizontalListView mListView;
	private SessionsListAdapter mListAdapter;
	/**
	 * Thumbnail edge in dp, converted to pixels at each use.
	 */
	private int imageHeigth = 46;
	/**
	 * Index of the highlighted filter; -1 means no label is highlighted.
	 */
	private int type = -1;
	/**
	 * Built cells keyed by position. notifyDataSetChanged recolors these cells in place, without
	 * rebuilding them.
	 */
	HashMap<Integer, LinearLayout> views = new HashMap<Integer, LinearLayout>();
	public NDWindow(Context context) {
		super(context);
		this.context = context;
		Init();
	}

	private void Init() {
		setCanceledOnTouchOutside(true);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The default dialog background is replaced by a drawable with no bitmap, so only the
		// black strip is drawn.
		getWindow().setBackgroundDrawable(new BitmapDrawable());
		mListView = new HorizontalListView(getContext());
		mListView.setBackgroundColor(Color.BLACK);
		mListView.setLayoutParams(new LinearLayout.LayoutParams(Utils.getWidthPixels(context), Utils.dipTopx(context, 72)));
		mListAdapter = new SessionsListAdapter();
		mListView.setAdapter(mListAdapter);
		setContentView(mListView, new LinearLayout.LayoutParams(Utils.getWidthPixels(context), Utils.dipTopx(context, 72)));
		getWindow().setWindowAnimations(R.style.ndAnimation);
		// Sets no dimming behind the dialog and pins it to the bottom edge, 72dp tall and
		// screen-wide.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount=0.0f;
		lp.gravity = Gravity.BOTTOM;
		getWindow().setAttributes(lp);
	}
	
	public void setBitmap(Bitmap bit) {
		// A null bitmap changes nothing and does not show the dialog.
		if (bit != null) {
			// Each filter gets its own freshly scaled copy of the input, so one filter's output
			// never feeds another.
			bits[0] = ImageUtils.small(bit, Utils.dipTopx(context, imageHeigth));
			bits[1] = ImageUtil.oldRemeber(ImageUtils.small(bit, Utils.dipTopx(context, imageHeigth)));
			bits[2] = ImageUtil.memory(ImageUtils.small(bit, Utils.dipTopx(context, imageHeigth)));
			bits[3] = ImageUtil.filter(ImageUtils.small(bit, Utils.dipTopx(context, imageHeigth)));
			bits[4] = ImageUtil.toGrayscale(ImageUtils.small(bit, Utils.dipTopx(context, imageHeigth)));
			bits[5] = ImageUtil.comic(ImageUtils.small(bit, Utils.dipTopx(context, imageHeigth)));
			
			bits[0] = ImageUtils.getRoundedCornerBitmap(bits[0], Utils.dipTopx(context, imageHeigth), true);
			bits[1] = ImageUtils.getRoundedCornerBitmap(bits[1], Utils.dipTopx(context, imageHeigth), true);
			bits[2] = ImageUtils.getRoundedCornerBitmap(bits[2], Utils.dipTopx(context, imageHeigth), true);
			bits[3] = ImageUtils.getRoundedCornerBitmap(bits[3], Utils.dipTopx(context, imageHeigth), true);
			bits[4] = ImageUtils.getRoundedCornerBitmap(bits[4], Utils.dipTopx(context, imageHeigth), true);
			bits[5] = ImageUtils.getRoundedCornerBitmap(bits[5], Utils.dipTopx(context, imageHeigth), true);
			// The cache is cleared before the refresh so that every cell is rebuilt with the new
			// thumbnails and labels.
			views.clear();
			mListAdapter.notifyDataSetChanged();
			show();
		} 
	}
	
	// applies the filter at the given index; returns null if filtering fails
	public Bitmap getBitmap(Bitmap bit, int type) {
		try{
			// Index 0 or any value outside 1 to 5 returns the input unchanged but is still
			// recorded as type.
			if (type == 1) bit = ImageUtil.oldRemeber(bit);
			if (type == 2) bit = ImageUtil.memory(bit);
			if (type == 3) bit = ImageUtil.filter(bit);
			if (type == 4) bit = ImageUtil.toGrayscale(bit);
			if (type == 5) bit = ImageUtil.comic(bit);
			// type is updated only when no filter throws. On an exception the previous highlight
			// index stays and null is returned.
			this.type  = type;
		}catch(Exception e){
			return null;
		}
		return bit;
	}
	public void notifyDataSetChanged(){
		for (Integer index : views.keySet()) {
			// Only cells that were built with a label have two children, so image-only cells are
			// skipped.
			if (views.get(index).getChildCount() == 2){
				TextView text = (TextView) views.get(index).getChildAt(1);
				if (type == index){
					text.setTextColor(Color.rgb(254, 212, 109));
				} else {
					text.setTextColor(Color.WHITE);
				}
			}
		}
	}
	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		mListView.setOnItemClickListener(onItemClickListener);
	}

	class SessionsListAdapter extends BaseAdapter {
		public SessionsListAdapter() {
		}

		@Override
		public int getCount() {
			return bits.length;
		}

		@Override
		public SessionInfo getItem(int position) {
			return App.getInstance().sessions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// A cell is built once per bitmap. Later calls return it unchanged until setBitmap
			// clears the cells, so its image and label reflect the current bits.
			if (views.containsKey(position)){
				view = views.get(position);
			} else {
				LinearLayout Layout = new LinearLayout(getContext());
				// Each cell is a 72dp square holding a 46dp image, offset 13dp from the left and
				// 6dp from the top, with a label below when a bitmap exists.
				Layout.setLayoutParams(new ViewGroup.LayoutParams(Utils.dipTopx(context, 72), Utils.dipTopx(context, 72)));
				Layout.setOrientation(LinearLayout.VERTICAL);
				Layout.setGravity(Gravity.CLIP_VERTICAL);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utils.dipTopx(context, imageHeigth), Utils.dipTopx(context, imageHeigth));
				params.leftMargin = Utils.dipTopx(context, 13);
				params.topMargin = Utils.dipTopx(context, 6);
				ImageView img = new ImageView(context);
				img.setLayoutParams(params);
				Layout.addView(img);
				if (bits[position] != null){
					img.setImageBitmap(bits[position]);
					
					TextView text = new TextView(getContext());
					text.setLayoutParams(new LinearLayout.LayoutParams(Utils.dipTopx(context, 72), LinearLayout.LayoutParams.WRAP_CONTENT));
					text.setGravity(Gravity.CENTER);
					// The selected index gets the highlight color and the others are white, the
					// same rule notifyDataSetChanged applies to cached cells.
					if (type == position){
						text.setTextColor(Color.rgb(254, 212, 109));
					} else {
						text.setTextColor(Color.WHITE);
					}
					text.setTextSize(14);
					text.setText(msgs[position]);
					Layout.addView(text);
				}
				views.put(position, Layout);
				view = Layout;
			}
			return view;
		}
	}

}
