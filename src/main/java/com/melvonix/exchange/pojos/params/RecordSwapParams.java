/*
 * Builds the exchange_history request with an optional page and count.
 */
package com.melvonix.exchange.pojos.params;

import com.melvonix.exchange.pojos.AbstractParams;

public class RecordSwapParams extends AbstractParams {
	public static final String ELEMENT_NAME = "exchange_history";
	public static final String NAMESPACE = "melvonix:iq:exchange_history";
	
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
		// -1 marks each value as unset, while 0 is still sent; the tags appear in the order page,
		// then count.
		if(page != -1) 
			sb.append("<page>").append(page).append("</page>");
		if(count != -1) 
			sb.append("<count>").append(count).append("</count>");
 		return sb.toString();
	}

 
}
