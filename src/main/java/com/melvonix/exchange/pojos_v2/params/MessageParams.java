/*
 * Builds the message list request, with optional count and timestamp bounds.
 */
package com.melvonix.exchange.pojos_v2.params;

import com.melvonix.exchange.pojos_v2.AbstractParams;

public class MessageParams extends AbstractParams {
	public static final String ELEMENT_NAME = "list";
	public static final String NAMESPACE = "exchange2.message.list";
	/**
	 * -1 means omit; timestamps are longs, so -1 is the only value that cannot be sent.
	 */
	public long before_timestamp = -1;
	public long after_timestamp = -1;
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
		// count is written first, then before_timestamp, then after_timestamp.
		if (count != -1) {
			builder.append("<count>").append(count).append("</count>");
		}
		if (before_timestamp != -1) {
			builder.append("<before_timestamp>").append(before_timestamp)
					.append("</before_timestamp>");
		}
		if (after_timestamp != -1) {
			builder.append("<after_timestamp>").append(after_timestamp)
					.append("</after_timestamp>");
		}
		return builder.toString();
	}
}
