/*
 * Builds the post delete request, with one post_id element that is always written.
 */
package com.melvonix.exchange.pojos_v2.params;

import com.melvonix.exchange.pojos_v2.AbstractParams;

public class MediaDeleteParams extends AbstractParams {
	public static final String ELEMENT_NAME = "delete";
	public static final String NAMESPACE = "exchange2.post.delete";
	public String post_id;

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
		// A null post_id is appended as the text "null".
		builder.append("<post_id>").append(post_id).append("</post_id>");
		return builder.toString();
	}

}
