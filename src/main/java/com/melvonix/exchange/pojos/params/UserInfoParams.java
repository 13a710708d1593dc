/*
 * Builds the user_info request for one user id, with a type code taken from the TYPE constants.
 */
package com.melvonix.exchange.pojos.params;

import com.melvonix.exchange.pojos.AbstractParams;

public class UserInfoParams extends AbstractParams {
	public static final String ELEMENT_NAME = "user_info";
	public static final String NAMESPACE = "melvonix:iq:user";
	public static final int TYPE_USER_INFO = 2;
	public static final int TYPE_LOCATION = 1;
	public static final int TYPE_ALL = 3;
	public String uid;
	public int type = TYPE_ALL;
	
	@Override
	public String getElementName() {
		return ELEMENT_NAME;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public String getContent()  {
		StringBuilder sb = new StringBuilder();
		// uid goes in a <name> tag. Both tags are always written, and type defaults to TYPE_ALL,
		// which is 3.
		sb.append("<name>").append(uid).append("</name>")
		.append("<type>").append(type).append("</type>");
 
		return sb.toString();
	}

}
