/*
 * Builds the post detail request, with post_id included only when it is not empty.
 */
package com.melvonix.exchange.pojos_v2.params;

import com.melvonix.exchange.pojos_v2.AbstractParams;
import com.melvonix.exchange.utils.Utils;

public class MediaDetailParams extends AbstractParams {
	public static final String ELEMENT_NAME = "detail";
	public static final String NAMESPACE = "exchange2.post.detail";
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
		// An empty post_id leaves only the session inside the element.
		if (!Utils.isEmpty(post_id)) {
			builder.append("<post_id>").append(post_id).append("</post_id>");
		}
		return builder.toString();
	}
}
