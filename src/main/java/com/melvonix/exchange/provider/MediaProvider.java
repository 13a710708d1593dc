/*
 * Turns a media_details IQ into a MediaResult holding the result code and a single media record,
 * stopping at the media_details end tag or the document end.
 */
package com.melvonix.exchange.provider;

import com.melvonix.exchange.pojos.MediaInfo;
import com.melvonix.exchange.result.MediaResult;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;

public class MediaProvider extends BaseMediaProvider {
	private static final String MEDIA = "media";
	private static final String RESULT = "result";

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		MediaResult result = new MediaResult();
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
				if (RESULT.equals(elementName)) {
					result.result = parseInt(parser.nextText());
				} else if("media".equals(elementName)){
					// Each media start tag replaces result.info with a fresh record, so if several
					// appear only the last one's fields survive.
					result.info = new MediaInfo();
				}else {
					// Field tags are handed to the inherited startTag, which fills result.info and
					// returns at once if it is null.
					startTag(result.info, elementName, parser);
				}
				break;
			case XmlPullParser.END_TAG:
				if ("media_details".equals(elementName)) {
					done = true;
				}
				break;
			}
		}
		return result;
	}
	
}
