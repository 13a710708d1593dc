/*
 * Builds the manage_medias request, which applies one action (publish, unpublish or delete, from
 * the ACTION constants) to the media named in ids.
 */
package com.melvonix.exchange.pojos.params;

import com.melvonix.exchange.pojos.AbstractParams;

public class MediaManageParams extends AbstractParams {
	public static final String ELEMENT_NAME = "manage_medias";
	public static final String NAMESPACE = "melvonix:iq:manage_medias";
	public static final String ACTION_PUBLIC = "publish";
	public static final String ACTION_UNPUBLIC = "unpublish";
	public static final String ACTION_DELETE = "delete";
	/**
	 * Copied into <ids> exactly as given, with no escaping or splitting.
	 */
	public String ids;
	public String action;
	
	public MediaManageParams() {
		
	}
	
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
		// Both tags are always written, so both fields need values before the packet is
		// serialized, or the text null is sent.
		sBuilder.append("<ids>").append(ids).append("</ids>")
 		.append("<action>").append(action).append("</action>")
		;
	
		return sBuilder.toString();
	}

}
