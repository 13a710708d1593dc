/*
 * Base for request parameter objects that become Smack IQ packets. Subclasses supply the element
 * name, namespace and inner XML, and getIQ wraps them with a session tag. Requests are GET unless
 * a subclass overrides getType.
 */
package com.melvonix.exchange.pojos;

import com.melvonix.exchange.app.App;
import com.melvonix.exchange.utils.Utils;

import org.jivesoftware.smack.packet.IQ;

public abstract class AbstractParams implements IParams{
	
	abstract public String getNamespace();
	abstract public String getContent();
	abstract public String getElementName();
	/**
	 * Falls back to -1 when App holds no session, so the session element is never left empty.
	 */
	private String getSession() {
		String session = App.getInstance().session;
		if(Utils.isEmpty(session))
			session = "-1";

		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("<session>").append(session).append("</session>");
		return sBuilder.toString();
	}
	
	public IQ.Type getType() {
		return IQ.Type.GET;
	}
	 
	public final IQ getIQ() {
		IQ iq = new IQ() {
			@Override
			public String getChildElementXML() {
				StringBuilder sBuilder = new StringBuilder();
				sBuilder.append("<").append(getElementName()).append(" xmlns=\"").append(getNamespace()).append("\">")
					.append(getContent()).append(getSession())
					.append("</").append(getElementName()).append(">");
				return sBuilder.toString();
			}
		};
		iq.setType(getType()); 
		return iq;
	}
}
