/*
 * Records or replays a drawing in PainView. When opened without extras, the user draws, and save
 * serializes the points into a comma string returned through setResult with RESULT_CODE. When
 * opened with extras, the bottom bar is hidden and the DATA string is parsed on a background
 * thread into point arrays and a scale; setData is then called on the UI thread. onDestroy stops
 * the view.
 */
package com.melvonix.exchange.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvonix.exchange.R;
import com.melvonix.exchange.utils.Utils;
import com.melvonix.exchange.view.PainView;

public class PainActivity extends BaseActivity {
	
	public static final int RESULT_CODE = 1024;
	
	private PainView painView;
	
	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Each click is matched by looking its view up again by id.
			if (v == findViewById(R.id.back_layout)) {
				finish();
			}else if (v == findViewById(R.id.action_layout)) {
				painView.play();
			}else if (v == findViewById(R.id.clean)) {
				painView.clean();
			}else if (v == findViewById(R.id.back)) {
				painView.back();
			}else if (v == findViewById(R.id.save)) {
				// Serialized as x,y,delay for each point, then view width and height. Two points give
				// "x0,y0,delay0,x1,y1,delay1,w,h".
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < painView.index; i++) {
					sb.append(String.valueOf(painView.x[i]));
					sb.append(",");
					sb.append(String.valueOf(painView.y[i]));
					sb.append(",");
					sb.append(String.valueOf(painView.delays[i]));
					sb.append(",");
				}
				sb.append(String.valueOf(painView.getWidth()));
				sb.append(",");
				sb.append(String.valueOf(painView.getHeight()));
				// A result is set only when at least one point was drawn; otherwise the activity
				// closes with no result.
				if(painView.index>0){
					Bundle bundle = new Bundle();
					bundle.putString("DATA", sb.toString());
					// Returns the caller's own intent, with DATA added.
					setResult(RESULT_CODE, getIntent().putExtras(bundle));
				}
				PainActivity.this.finish();
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_pain);
		painView = (PainView) findViewById(R.id.pain_view);
		((ImageView)findViewById(R.id.action_img)).setImageResource(R.drawable.thm_media_select_menu_movie_icon);
		((TextView)findViewById(R.id.title_text)).setText("绘画");
		if(getIntent().getExtras()!=null){
			findViewById(R.id.bottom_layout).setVisibility(View.GONE);
			new AsyncTask<Object, Object, Boolean>() {
				// These arrays are sized to PainView.MaxSize, so a DATA string may hold at most
				// that many points.
				short[] x =  new short[PainView.MaxSize],
				y =  new short[PainView.MaxSize],
				delays =  new short[PainView.MaxSize];
				@Override
				protected Boolean doInBackground(Object... params) {
					String data = getIntent().getExtras().getString("DATA");
					if(!Utils.isEmpty(data)){
						String[] strs= data.split(",");
						// The last two fields are the width and height that save appended.
						int w = Integer.parseInt(strs[strs.length-2]);
						int h = Integer.parseInt(strs[strs.length-1]);
						float scale = 0f;
						// Picks the smaller of the width ratio and the ratio of (height minus
						// 25dp) to h, so the whole drawing fits. For example, a 1080px width over
						// w 540 gives 2.0, and 1845px of height over h 1000 gives 1.845, so scale
						// is 1.845.
						if((float)Utils.getWidthPixels(mSelfAct)/w<((float)(Utils.getHeightPixels(mSelfAct)-Utils.dipTopx(mSelfAct, 25)))/h){
							scale = (float) Utils.getWidthPixels(mSelfAct)/w;
						}else{
							scale = (float) (Utils.getHeightPixels(mSelfAct)-Utils.dipTopx(mSelfAct, 25))/h;
						}
						for (int i = 0; i < strs.length-2; i++) {
							// Field i goes to point i/3. i%3 picks x, y or delays.
							switch (i%3) {
							case 0:
								x[i/3] = Short.parseShort(strs[i]);
								break;
							case 1:
								y[i/3] = Short.parseShort(strs[i]);
								break;
							case 2:
								delays[i/3] = Short.parseShort(strs[i]);
								break;
							default:
								break;
							}
						}
						// The point count comes from the field count. For example, 8 fields minus
						// 2 leaves 6, which is 2 points.
						painView.index = (strs.length-2)/3;
						painView.finalIndex = painView.index;
						painView.scale = scale;
						return true;
					}
					return false;
				}
				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					if(result){
						// Runs on the UI thread after index, finalIndex and scale were set in the
						// background.
						painView.setData(x, y, delays);
					}
				}
				
			}.execute("");
		}
		findViewById(R.id.action_layout).setOnClickListener(mOnClickListener);
		findViewById(R.id.clean).setOnClickListener(mOnClickListener);
		findViewById(R.id.back).setOnClickListener(mOnClickListener);
		findViewById(R.id.save).setOnClickListener(mOnClickListener);
		findViewById(R.id.back_layout).setOnClickListener(mOnClickListener);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		painView.stop();
	}

}
