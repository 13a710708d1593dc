/*
 * Builds the exchange_messages request. It always asks for new messages and adds count, mark_read,
 * exchange_id and all when given.
 */
package com.melvonix.exchange.pojos.params;

import com.melvonix.exchange.pojos.AbstractParams;
import com.melvonix.exchange.utils.Utils;

public class MessageExchangeParams extends AbstractParams {
	public static final String ELEMENT_NAME = "exchange_messages";
	public static final String NAMESPACE = "melvonix:iq:exchange_messages";
	
	public String exchange_id;
	public String mark_read;
	public String all;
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
		StringBuilder sBuilder = new StringBuilder();

		if(count != -1) 
			sBuilder.append("<count>").append(count).append("</count>");
		// <new>true</new> is written for every instance, after the optional count.
		sBuilder.append("<new>").append("true").append("</new>");

		// String flags pass through as plain text, so mark_read "true" yields
		// <mark_read>true</mark_read>; empty flags are left out.
		if(!Utils.isEmpty(mark_read)) {
			sBuilder.append("<mark_read>").append(mark_read).append("</mark_read>");
		}
		if(!Utils.isEmpty(exchange_id)) {
			sBuilder.append("<exchange_id>").append(exchange_id).append("</exchange_id>");
		}
		if(!Utils.isEmpty(all)) {
			sBuilder.append("<all>").append(all).append("</all>");
		}
 		return sBuilder.toString();
	}

}
