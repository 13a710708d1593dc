package com.melvonix.exchange.pojos_v2.params;

import com.melvonix.exchange.pojos_v2.AbstractParams;

/**
 * Builds the liked-posts list request with optional page and count values.
 */
public class LikeListParams extends AbstractParams {

	public static final String ELEMENT_NAME = "list_liked";
	public static final String NAMESPACE = "exchange2.post.list_liked";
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
		StringBuilder sb = new StringBuilder();
		// Both fields use -1 as "not set", so page 0 is still written.
		if (page != -1) {
			sb.append("<page>").append(page).append("</page>");
		}
		if (count != -1) {
			sb.append("<count>").append(count).append("</count>");
		}
		return sb.toString();
	}
}
