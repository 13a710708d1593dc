/*
 * Base for request parameter objects that become Smack IQ packets. A subclass supplies an element
 * name, a namespace and its inner XML, and getIQ wraps these in one child element with a session
 * element appended after the content. getType defaults to GET. parseString and parseCDATA turn
 * line breaks into <br> and wrap user text in a CDATA section.
 */
package com.melvonix.exchange.pojos_v2;

import com.melvonix.exchange.app.App;
import com.melvonix.exchange.utils.Utils;

import org.jivesoftware.smack.packet.IQ;

public abstract class AbstractParams implements IParams {

	/**
	 * Unlike parseString, this has no empty check and throws on null.
	 */
	public String getStringBR(String data) {
		return data.replace("\n", "<br>").replace("\r", "<br>");
	}

	public static String parseString(String data) {
		if (!Utils.isEmpty(data)) {
			data = data.replace("\n", "<br>");
			data = data.replace("\r", "<br>");
		}
		return data;
	}

	public static String parseCDATA(String data) {
		String parsed = parseString(data);
		if (parsed != null) {
			// split "]]>" so the text cannot end the CDATA section early
			parsed = parsed.replace("]]>", "]]]]><![CDATA[>");
		}
		// Example: "a]]>b" becomes "<![CDATA[a]]]]><![CDATA[>b]]>". A null input produces
		// "<![CDATA[null]]>".
		return "<![CDATA[" + parsed + "]]>";
	}

	public abstract String getElementName();

	public abstract String getNamespace();

	public abstract String getContent();

	private String getSession() {
		String session = App.getInstance().session;
		if (Utils.isEmpty(session)) {
			// With no session, the server receives -1.
			session = "-1";
		}
		StringBuilder builder = new StringBuilder();
		builder.append("<session>").append(session).append("</session>");
		return builder.toString();
	}

	@Override
	public IQ.Type getType() {
		return IQ.Type.GET;
	}
	
	@Override
	public final IQ getIQ(){
		IQ iq = new IQ() {
			@Override
			public String getChildElementXML() {
				StringBuilder sb = new StringBuilder();
				sb.append("<").append(getElementName())
						.append(" xmlns=\"").append(getNamespace())
						.append("\">")
						.append(getContent())
						.append(getSession())
						.append("</").append(getElementName()).append(">");
				return sb.toString();
			}
		};
		iq.setType(getType());
		return iq;
	}
}
