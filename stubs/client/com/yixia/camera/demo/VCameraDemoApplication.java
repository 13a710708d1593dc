// Stand-in for the Yixia VCamera demo (com.yixia.camera.demo.VCameraDemoApplication), the app's base
// Application: sets up VCamera's video folder, melvonix/VCamera/ on external storage beside the app's
// other files (UriConfig.getSavePath).
package com.yixia.camera.demo;

import android.app.Application;
import android.os.Environment;

import com.yixia.camera.VCamera;

import java.io.File;

public class VCameraDemoApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		File folder = new File(Environment.getExternalStorageDirectory(), "melvonix/VCamera/");
		folder.mkdirs();
		VCamera.setVideoCachePath(folder.getPath() + "/");
	}
}
