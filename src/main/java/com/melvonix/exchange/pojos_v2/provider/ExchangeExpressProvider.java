/*
 * Parses a reply carrying a result code and a state into an ExchangeExpressResult, reading events
 * until the closing express element or the end of the document; other tags are skipped.
 */
package com.melvonix.exchange.pojos_v2.provider;

import com.melvonix.exchange.pojos_v2.result.ExchangeExpressResult;
import com.melvonix.exchange.utils.Log;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;

public class ExchangeExpressProvider extends AbstractProvider {
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		ExchangeExpressResult result = new ExchangeExpressResult();


		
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

				// nextText reads the element's text and leaves the parser on its end tag, which
				// the next loop step passes over.
				if ("result".equals(tag)) {
					result.result = parseInt(parser.nextText());
				} else if ("state".equals(tag)) {
					result.state = parseInt(parser.nextText());
				}

				break;
			case XmlPullParser.END_TAG:
				if ("express".equals(tag)) {
					done = true;
				} 
				break;
			}
		}
		
		return result;

	}

	private final static String RESULT = "result";

}
