/*
 * Turns an exchange2 IQ into an ExchangeResult. Location, address and sex go straight onto
 * result.image, and the count and exchange id go onto the result. Every other start tag goes to
 * the inherited startTag with result.image. Parsing ends at the exchange2 end tag or at the
 * document end.
 */
package com.melvonix.exchange.provider;

import com.melvonix.exchange.result.ExchangeResult;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;

public class ExchangeProvider extends BaseMediaProvider {
	private static final String RESULT = "result";
	private static final String ADDRESS = "address";
	private static final String LAT = "lat";
	private static final String LON = "lon";
	private static final String SEX = "sex";
	private static final String COUNT = "count";
	private static final String IMAGE = "image";
	private static final String EXCHANGE_ID = "exchange_id";

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		ExchangeResult result = new ExchangeResult();
		// Set before the loop, so the image carries this type even if the reply names none.
		result.image.type = 51;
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

				// These names are tested before startTag, so lon, lat and sex are written here and
				// never reach the base class's matching branches.
				if (LON.equals(elementName)) {
					result.image.lon = parseDouble(parser.nextText());
				} else if (LAT.equals(elementName)) {
					result.image.lat = parseDouble(parser.nextText());
				} else if (ADDRESS.equals(elementName)) {
					result.image.address = parser.nextText();
				} else if (RESULT.equals(elementName)) {
					result.result = parseInt(parser.nextText());
				} else if (SEX.equals(elementName)) {
					result.image.sex = parseInt(parser.nextText());
				} else if (COUNT.equals(elementName)) {
					result.lastCount = parseInt(parser.nextText());
				} else if (EXCHANGE_ID.equals(elementName)) {
					// A missing or non-numeric exchange id gives -1L.
					result.swap_id = parseLong(parser.nextText());
				} else {
					startTag(result.image, elementName, parser);
				}

				break;

			case XmlPullParser.END_TAG:

				if ("exchange2".equals(elementName)) {
					done = true;
				}

				break;
			}
		}
		return result;
	}

}
