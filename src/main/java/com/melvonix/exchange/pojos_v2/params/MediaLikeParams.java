/*
 * Builds a like or unlike request for one post.
 */
package com.melvonix.exchange.pojos_v2.params;

import com.melvonix.exchange.pojos_v2.AbstractParams;

public class MediaLikeParams extends AbstractParams {

	public static final String ELEMENT_NAME = "like";
	public static final String NAMESPACE = "exchange2.post.like";
	public String post_id;
	public boolean like;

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
		// The boolean is appended as "true" or "false", and post_id is written even when null.
		builder.append("<post_id>").append(post_id).append("</post_id>")
				.append("<like>").append(like).append("</like>");
		return builder.toString();
	}
}
