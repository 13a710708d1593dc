/*
 * Builds the media_likes request for the likes on one media, paged by an optional count and page.
 */
package com.melvonix.exchange.pojos.params;

import com.melvonix.exchange.pojos.AbstractParams;

public class MediaLikeParams extends AbstractParams {
	public static final String ELEMENT_NAME = "media_likes";
	public static final String NAMESPACE = "melvonix:iq:media_likes";
 	public String media_id;
 	public int page = -1;
	public int count = -1;
	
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
		StringBuilder sBuilder = new StringBuilder();
		// media_id is always written. count and page use -1 as unset and, when set, appear with
		// count before page.
		sBuilder.append("<media_id>").append(media_id).append("</media_id>");
		
		if(count != -1)
			sBuilder.append("<count>").append(count).append("</count>");
		if(page != -1)
			sBuilder.append("<page>").append(page).append("</page>");
		
		return sBuilder.toString();
	}

}
