/*
 * Builds the appraise_media request, which carries an appraise value and a media id.
 */
package com.melvonix.exchange.pojos.params;

import com.melvonix.exchange.pojos.AbstractParams;

public class AppraiseParams extends AbstractParams {
	public static final String ELEMENT_NAME = "appraise_media";
	public static final String NAMESPACE = "melvonix:iq:appraise_media";
	
	public String appraise;
	public String media_id;
	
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
		// Both tags are always written and the values are not escaped, so a null field appears as
		// the text null.
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("<appraise>").append(appraise).append("</appraise>")
				.append("<media_id>").append(media_id).append("</media_id>")
				;
		return sBuilder.toString();
	}
}
