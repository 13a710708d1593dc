/*
 * Builds the exchange detail request. Each of exchange_id, max_post_id, min_post_id and count is
 * written only when set, in that fixed order.
 */
package com.melvonix.exchange.pojos_v2.params;

import com.melvonix.exchange.pojos_v2.AbstractParams;
import com.melvonix.exchange.utils.Utils;

public class ExchangeDetailParams extends AbstractParams {
	public static final String ELEMENT_NAME = "detail";
	public static final String NAMESPACE = "exchange2.exchange.detail";
	public String exchange_id;
	public String max_post_id;
	public String min_post_id;
	/**
	 * -1 means omit; any other value, including 0, is sent.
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
		if (!Utils.isEmpty(exchange_id)) {
			builder.append("<exchange_id>").append(exchange_id)
					.append("</exchange_id>");
		}
		// Both bounds can be sent together; nothing here stops both from being set.
		if (!Utils.isEmpty(max_post_id)) {
			builder.append("<max_post_id>").append(max_post_id)
					.append("</max_post_id>");
		}
		if (!Utils.isEmpty(min_post_id)) {
			builder.append("<min_post_id>").append(min_post_id)
					.append("</min_post_id>");
		}
		if (count != -1) {
			builder.append("<count>").append(count).append("</count>");
		}
		return builder.toString();
	}
}
