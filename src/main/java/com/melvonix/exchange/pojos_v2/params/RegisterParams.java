/*
 * Builds the register request. It is the only request class here that overrides getType, and it
 * sends SET.
 */
package com.melvonix.exchange.pojos_v2.params;

import com.melvonix.exchange.pojos_v2.AbstractParams;
import com.melvonix.exchange.utils.Utils;

import org.jivesoftware.smack.packet.IQ;

public class RegisterParams extends AbstractParams {

	public static final String ELEMENT_NAME = "register";
	public static final String NAMESPACE = "melvonix:iq:register";
	public String nick;
	public String address;
	public String job;
	public String home;
	public String star;
	public String sign;
	public short sex = -1;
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

	@Override
	public IQ.Type getType() {
		return IQ.Type.SET;
	}

	@Override
	public String getContent() {
		StringBuilder sb = new StringBuilder();
		// Every string field is skipped when empty, so registration cannot send an empty value.
		if (!Utils.isEmpty(nick)) {
			sb.append("<nick>").append(parseCDATA(nick)).append("</nick>");
		}
		if (!Utils.isEmpty(address)) {
			sb.append("<address>").append(parseCDATA(address)).append("</address>");
		}
		if (!Utils.isEmpty(job)) {
			sb.append("<job>").append(parseCDATA(job)).append("</job>");
		}
		if (!Utils.isEmpty(home)) {
			sb.append("<home>").append(parseCDATA(home)).append("</home>");
		}
		if (!Utils.isEmpty(star)) {
			sb.append("<star>").append(parseCDATA(star)).append("</star>");
		}
		if (!Utils.isEmpty(sign)) {
			sb.append("<sign>").append(parseCDATA(sign)).append("</sign>");
		}
		if (sex != -1) {
			sb.append("<sex>").append(sex).append("</sex>");
		}
		if (age != -1) {
			sb.append("<age>").append(age).append("</age>");
		}
		// Unlike ModifyParams, lon and lat are checked separately, so one can be sent without the
		// other.
		if (lon != -1) {
			sb.append("<lon>").append(lon).append("</lon>");
		}
		if (lat != -1) {
			sb.append("<lat>").append(lat).append("</lat>");
		}
		return sb.toString();
	}

}
