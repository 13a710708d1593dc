// Stand-in for Smack's XEP-0184 receipts package (org.jivesoftware.smackx.receipts), absent from Smack 3.2.1:
// the <request xmlns="urn:xmpp:receipts"/> extension and its provider.
package org.jivesoftware.smackx.receipts;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class DeliveryReceiptRequest implements PacketExtension {

	public String getElementName() {
		return "request";
	}

	public String getNamespace() {
		return DeliveryReceipt.NAMESPACE;
	}

	public String toXML() {
		return "<request xmlns=\"" + DeliveryReceipt.NAMESPACE + "\"/>";
	}

	public static class Provider implements PacketExtensionProvider {

		public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
			parser.next();
			return new DeliveryReceiptRequest();
		}
	}
}
