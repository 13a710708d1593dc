/*
 * Parses a like reply: the loop copies the text of a result element into a MediaLikeResult and
 * ends at the closing like element, or at end of input if that tag never comes.
 */
package com.melvonix.exchange.pojos_v2.provider;

import com.melvonix.exchange.pojos_v2.result.MediaLikeResult;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;

public class MediaLikeProvider extends AbstractProvider {
	private static final String RESULT = "result";
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		MediaLikeResult result = new MediaLikeResult();
        int eventType = parser.getEventType(); //获得事件类型  
        boolean done = false;
		while (!done) {
			// Advancing first means the event the parser starts on is skipped.
			eventType = parser.next();
			if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
			String tag = parser.getName();
			switch (eventType) {
			case XmlPullParser.START_TAG:
				if (RESULT.equals(tag)) {
					result.result = parseInt(parser.nextText());
				}
				break;
			case XmlPullParser.END_TAG:
				if ("like".equals(tag)) {
					done = true;
				}
				break;
			}
		}
		return result;
	}

}
