package com.melvonix.exchange.pojos_v2.params;

import com.melvonix.exchange.pojos_v2.AbstractParams;

/**
 * Builds the pair request; its body is empty, so the server gets only the element, namespace and
 * session.
 */
public class ExchangePairParams extends AbstractParams {
	public static final String ELEMENT_NAME = "pair";
	public static final String NAMESPACE = "exchange2.exchange.pair";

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

		return builder.toString();
	}
}
