/*
 * Builds the exchange list request. max_exchange_id is written before min_exchange_id, and each is
 * added only when not empty; count is added unless it is -1.
 */
package com.melvonix.exchange.pojos_v2.params;

import com.melvonix.exchange.pojos_v2.AbstractParams;
import com.melvonix.exchange.utils.Utils;

public class ExchangeListParams extends AbstractParams {
	public static final String ELEMENT_NAME = "list";
	public static final String NAMESPACE = "exchange2.exchange.list";
	public String min_exchange_id;
	public String max_exchange_id;
	/**
	 * -1 is the marker for "not set".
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
		if (!Utils.isEmpty(max_exchange_id)) {
			builder.append("<max_exchange_id>").append(max_exchange_id)
					.append("</max_exchange_id>");
		}
		if (!Utils.isEmpty(min_exchange_id)) {
			builder.append("<min_exchange_id>").append(min_exchange_id)
					.append("</min_exchange_id>");
		}
		if (count != -1) {
			builder.append("<count>").append(count).append("</count>");
		}
		return builder.toString();
	}
}
