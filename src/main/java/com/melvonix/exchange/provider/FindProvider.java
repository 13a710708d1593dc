/*
 * Turns a discovery IQ into a FindResult: the result code, the page and type attributes of the
 * medias element, and a list of media records built by the inherited startTag. Unlike
 * BaseMediaProvider.endTag, each finished record is added here only when isShieldMedias returns
 * false for its id and that id is not already listed. Parsing ends at the discovery end tag or the
 * document end.
 */
package com.melvonix.exchange.provider;

import com.melvonix.exchange.app.App;
import com.melvonix.exchange.pojos.MediaInfo;
import com.melvonix.exchange.result.FindResult;
import com.melvonix.exchange.utils.PersistenceDataUtil;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FindProvider extends BaseMediaProvider {
	private static final String RESULT = "result";

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		FindResult result = new FindResult();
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
				if (RESULT.equals(elementName)) {
					result.result = parseInt(parser.nextText());
				} else if ("medias".equals(elementName)) {
					// Page comes from an attribute, so a medias tag without one gives -1.
					result.page = parseInt(parser.getAttributeValue(null,
							"page"));
					result.type = parser.getAttributeValue(null, "type");
				} else {
					startTag(result.info, elementName, parser);
				}
				break;
			case XmlPullParser.END_TAG:
				if ("discovery".equals(elementName)) {
					done = true;
					filter(result);
				} else if ("media".equals(elementName)) {
					// skip shielded media and duplicates already in the list
					if (media != null && !PersistenceDataUtil.isShieldMedias(App.getInstance(), media.id)) {
						boolean isFilter = false;
						// Linear scan comparing decrypted ids; the first match marks the record as
						// a duplicate, so the list keeps one entry per id.
						for (MediaInfo mInfo : result.info.medias) {
							if (mInfo.id.equals(media.id)) {
								isFilter = true;
								break;
							}
						}
						if (!isFilter) {
							result.info.medias.add(media);
						}
					}
					// Cleared even when the record is dropped, so the next media element starts
					// fresh.
					media = null;
				}
				break;
			}
		}
		return result;
	}

	private void filter(FindResult result) {
	}

	private String safeNextText(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		String text = parser.nextText();
		if (parser.getEventType() != XmlPullParser.END_TAG)
			parser.nextTag();
		return text;
	}
}
