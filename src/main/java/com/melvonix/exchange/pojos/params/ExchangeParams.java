/*
 * Builds the exchange2 request. Each of media_id, lon, lat, time, online and gender is written
 * only when it is set.
 */
package com.melvonix.exchange.pojos.params;

import com.melvonix.exchange.pojos.AbstractParams;
import com.melvonix.exchange.utils.Utils;

public class ExchangeParams extends AbstractParams {
	public static final String ELEMENT_NAME = "exchange2";
	public static final String NAMESPACE = "melvonix:iq:exchange2";
	public static final int TYPE_EXCHANGE = 1;
	public static final int TYPE_COMMIT_ID = 2;
	
	public int category=0;
	public String media_id;
	/**
	 * These doubles default to 0, and getContent treats 0 as not given.
	 */
	public double lon;
	public double lat;
	public String time;
	public String online;
	public String gender;
	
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
 		// Any string field that Utils.isEmpty reports as empty is left out entirely rather than
 		// sent as an empty tag.
 		if(!Utils.isEmpty(media_id))
			sBuilder.append("<media_id>").append(media_id).append("</media_id>");
 		// Only non-zero coordinates are written. Zero lon or lat values are left out.
 		if(lon!=0)
 			sBuilder.append("<lon>").append(lon).append("</lon>");
 		if(lat!=0)
 			sBuilder.append("<lat>").append(lat).append("</lat>");
 		if(!Utils.isEmpty(time))
 			sBuilder.append("<time>").append(time).append("</time>");
 		if(!Utils.isEmpty(online))
 			sBuilder.append("<online>").append(online).append("</online>");
 		if(!Utils.isEmpty(gender))
 			sBuilder.append("<gender>").append(gender).append("</gender>");
		return sBuilder.toString();
	}
}
