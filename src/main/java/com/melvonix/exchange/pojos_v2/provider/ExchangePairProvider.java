/*
 * Reads the result code and state of a pair reply into an ExchangePairResult, stopping at the
 * closing pair element or the end of the document.
 */
package com.melvonix.exchange.pojos_v2.provider;

import com.melvonix.exchange.pojos_v2.result.ExchangePairResult;
import com.melvonix.exchange.utils.Log;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;

public class ExchangePairProvider extends AbstractProvider {
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		ExchangePairResult result = new ExchangePairResult();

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
				}
				// This is a separate if rather than an else-if; after nextText, tag still holds
				// result, so this test fails for that element.
				if ("state".equals(tag)) {
					result.state = parseInt(parser.nextText());
				}

				break;
			case XmlPullParser.END_TAG:
				if ("pair".equals(tag)) {
					done = true;
					
				} 
				break;
			}
		}
		return result;

	}

	private final static String RESULT = "result";

}
