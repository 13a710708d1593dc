/*
 * Builds the user_comments request, paged by an optional max_comment_id and count.
 */
package com.melvonix.exchange.pojos.params;

import com.melvonix.exchange.pojos.AbstractParams;
import com.melvonix.exchange.utils.Utils;

public class RecordCommentParams extends AbstractParams {
	public static final String ELEMENT_NAME = "user_comments";
	public static final String NAMESPACE = "melvonix:iq:user_comments";
	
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
	public String getContent() {
		StringBuilder sb = new StringBuilder();
 		
		// Either tag may be absent. With neither set, the content is empty and the packet holds
		// only the session tag.
		if(!Utils.isEmpty(max_comment_id)) 
			sb.append("<max_comment_id>").append(max_comment_id).append("</max_comment_id>");
		
		if(count != -1) 
			sb.append("<count>").append(count).append("</count>");
 		
		return sb.toString();
	}

 
}
