// Stand-in for the Yixia VCamera demo (com.yixia.camera.demo.ui.record.MediaRecorderActivity), the video
// recorder: records with android.media.MediaRecorder into VCamera's folder as <time>.mp4, writes the
// cover <time>.jpg beside it and returns both as result 1010 (VIDEO_PATH, VIDEO_IMG). "草稿箱" opens
// DraftActivity and passes its choice on the same way.
package com.yixia.camera.demo.ui.record;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.yixia.camera.VCamera;

import java.io.FileOutputStream;
import java.io.IOException;

public class MediaRecorderActivity extends Activity {

	private static final int RESULT_CODE = 1010;

	private SurfaceView preview;
	private Button record;
	private MediaRecorder recorder;
	private String videoPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		record = new Button(this);
		record.setText("录制");
		record.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (recorder == null) {
					start();
				} else {
					stop();
				}
			}
		});
		Button drafts = new Button(this);
		drafts.setText("草稿箱");
		drafts.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(MediaRecorderActivity.this, DraftActivity.class), 0);
			}
		});
		preview = new SurfaceView(this);
		layout.addView(record);
		layout.addView(drafts);
		layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(layout);
	}

	private void start() {
		videoPath = VCamera.getVideoCachePath() + System.currentTimeMillis() + ".mp4";
		recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			recorder.setOutputFile(videoPath);
			recorder.setPreviewDisplay(preview.getHolder().getSurface());
			recorder.prepare();
			recorder.start();
			record.setText("停止");
		} catch (Exception e) {
			e.printStackTrace();
			recorder.release();
			recorder = null;
		}
	}

	private void stop() {
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// too short to hold any video
			e.printStackTrace();
			recorder.release();
			recorder = null;
			finish();
			return;
		}
		recorder.release();
		recorder = null;
		String imgPath = videoPath.replace(".mp4", ".jpg");
		try {
			writeCover(imgPath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		setResult(RESULT_CODE, new Intent().putExtra("VIDEO_PATH", videoPath).putExtra("VIDEO_IMG", imgPath));
		finish();
	}

	/** The video's first frame, or a black picture where none can be read. */
	private void writeCover(String imgPath) throws IOException {
		Bitmap cover = null;
		try {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(videoPath);
			cover = retriever.getFrameAtTime();
			retriever.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (cover == null) {
			cover = Bitmap.createBitmap(320, 240, Bitmap.Config.RGB_565);
		}
		FileOutputStream out = new FileOutputStream(imgPath);
		cover.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == DraftActivity.RESULT_CODE) {
			setResult(RESULT_CODE, data);
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// leaving mid-recording gives the camera back
		if (recorder != null) {
			recorder.release();
			recorder = null;
			record.setText("录制");
		}
	}
}
