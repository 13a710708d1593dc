/*
 * Builds the discovery request. The value -1 marks lon, lat, page and count as unset, and only the
 * values that are set are written.
 */
package com.melvonix.exchange.pojos.params;

import com.melvonix.exchange.pojos.AbstractParams;
import com.melvonix.exchange.utils.Utils;

public class FindParams extends AbstractParams {
	public static final String ELEMENT_NAME = "discovery";
	public static final String NAMESPACE = "melvonix:iq:discovery";
	
	public double lon = -1;
	public double lat = -1;
	public String type;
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
		if(!Utils.isEmpty(type)) 
			sb.append("<type>").append(type).append("</type>");
		// Coordinates are written only as a pair, so lon 10 with lat -1 writes neither tag.
		if(lon != -1 && lat != -1)
			sb.append("<lon>").append(lon).append("</lon>")
			.append("<lat>").append(lat).append("</lat>");
		// Only -1 counts as unset, so page 0 is still sent.
		if(page != -1)
			sb.append("<page>").append(page).append("</page>");
		if(count != -1)
			sb.append("<count>").append(count).append("</count>");
		
		if(count != -1)
			sb.append("<album>").append(1).append("</album>");
		return sb.toString();
	}
}
