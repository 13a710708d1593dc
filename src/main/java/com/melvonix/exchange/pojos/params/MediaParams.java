/*
 * Builds the media_details request for the media whose id is set.
 */
package com.melvonix.exchange.pojos.params;

import com.melvonix.exchange.pojos.AbstractParams;

public class MediaParams extends AbstractParams {
	public static final String ELEMENT_NAME = "media_details";
	public static final String NAMESPACE = "melvonix:iq:media_details";
 	public String id;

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
		// A null id is sent as an empty <id></id> rather than the text null.
		sBuilder.append("<id>").append(id==null?"":id).append("</id>");
	
		return sBuilder.toString();
	}

}
