/*
 * Reads a media detail reply into a MediaDetailResult. The result code is parsed here and all
 * other start tags go to the inherited startTag; at the closing detail element, the inherited
 * media field is copied into result.info.
 */
package com.melvonix.exchange.pojos_v2.provider;

import com.melvonix.exchange.pojos_v2.result.MediaDetailResult;
import com.melvonix.exchange.utils.Log;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;

public class MediaDetailProvider extends AbstractMediaProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		MediaDetailResult result = new MediaDetailResult();
	
		int eventType = parser.getEventType();
		boolean done = false;
		while (!done) {
			eventType = parser.next();
			if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
			String tag = parser.getName();

			Log.d("tag--- " + tag);

			switch (eventType) {
			case XmlPullParser.START_TAG:
				if ("result".equals(tag)) {
					result.result = parseInt(parser.nextText());
				} else {
					startTag(tag, parser);
				}
				break;
			case XmlPullParser.END_TAG:
				if ("detail".equals(tag)) {
					done = true;
					// If the document ends before a detail end tag, info is never set.
					result.info = media;
				}
				break;
			}
		}

		return result;

	}

	private final static String RESULT = "result";

}
