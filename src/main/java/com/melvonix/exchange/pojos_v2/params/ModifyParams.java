/*
 * Builds the profile modify request. Each field is written only when its own check passes.
 */
package com.melvonix.exchange.pojos_v2.params;

import com.melvonix.exchange.pojos_v2.AbstractParams;
import com.melvonix.exchange.utils.Utils;

public class ModifyParams extends AbstractParams {
	public static final String ELEMENT_NAME = "modify";
	public static final String NAMESPACE = "melvonix:iq:modify";
	public String pwd;
	public String email;
	public String nick;
	public String address;
	public String job;
	public String home;
	public String star;
	public String sign;
	public String intro;
	public short sex = -1;
	public short age = -1;
	/**
	 * Both coordinates use -1 as "not set", so a real coordinate of -1 cannot be sent.
	 */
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

	@Override
	public String getContent() {
		StringBuilder sb = new StringBuilder();
		// pwd, email and star are skipped when empty, while nick, address, job, home, sign and
		// intro are skipped only when null. An empty string for one of those six is still sent as
		// empty CDATA.
		if (!Utils.isEmpty(pwd)) {
			sb.append("<pwd>").append(parseCDATA(pwd)).append("</pwd>");
		}
		if (!Utils.isEmpty(email)) {
			sb.append("<email>").append(parseCDATA(email)).append("</email>");
		}
		if (nick != null) {
			sb.append("<nick>").append(parseCDATA(nick)).append("</nick>");
		}
		if (address != null) {
			sb.append("<address>").append(parseCDATA(address)).append("</address>");
		}
		if (job != null) {
			sb.append("<job>").append(parseCDATA(job)).append("</job>");
		}
		if (home != null) {
			sb.append("<home>").append(parseCDATA(home)).append("</home>");
		}
		if (!Utils.isEmpty(star)) {
			sb.append("<star>").append(parseCDATA(star)).append("</star>");
		}
		if (sign != null) {
			sb.append("<sign>").append(parseCDATA(sign)).append("</sign>");
		}
		if (intro != null) {
			sb.append("<intro>").append(parseCDATA(intro)).append("</intro>");
		}
		if (sex != -1) {
			sb.append("<sex>").append(sex).append("</sex>");
		}
		if (age != -1) {
			sb.append("<age>").append(age).append("</age>");
		}
		// lon and lat are sent only as a pair; if either is -1, both are left out.
		if (lon != -1 && lat != -1) {
			sb.append("<lon>").append(lon).append("</lon>");
			sb.append("<lat>").append(lat).append("</lat>");
		}
		return sb.toString();
	}
}
