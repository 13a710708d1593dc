/*
 * Parses a report reply into a ReportCommentResult by taking the result element's text, ending at
 * the first closing report element or at end of input.
 */
package com.melvonix.exchange.pojos_v2.provider;

import com.melvonix.exchange.pojos_v2.result.ReportCommentResult;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;

public class ReportCommentProvider extends AbstractProvider {
	private static final String RESULT = "result";
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		ReportCommentResult result = new ReportCommentResult();
        int eventType = parser.getEventType(); //获得事件类型  
        boolean done = false;
		while (!done) {
			eventType = parser.next();
			if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
			// getName() gives null for text events; comparing from the constant side keeps those
			// from throwing.
			String tag = parser.getName();
			switch (eventType) {
			case XmlPullParser.START_TAG:
				if (!done && RESULT.equals(tag)) {
					result.result = parseInt(parser.nextText());
				}
				break;
			case XmlPullParser.END_TAG:
				if (!done && "report".equals(tag)) {
					done = true;
				}
				break;
			}
		}
		return result;
	}

}
