/*
 * Reads only the result code of a delete reply into a MediaDeleteResult; events advance until the
 * closing delete element or the end of the document, and any other tag is ignored.
 */
package com.melvonix.exchange.pojos_v2.provider;

import com.melvonix.exchange.pojos_v2.result.MediaDeleteResult;
import com.melvonix.exchange.utils.Log;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;

public class MediaDeleteProvider extends AbstractProvider {
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		MediaDeleteResult result = new MediaDeleteResult();
	

		int eventType = parser.getEventType();
		boolean done = false;
		while (!done) {
			eventType = parser.next();
			// Without a delete end tag, the loop still stops here and returns what was read.
			if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
			String tag = parser.getName();

			Log.d("tag--- " + tag);

			switch (eventType) {
			case XmlPullParser.START_TAG:
				if ("result".equals(tag)) {
					result.result = parseInt(parser.nextText());
				}
				break;
			case XmlPullParser.END_TAG:
				if ("delete".equals(tag)) {
					done = true;
				}
				break;
			}
		}
		return result;

	}

	private final static String RESULT = "result";

}
