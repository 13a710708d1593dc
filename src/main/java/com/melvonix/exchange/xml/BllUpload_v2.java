/*
 * Uploads media by posting the caller's parameter string with the user name and session appended,
 * then parses the XML reply. Before posting, it pulls the local file paths out of the path_img,
 * path_video and path_voice pairs. StartTag can then move each local file to a cache path built
 * from the URL the server returns. Other tags fall through to the base handler, which reads the
 * result code.
 */
package com.melvonix.exchange.xml;

import android.content.Context;

import com.melvonix.exchange.app.App;
import com.melvonix.exchange.app.UriConfig;
import com.melvonix.exchange.utils.DESUtil;
import com.melvonix.exchange.utils.HttpUtil;
import com.melvonix.exchange.utils.Log;
import com.melvonix.exchange.utils.ProgressListener;
import com.melvonix.exchange.utils.Utils;

import java.io.File;
import java.io.Serializable;

public class BllUpload_v2 extends BllXmlPull implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * These are filled while parsing; each url_* is the path element's url attribute followed by
	 * the returned file name.
	 */
	public String id, url_video, url_voice, url_img;
	private String file_video, file_voice, file_img;

	public void GetData(Context context, String params) throws Exception {
		GetData(context, params, null);
	}

	public void GetData(Context context, String params, ProgressListener listener) throws Exception {
		// Reset so that paths left over from an earlier call are not renamed again.
		file_img = file_video = file_voice = null;
		String[] arr = params.split("&");
		for (String str : arr) {
			str = str.trim();
			// Pairs separated by "&" are matched by prefix; for example, "path_img=/sd/a.jpg" sets
			// file_img to "/sd/a.jpg".
			if (str.startsWith("path_img"))
				file_img = str.replace("path_img=", "");
			else if (str.startsWith("path_video"))
				file_video = str.replace("path_video=", "");
			else if (str.startsWith("path_voice"))
				file_voice = str.replace("path_voice=", "");
		}
		StringBuffer header = new StringBuffer();
		header.append("&name=" + App.getInstance().userName);
		header.append("&session=" + App.getInstance().session);
		// Credentials go after whatever the caller passed, and they were added after the path
		// scan, so they never match it.
		params += header.toString();
		Read(HttpUtil.postData(context, UriConfig.getUploadUrl2(), params, listener));
	}

	// id 需用 session 解密；path 返回上传后的文件名，本地文件按返回地址重命名到缓存目录
	@Override
	public void StartTag() throws Exception {
		if (isName("id"))
			id = DESUtil.decrypt(App.getInstance().session, getText());
		else if (isName("path")) {
			String path = mXmlPullParser.getAttributeValue(null, "url");
			String values = getText();
			if (!Utils.isEmpty(values)) {
				// Names are separated by commas and sorted by extension; for example, url "/u/"
				// with text "a.mp4,b.jpg" gives url_video "/u/a.mp4" and url_img "/u/b.jpg".
				String[] arr = values.split(",");
				for (String str : arr) {
					if (str.endsWith("mp4")) {
						url_video = path + str;
						if (!Utils.isEmpty(file_video)) {
							final File file = new File(file_video);
							// renameTo returns false on failure; the result is only logged, and
							// url_video is set either way.
							boolean result = file.renameTo(new File(UriConfig.getVideoSavePath(url_video)));
							Log.i("Upload", file.getAbsolutePath() + "重命名视频" + result);
						}
					} else if (str.endsWith("amr")) {
						url_voice = path + str;
						if (!Utils.isEmpty(file_voice)) {
							File file = new File(file_voice);
							boolean result = file.renameTo(new File(UriConfig.getVoiceSavePath(url_voice)));
							Log.i("Upload", file.getAbsolutePath() + "重命名语音" + result);
						}
					} else if (str.endsWith("jpg")) {
						url_img = path + str;
						if (!Utils.isEmpty(file_img)) {
							File file = new File(file_img);
							boolean result = file.renameTo(new File(UriConfig.getImageSavePath(url_img)));
							Log.i("Upload", file.getAbsolutePath() + "重命名图片" + result);
						}
					}
				}
			}
		} else
			super.StartTag();
	}

	@Override
	public void EndTag() {
	}

	@Override
	public int getSize() {
		return 0;
	}
}
