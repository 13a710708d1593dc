// Stand-in for the Yixia VCamera SDK (com.yixia.camera.VCamera): holds the folder recorded videos go to.
package com.yixia.camera;

public class VCamera {

	private static String videoCachePath;

	/** Folder of recorded videos, ending in "/". */
	public static String getVideoCachePath() {
		return videoCachePath;
	}

	public static void setVideoCachePath(String path) {
		videoCachePath = path;
	}
}
