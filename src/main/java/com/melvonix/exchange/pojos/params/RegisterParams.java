/*
 * Builds the register request, the only request here sent as IQ SET. Each non-empty text field
 * goes into a CDATA section, and numeric fields use -1 as unset.
 */
package com.melvonix.exchange.pojos.params;

import com.melvonix.exchange.pojos.AbstractParams;
import com.melvonix.exchange.utils.Utils;

import org.jivesoftware.smack.packet.IQ;

public class RegisterParams extends AbstractParams {
	public static final String ELEMENT_NAME = "register";
	public static final String NAMESPACE = "melvonix:iq:register";
	
	public String nick;
	public short sex = -1;
	public String address;
	public String job;
	public String home;
	public String star;
	public String sign;
 	public short age = -1;
 	public double lon = -1;
	public double lat = -1;

	@Override
	public String getElementName() {
		return ELEMENT_NAME;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}
	
	/**
	 * Replaces the GET type that AbstractParams returns by default.
	 */
	@Override
	public IQ.Type getType() {
		return IQ.Type.SET;
	}

	@Override
	public String getContent() {
		StringBuilder sb = new StringBuilder();
		// Unlike in the modify request, text here gets no <br> conversion and is skipped when
		// empty.
		if(!Utils.isEmpty(nick)) 
			sb.append("<nick><![CDATA[").append(cdata(nick)).append("]]></nick>");
		if(!Utils.isEmpty(address)) 
			sb.append("<address><![CDATA[").append(cdata(address)).append("]]></address>");
		if(!Utils.isEmpty(job)) 
			sb.append("<job><![CDATA[").append(cdata(job)).append("]]></job>");
		if(!Utils.isEmpty(home)) 
			sb.append("<home><![CDATA[").append(cdata(home)).append("]]></home>");
		if(!Utils.isEmpty(star)) 
			sb.append("<star><![CDATA[").append(cdata(star)).append("]]></star>");
		if(!Utils.isEmpty(sign)) 
			sb.append("<sign><![CDATA[").append(cdata(sign)).append("]]></sign>");
 
 		if(sex != -1)
			sb.append("<sex>").append(sex).append("</sex>");
		if(age != -1)
			sb.append("<age>").append(age).append("</age>");
		// lon and lat are checked separately, so lon 30 with lat -1 sends only <lon>30.0</lon>;
		// the double prints with its decimal part.
		if(lon != -1)
			sb.append("<lon>").append(lon).append("</lon>");
		if(lat != -1)
			sb.append("<lat>").append(lat).append("</lat>");
		
		return sb.toString();
	}

	/**
	 * Closes and reopens the CDATA section around the > of any ]]>, so "a]]>b" is still read back
	 * as a]]>b inside the tag.
	 */
	private static String cdata(String str) {
		return str.replace("]]>", "]]]]><![CDATA[>");
	}

}
