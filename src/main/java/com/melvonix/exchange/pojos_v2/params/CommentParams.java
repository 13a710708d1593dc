/*
 * Builds a comment request for a post. action and post_id are always written. content, reply_to
 * and comment_id are added only when not empty, and content is passed through parseCDATA.
 */
package com.melvonix.exchange.pojos_v2.params;

import com.melvonix.exchange.pojos_v2.AbstractParams;
import com.melvonix.exchange.utils.Utils;

public class CommentParams extends AbstractParams {
	public static final String ELEMENT_NAME = "comment";
	public static final String NAMESPACE = "exchange2.post.comment";
	public String action;
	public String post_id;
	public String content;
	public String reply_to;
	public String comment_id;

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
		builder.append("<action>").append(action).append("</action>")
				.append("<post_id>").append(post_id).append("</post_id>");
		if(!Utils.isEmpty(content)){
			// parseCDATA turns line breaks into <br> and keeps "]]>" inside the text from closing
			// the section.
			builder.append("<content>").append(parseCDATA(content)).append("</content>");
		}
		if(!Utils.isEmpty(reply_to)){
			// reply_to and comment_id go out as raw text, without CDATA.
			builder.append("<reply_to>").append(reply_to).append("</reply_to>");
		}
		if(!Utils.isEmpty(comment_id)){
			builder.append("<comment_id>").append(comment_id).append("</comment_id>");
		}
		return builder.toString();
	}
}
