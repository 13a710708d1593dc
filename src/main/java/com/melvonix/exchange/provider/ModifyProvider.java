/*
 * Reads the numeric result code of a modify reply into a ModifyResult, scanning events until the
 * modify element closes or the document ends; every other tag is skipped.
 */
package com.melvonix.exchange.provider;

import com.melvonix.exchange.result.ModifyResult;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;

public class ModifyProvider extends AbstractProvider{
	private final static String RESULT = "result";
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		ModifyResult result = new ModifyResult();
		int eventType = parser.getEventType();
		boolean done = false;
		while (!done) {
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
				// Stopping here leaves the parser on the modify end tag.
				if (name.equals("modify")) {
					done = true;
				}
				break;
			}
		}
		return result;
	}

}
