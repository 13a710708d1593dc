/*
 * Parses a square listing into a SquareResult: result sets the status code, posts is skipped, and
 * every other start and end tag goes to the inherited startTag and endTag, with result.medias
 * passed to endTag. It ends at the closing list_square element or at end of input.
 */
package com.melvonix.exchange.pojos_v2.provider;

import com.melvonix.exchange.pojos_v2.result.SquareResult;
import com.melvonix.exchange.utils.Log;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;

public class SquareProvider extends AbstractMediaProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		SquareResult result = new SquareResult();
		int eventType = parser.getEventType(); // 获得事件类型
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
				} else if ("posts".equals(tag)) {
					// container element, nothing to read
				} else {
					startTag(tag, parser);
				}
				break;
			case XmlPullParser.END_TAG:
				if ("list_square".equals(tag)) {
					done = true;
				} else {
					// The closing list_square tag itself is never passed to endTag.
					endTag(result.medias, tag);
				}
				break;
			}
		}
		return result;
	}
}
