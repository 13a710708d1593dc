/*
 * Extracts the numeric result code of a register reply into a RegisterResult, stepping through
 * parser events until the register element closes or the document ends; every tag other than
 * result is passed over.
 */
package com.melvonix.exchange.provider;

import com.melvonix.exchange.result.RegisterResult;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;

public class RegisterProvider extends AbstractProvider {
	private final static String RESULT = "result";

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		RegisterResult result = new RegisterResult();
		boolean done = false;
		int eventType = parser.getEventType();
		while (!done) {
			// next() is called before any handling, so the starting event itself is skipped.
			eventType = parser.next();
			if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
			final String name = parser.getName();
			switch (eventType) {
			case XmlPullParser.START_TAG:
				if (RESULT.equals(name)) {
					result.result = parseInt(parser.nextText());
				}
				break;
			case XmlPullParser.END_TAG:
				if (name.equals("register")) {
					done = true;
				}
				break;
			}
		}
		return result;
	}

}
