/*
 * Turns a manage_medias IQ into a MediaManageResult holding the action text and a numeric result
 * code, reading until the manage_medias end tag or the document end.
 */
package com.melvonix.exchange.provider;

import com.melvonix.exchange.result.MediaManageResult;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;

public class MediaManageProvider extends AbstractProvider {
	
	private static final String RESULT = "result";

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		MediaManageResult result = new MediaManageResult();
		boolean done = false;
		int eventType = parser.getEventType();
		while (!done) {
			eventType = parser.next();
			if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
			String elementName = parser.getName();
			switch (eventType) {
			case XmlPullParser.START_TAG:
				
				if(RESULT.equals(elementName)){
					// A missing or non-numeric result code becomes -1.
					result.result = parseInt(parser.nextText());
				}else if("action".equals(elementName)){
					// Action is copied as raw text; an empty element gives an empty string.
					result.action = parser.nextText();
				}
				break;

			case XmlPullParser.END_TAG:

				if ("manage_medias".equals(elementName)) {
					done = true;
				}

				break;
			}
		}
		return result;
	}

}
