/*
 * Builds the modify request, which updates profile fields and can also set the password. Text
 * fields go into CDATA sections, and most have their line breaks turned into <br> first. Numeric
 * fields use -1 as unset, and coordinates are sent only as a pair.
 */
package com.melvonix.exchange.pojos.params;

import com.melvonix.exchange.pojos.AbstractParams;
import com.melvonix.exchange.utils.Utils;

public class ModifyParams extends AbstractParams {
	public static final String ELEMENT_NAME = "modify";
	public static final String NAMESPACE = "melvonix:iq:modify";
	
	public String nick;
	public String email;
	public short sex = -1;
	public String address;
	public String job;
	public String home;
	public String star;
	public String sign;
	public String intro;
	public short age = -1;
 	public double lon = -1;
	public double lat = -1;

	public String pwd;
	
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
		// pwd and email are skipped when empty and are sent without <br> conversion.
		if(!Utils.isEmpty(pwd)) 
			sb.append("<pwd><![CDATA[").append(cdata(pwd)).append("]]></pwd>");
		if(!Utils.isEmpty(email)) 
			sb.append("<email><![CDATA[").append(cdata(email)).append("]]></email>");
		// nick, address, job, home, sign and intro are tested only for null, so an empty string is
		// still sent: nick "" gives <nick><![CDATA[]]></nick>. star, by contrast, is skipped when
		// empty.
		if(nick!=null) {
			// The field is overwritten with its converted text, so a second getContent call finds
			// no line breaks left and produces the same XML.
			nick = replaceStr(nick);
			sb.append("<nick><![CDATA[").append(cdata(nick)).append("]]></nick>");
		}
		if(address!=null) {
			address = replaceStr(address);
			sb.append("<address><![CDATA[").append(cdata(address)).append("]]></address>");
		}
		if(job!=null) {
			job = replaceStr(job);
			sb.append("<job><![CDATA[").append(cdata(job)).append("]]></job>");
		}
		if(home!=null) {
			home = replaceStr(home);
			sb.append("<home><![CDATA[").append(cdata(home)).append("]]></home>");
		}
		if(!Utils.isEmpty(star)) {
			star = replaceStr(star);
			sb.append("<star><![CDATA[").append(cdata(star)).append("]]></star>");
		}
		if(sign!=null) {
			sign = replaceStr(sign);
			sb.append("<sign><![CDATA[").append(cdata(sign)).append("]]></sign>");
		}
 		if(intro!=null) {
			intro = replaceStr(intro);
			sb.append("<intro><![CDATA[").append(cdata(intro)).append("]]></intro>");
 		}
 		if(sex != -1)
			sb.append("<sex>").append(sex).append("</sex>");
		if(age != -1)
			sb.append("<age>").append(age).append("</age>");
		// lon and lat must both differ from -1, so lon 120.5 with lat -1 sends neither tag.
		if(lon != -1 && lat != -1)
			sb.append("<lon>").append(lon).append("</lon>")
			.append("<lat>").append(lat).append("</lat>");
		
		return sb.toString();
	}
	
	/**
	 * Each character is replaced on its own, so "a\r\nb" becomes "a<br><br>b".
	 */
	public String replaceStr(String str) {
		return str.replace("\n", "<br>").replace("\r", "<br>");
	}

	/**
	 * Closes and reopens the CDATA section around the > of any ]]>, so "x]]>y" is still read back
	 * as x]]>y.
	 */
	private static String cdata(String str) {
		return str.replace("]]>", "]]]]><![CDATA[>");
	}

}
