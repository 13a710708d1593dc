/*
 * Turns a comment_media IQ into a CommentResult holding the action, the comment id and a numeric
 * result code, stopping at the comment_media end tag or the document end.
 */
package com.melvonix.exchange.provider;

import com.melvonix.exchange.result.CommentResult;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;

public class CommentProvider extends AbstractProvider {
	private static final String ACTION = "action";
	private static final String COMMENT_ID = "id";
	private static final String RESULT = "result";

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		CommentResult result = new CommentResult();
		boolean done = false;
		int eventType = parser.getEventType();
		while (!done) {
			// Events other than start and end tags, such as text, fall through the switch
			// unhandled.
			eventType = parser.next();
			if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
			String elementName = parser.getName();
			switch (eventType) {
			case XmlPullParser.START_TAG:

				if (ACTION.equals(elementName)) {
					result.action = parser.nextText();
				} else if (COMMENT_ID.equals(elementName)) {
					result.comment_id = parser.nextText();
				} else if (RESULT.equals(elementName)) {
					// A missing or non-numeric result code becomes -1.
					result.result = parseInt(parser.nextText());
				}

				break;

			case XmlPullParser.END_TAG:

				if ("comment_media".equals(elementName)) {
					done = true;
				}

				break;
			}
		}
		return result;
	}
}
