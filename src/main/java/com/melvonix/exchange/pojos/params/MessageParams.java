/*
 * Builds the user_messages request. It has the same shape as the exchange_messages request but is
 * keyed by comment_id instead of exchange_id.
 */
package com.melvonix.exchange.pojos.params;

import com.melvonix.exchange.pojos.AbstractParams;
import com.melvonix.exchange.utils.Utils;

public class MessageParams extends AbstractParams {
	public static final String ELEMENT_NAME = "user_messages";
	public static final String NAMESPACE = "melvonix:iq:user_messages";
	
	public String comment_id;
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
		// Every request carries <new>true</new>; a count tag comes before it only when count is
		// not -1.
		sBuilder.append("<new>").append("true").append("</new>");

		if(!Utils.isEmpty(mark_read)) {
			sBuilder.append("<mark_read>").append(mark_read).append("</mark_read>");
		}
		// comment_id, like mark_read and all, is left out when Utils.isEmpty reports it empty.
		if(!Utils.isEmpty(comment_id)) {
			sBuilder.append("<comment_id>").append(comment_id).append("</comment_id>");
		}
		if(!Utils.isEmpty(all)) {
			sBuilder.append("<all>").append(all).append("</all>");
		}
 		return sBuilder.toString();
	}

}
