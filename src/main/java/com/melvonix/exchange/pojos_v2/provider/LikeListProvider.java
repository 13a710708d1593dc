/*
 * Collects a liked-media list into a LikeListResult. The result code and the page attribute of
 * posts are read here; every other start tag goes to the inherited startTag, and every end tag
 * except list_liked goes to endTag along with the result's medias list.
 */
package com.melvonix.exchange.pojos_v2.provider;

import com.melvonix.exchange.pojos_v2.result.LikeListResult;
import com.melvonix.exchange.utils.Log;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;

public class LikeListProvider extends AbstractMediaProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		LikeListResult result = new LikeListResult();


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
				} else if ("posts".equals(tag)) {
					result.page = parseInt(parser.getAttributeValue(null, "page"));

				} else {
					startTag(tag, parser);
				}

				break;
			case XmlPullParser.END_TAG:
				if ("list_liked".equals(tag)) {
					done = true;
				} else {
					// endTag receives every end tag, including those of posts and result, with no
					// filtering here.
					endTag(result.medias, tag);
				}

				break;
			}

		}

		return result;

	}

	private final static String RESULT = "result";

}
