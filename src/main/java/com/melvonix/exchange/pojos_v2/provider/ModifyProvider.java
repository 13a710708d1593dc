/*
 * Parses a modify reply into a ModifyResult, taking the result element's text and ending at the
 * closing modify element or at end of input.
 */
package com.melvonix.exchange.pojos_v2.provider;

import com.melvonix.exchange.pojos_v2.result.ModifyResult;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;

public class ModifyProvider extends AbstractProvider {
	private static final String RESULT = "result";
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		ModifyResult result = new ModifyResult();
        int eventType = parser.getEventType(); //获得事件类型  
        boolean done = false;
		while (!done) {
			eventType = parser.next();
			if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
			String tag = parser.getName();
			switch (eventType) {
			case XmlPullParser.START_TAG:
				if (RESULT.equals(tag)) {
					// nextText() leaves the parser on result's end tag, and the following next()
					// steps past it, so that tag never reaches the END_TAG case.
					result.result = parseInt(parser.nextText());
				}
				break;
			case XmlPullParser.END_TAG:
				if ("modify".equals(tag)) {
					done = true;
				}
				break;
			}
		}
		return result;
	}

}
