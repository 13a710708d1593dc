/*
 * Builds a post report request, with post_id always written and content optional.
 */
package com.melvonix.exchange.pojos_v2.params;

import com.melvonix.exchange.pojos_v2.AbstractParams;
import com.melvonix.exchange.utils.Utils;

public class ReportMediaParams extends AbstractParams {
	public static final String ELEMENT_NAME = "report";
	public static final String NAMESPACE = "exchange2.post.report";
	public String post_id;
	public String content;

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
		if (!Utils.isEmpty(content)) {
			// content is passed through parseCDATA.
			builder.append("<content>").append(parseCDATA(content))
					.append("</content>");
		}
		return builder.toString();
	}
}
