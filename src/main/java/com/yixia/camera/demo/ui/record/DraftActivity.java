/*
 * Lists recorded video drafts, which are stored as one semicolon-separated path string in shared
 * preferences, and hands the chosen draft back to the calling activity. On creation, InitData
 * drops entries whose .mp4 file or matching .jpg cover is missing or empty, writes the pruned
 * string back and fills paths, which the adapter reads for each row. Tapping a row returns the
 * video and cover paths with RESULT_CODE and finishes. Tapping a thumbnail opens
 * VideoPlayerActivity. The static helpers read, overwrite, append to and remove from the same
 * "Draft" key.
 */
package com.yixia.camera.demo.ui.record;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvonix.exchange.utils.AsyncLoadImage;
import com.melvonix.exchange.utils.Utils;
import com.yixia.camera.demo.R;

import java.io.File;
import java.util.ArrayList;

public class DraftActivity extends Activity {

	/**
	 * Holds the draft paths that passed InitData's checks, in stored order. List positions index
	 * straight into it.
	 */
	ArrayList<String> paths = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_media_draft);
		findViewById(R.id.titleLeft).setOnClickListener(onClickListener);
		findViewById(R.id.titleRight).setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.titleText)).setText("草稿箱");

		// Runs before the adapter is attached, so getCount already sees the filtered paths when
		// the list first lays out.
		InitData();

		ListView listView = (ListView) findViewById(R.id.list);
		listView.setDividerHeight(0);
		listView.setFastScrollEnabled(true);
		listView.setFooterDividersEnabled(true);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The cover path is derived by swapping the extension, so /a/v.mp4 becomes
				// /a/v.jpg, the same rule InitData used to check the cover exists.
				String mCoverPath = paths.get(position).replace(".mp4", ".jpg");
				Intent intent = new Intent();
				intent.putExtra("VIDEO_PATH", paths.get(position));
				intent.putExtra("VIDEO_IMG", mCoverPath);
				setResult(RESULT_CODE, intent);
				finish();

			}
		});

	}

	// Keeps only drafts whose video and cover image still exist and stores the cleaned list back
	private void InitData() {
		String Draft = getDraft(this);
		// A stored string with a leading or doubled ";" yields empty pieces, which the emptiness
		// test below skips.
		String datas[] = Draft.split(";");

		StringBuffer sb = new StringBuffer();

		if (datas != null)
			for (String path : datas) {
				if (!Utils.isEmpty(path)) {
					File f = new File(path);
					File fileImg = new File(path.replace(".mp4", ".jpg"));

					if (f.exists() && f.length() > 0 && fileImg.exists()
							&& fileImg.length() > 0) {
						paths.add(path);
						sb.append(path + ";");
					}
				}
			}
		// Overwrites the stored string with only the surviving paths, each ending in ";" as
		// addDraft writes them, so stale entries vanish from later reads.
		setDraft(DraftActivity.this, sb.toString());

	}

	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (view == findViewById(R.id.titleLeft))
				finish();
		}
	};

	BaseAdapter adapter = new BaseAdapter() {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final String path = paths.get(position);
			// A recycled row is reused as is, so the thumbnail listener is set again on every call
			// to capture this position's path.
			LinearLayout layout = (LinearLayout) convertView;
			if (layout == null) {
				layout = (LinearLayout) LayoutInflater.from(DraftActivity.this).inflate(R.layout.darft_item, null);
			}
			ImageView img = (ImageView) layout.findViewById(R.id.img);
			img.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startActivity(new Intent(DraftActivity.this,
							VideoPlayerActivity.class).putExtra("MEDIA_PATH",
							path));
				}
			});
			
			TextView title = (TextView) layout.findViewById(com.melvonix.exchange.R.id.title);
			TextView describe = (TextView) layout.findViewById(R.id.describe);

			AsyncLoadImage.getInstance(DraftActivity.this).loadImage(img, "",
					path.replace(".mp4", ".jpg"), 256 * 1024, true);

			File f = new File(path);
			title.setText(Utils.timeToString(f.lastModified(),
					"yyyy年MM月dd日 HH:mm", false));
			// Shows the size in whole kilobytes by integer division, so 1,500,000 bytes displays
			// as 1464KB.
			describe.setText(f.length() / 1024 + "KB");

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
			return paths.size();
		}
	};

	public static String getDraft(Context context) {
		SharedPreferences shareData = context.getSharedPreferences("melvonix", 0);
		return shareData.getString("Draft", "");
	}

	public static void setDraft(Context context, String name) {
		SharedPreferences shareData = context.getSharedPreferences("melvonix", 0);
		SharedPreferences.Editor editor = shareData.edit();
		editor.putString("Draft", name);
		editor.commit();
	}

	public static void removeDraft(Context context, String path) {
		String draft = getDraft(context);
		// Removes the path text but leaves its ";" separator, which produces an empty piece that
		// InitData later discards.
		draft = draft.replace(path, "");
		SharedPreferences shareData = context.getSharedPreferences("melvonix", 0);
		SharedPreferences.Editor editor = shareData.edit();
		editor.putString("Draft", draft);
		editor.commit();
	}

	public static void addDraft(Context context, String path) {
		String draft = getDraft(context);
		// Appends only when the path text is not already present anywhere in the string. This
		// keeps repeated calls from duplicating an entry.
		if (!draft.contains(path)) {
			draft = draft + path + ";";
			SharedPreferences shareData = context.getSharedPreferences("melvonix",
					0);
			SharedPreferences.Editor editor = shareData.edit();
			editor.putString("Draft", draft);
			editor.commit();
		}
	}

	/**
	 * The result code sent with the chosen draft, so the caller can recognise the returned intent.
	 */
	public static final int RESULT_CODE = 1012;

}
