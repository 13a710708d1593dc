/*
 * Builds the express request, with an optional farewell text and an optional numeric choice.
 */
package com.melvonix.exchange.pojos_v2.params;

import com.melvonix.exchange.pojos_v2.AbstractParams;
import com.melvonix.exchange.utils.Utils;

public class ExchangeExpressParams extends AbstractParams {
	public static final String ELEMENT_NAME = "express";
	public static final String NAMESPACE = "exchange2.exchange.express";
	public String farewell;
	/**
	 * -1 leaves choice out, so -1 itself can never be sent as a choice.
	 */
	public int choice = -1;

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
		if (!Utils.isEmpty(farewell)) {
			// farewell goes through parseCDATA, so its line breaks become <br>.
			builder.append("<farewell>").append(parseCDATA(farewell)).append("</farewell>");
		}
		if (choice != -1) {
			builder.append("<choice>").append(choice).append("</choice>");
		}

		return builder.toString();
	}
}
