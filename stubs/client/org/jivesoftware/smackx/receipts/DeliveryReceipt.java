// Stand-in for Smack's XEP-0184 receipts package (org.jivesoftware.smackx.receipts), absent from Smack 3.2.1:
// the <received xmlns="urn:xmpp:receipts" id="..."/> extension and its provider.
package org.jivesoftware.smackx.receipts;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class DeliveryReceipt implements PacketExtension {

	public static final String NAMESPACE = "urn:xmpp:receipts";

	private final String id;

	public DeliveryReceipt(String id) {
		this.id = id;
	}

	/** Id of the message this receipt acknowledges. */
	public String getId() {
		return id;
	}

	public String getElementName() {
		return "received";
	}

	public String getNamespace() {
		return NAMESPACE;
	}

	public String toXML() {
		return "<received xmlns=\"" + NAMESPACE + "\" id=\"" + id + "\"/>";
	}

	public static class Provider implements PacketExtensionProvider {

		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			DeliveryReceipt receipt = new DeliveryReceipt(parser.getAttributeValue("", "id"));
			parser.next();
			return receipt;
		}
	}
}
