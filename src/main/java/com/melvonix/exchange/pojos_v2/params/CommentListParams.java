/*
 * Builds a request for one post's comments. The post id is always sent, while count and
 * max_comment_id are sent only when set, for paging through a post's comments.
 */
package com.melvonix.exchange.pojos_v2.params;

import com.melvonix.exchange.pojos_v2.AbstractParams;
import com.melvonix.exchange.utils.Utils;

public class CommentListParams extends AbstractParams {
	public static final String ELEMENT_NAME = "comments";
	public static final String NAMESPACE = "exchange2.post.comments";
	public String post_id;
	public String max_comment_id;
	/**
	 * -1 means leave count out; 0 would still be sent.
	 */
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
		StringBuilder builder = new StringBuilder();
		// Written unconditionally, so a null post_id goes out as "null".
		builder.append("<post_id>").append(post_id).append("</post_id>");
		if(count != -1){
			builder.append("<count>").append(count).append("</count>");
		}
		if(!Utils.isEmpty(max_comment_id)){
			builder.append("<max_comment_id>").append(max_comment_id)
			.append("</max_comment_id>");
		}
		return builder.toString();
	}
}
