/*
 * Turns an appraise_media IQ into an AppraiseResult, copying the action and value texts and a
 * numeric result code from their child elements.
 */
package com.melvonix.exchange.provider;

import com.melvonix.exchange.result.AppraiseResult;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;

public class AppraiseProvider extends AbstractProvider {
	
	private static final String ACTION = "action";
	private static final String VALUE = "value";
	private static final String RESULT = "result";

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		AppraiseResult result = new AppraiseResult();
		boolean done = false;
		int eventType = parser.getEventType();
		// Reading stops at the appraise_media end tag or at the document end, whichever comes
		// first.
		while (!done) {
			eventType = parser.next();
			if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
			String elementName = parser.getName();
			switch (eventType) {
			case XmlPullParser.START_TAG:
				
				// nextText leaves the parser on the child's end tag, which the next parser.next()
				// passes over, so children read here never reach the END_TAG branch.
				if(ACTION.equals(elementName)){
					result.action = parser.nextText();
				}else if(VALUE.equals(elementName)){
					result.value = parser.nextText();
				}else if(RESULT.equals(elementName)){
					// A missing or non-numeric result becomes -1.
					result.result = parseInt(parser.nextText());
				}
				
				break;

			case XmlPullParser.END_TAG:

				if ("appraise_media".equals(elementName)) {
					done = true;
				}

				break;
			}
		}
		return result;
	}

}
