/*
 * Builds a comment report request, with comment_id always written and content optional.
 */
package com.melvonix.exchange.pojos_v2.params;

import com.melvonix.exchange.pojos_v2.AbstractParams;
import com.melvonix.exchange.utils.Utils;

public class ReportCommentParams extends AbstractParams {
	public static final String ELEMENT_NAME = "report";
	public static final String NAMESPACE = "exchange2.post.comment.report";
	public String comment_id;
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
		builder.append("<comment_id>").append(comment_id).append("</comment_id>");
		if (!Utils.isEmpty(content)) {
			// content is wrapped with parseCDATA, which turns its line breaks into <br>.
			builder.append("<content>").append(parseCDATA(content))
					.append("</content>");
		}
		return builder.toString();
	}
}
