/*
 * Builds the avatar delete request: a single avatar_id element inside a delete element in its own
 * namespace, sent with the base class's default GET type.
 */
package com.melvonix.exchange.pojos_v2.params;

import com.melvonix.exchange.pojos_v2.AbstractParams;

public class AvatarDeleteParams extends AbstractParams {
	public static final String ELEMENT_NAME = "delete";
	public static final String NAMESPACE = "exchange2.avatar.delete";
	public String avatar_id;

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
		// Always written; a null id is appended as the text "null".
		builder.append("<avatar_id>").append(avatar_id).append("</avatar_id>");
		return builder.toString();
	}

}
