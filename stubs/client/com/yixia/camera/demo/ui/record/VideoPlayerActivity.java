// Stand-in for the Yixia VCamera demo (com.yixia.camera.demo.ui.record.VideoPlayerActivity): plays the
// video at extra "MEDIA_PATH" (a path or a URL) in a VideoView.
package com.yixia.camera.demo.ui.record;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

public class VideoPlayerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout layout = new FrameLayout(this);
		VideoView video = new VideoView(this);
		layout.addView(video, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setContentView(layout);
		video.setMediaController(new MediaController(this));
		video.setVideoPath(getIntent().getStringExtra("MEDIA_PATH"));
		video.start();
	}
}
