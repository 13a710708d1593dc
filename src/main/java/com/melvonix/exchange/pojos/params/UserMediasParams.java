/*
 * Builds the user_medias request that lists a user's media. It can filter by type and album and is
 * paged by max_media_id and count.
 */
package com.melvonix.exchange.pojos.params;

import android.text.TextUtils;

import com.melvonix.exchange.pojos.AbstractParams;

public class UserMediasParams extends AbstractParams {
	public static final String ELEMENT_NAME = "user_medias";
	public static final String NAMESPACE = "melvonix:iq:user_medias";
	public static final int TYPE_PORTRAIT = 53;//头像
	public static final int TYPE_CHAT = 52;//私信
	public static final int TYPE_EXCHANGE = 51;//换友

	public static final int TYPE_VOICE = 2;

	/**
	 * -1 means no filter for type and album alike.
	 */
	public int type = -1;
	public int album = -1;
	
	public String uid;
	public int count = -1;
	public String max_media_id;
	@Override
	public String getElementName() {
		return ELEMENT_NAME;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public String getContent() {
		StringBuilder sb = new StringBuilder();

		// Android's TextUtils.isEmpty treats null and "" the same way, so either one leaves the
		// tag out.
		if(!TextUtils.isEmpty(max_media_id))
			sb.append("<max_media_id>").append(max_media_id).append("</max_media_id>");

		if(!TextUtils.isEmpty(uid))
			sb.append("<uid>").append(uid).append("</uid>");

		// Any value other than -1 is sent as a number, so TYPE_CHAT gives <type>52</type>.
		if(type != -1) 
			sb.append("<type>").append(type).append("</type>");
		
		if(album != -1) 
			sb.append("<album>").append(album).append("</album>");
		
		if(count != -1) 
			sb.append("<count>").append(count).append("</count>");
		return sb.toString();
	}

 
}
