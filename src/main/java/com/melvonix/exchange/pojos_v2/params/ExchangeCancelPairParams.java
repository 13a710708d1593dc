/*
 * Builds the cancel_pair request; its body is empty, so only the element, namespace and session
 * are sent.
 */
package com.melvonix.exchange.pojos_v2.params;

import com.melvonix.exchange.pojos_v2.AbstractParams;

public class ExchangeCancelPairParams extends AbstractParams {
	public static final String ELEMENT_NAME = "cancel_pair";
	public static final String NAMESPACE = "exchange2.exchange.cancel_pair";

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
