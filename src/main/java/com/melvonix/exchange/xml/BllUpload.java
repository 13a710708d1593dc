/*
 * Sends upload data by POST to the configured upload URL, then parses the XML reply through the
 * inherited Read, filling the public id and path fields from their tags.
 */
package com.melvonix.exchange.xml;

import android.content.Context;

import com.melvonix.exchange.app.App;
import com.melvonix.exchange.app.UriConfig;
import com.melvonix.exchange.utils.DESUtil;
import com.melvonix.exchange.utils.HttpUtil;
import com.melvonix.exchange.utils.ProgressListener;

import java.io.Serializable;

public class BllUpload extends BllXmlPull implements Serializable {
	public String id;
	public String path;
	private static final long serialVersionUID = 1L;

	public BllUpload() {
	}

	@Override
	public int getSize() {
		// Reports zero whatever the reply held.
		return 0;
	}

	public void GetData(Context context, String data) throws Exception {
		this.Read(HttpUtil.postData(context, UriConfig.getUploadUrl(), data,
				null));
	}

	/**
	 * Same as the two-argument form, except the listener is handed to HttpUtil.postData instead of
	 * null.
	 */
	public void GetData(Context context, String data, ProgressListener listener)
			throws Exception {
		this.Read(HttpUtil.postData(context, UriConfig.getUploadUrl(), data,
				listener));
	}

	@Override
	public void EndTag() {
	}

	@Override
	public void StartTag() throws Exception {
		if (isName("id")) {
			// the id arrives DES-encrypted with the session key
			this.id = DESUtil.decrypt(App.getInstance().session, getText());
		} else if (isName("path")) {
			this.path = getText();
		} else {
			// Any tag other than id or path goes to the inherited handler.
			super.StartTag();
		}
	}

}
