/*
 * Builds the media_comments request for one media's comments. count, max_comment_id and source are
 * optional.
 */
package com.melvonix.exchange.pojos.params;

import com.melvonix.exchange.pojos.AbstractParams;
import com.melvonix.exchange.utils.Utils;

public class MediaCommentParams extends AbstractParams {
	public static final String ELEMENT_NAME = "media_comments";
	public static final String NAMESPACE = "melvonix:iq:media_comments";
 	public String media_id;
 	public String source;
 	public String max_comment_id;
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
	public String getContent()  {
		StringBuilder sBuilder = new StringBuilder();
		// media_id is always written; a null value appears as the text null.
		sBuilder.append("<media_id>").append(media_id).append("</media_id>");
		
		// -1 means count was not given; any other value, including 0, is sent.
		if(count != -1) 
			sBuilder.append("<count>").append(count).append("</count>");
		
		if(!Utils.isEmpty(max_comment_id)) 
			sBuilder.append("<max_comment_id>").append(max_comment_id).append("</max_comment_id>");
		
		if(!Utils.isEmpty(source)) 
			sBuilder.append("<source>").append(source).append("</source>");
		
		return sBuilder.toString();
	}

}
