/*
 * Parses a user's post list into a UserMediasResult. The result element gives the status, the
 * posts attributes give max_post_id, count and uid, and other tags go to the inherited startTag
 * and endTag with result.medias. At the closing list_user element the medias are sorted by date.
 */
package com.melvonix.exchange.pojos_v2.provider;

import com.melvonix.exchange.pojos.MediaInfo;
import com.melvonix.exchange.pojos_v2.result.UserMediasResult;
import com.melvonix.exchange.utils.Log;

import java.util.Collections;
import java.util.Comparator;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;

public class UserMediasProvider extends AbstractMediaProvider {
	private static final String RESULT = "result";
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		UserMediasResult result = new UserMediasResult();
        int eventType = parser.getEventType(); //获得事件类型  
        boolean done = false;
		while (!done) {
			eventType = parser.next();
			if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
			String tag = parser.getName();
			Log.d("tag--- " +tag);
			switch (eventType) {
			case XmlPullParser.START_TAG:
				if (RESULT.equals(tag)) {
					result.result = parseInt(parser.nextText());
				} else if ("posts".equals(tag)) {
					result.max_post_id = parseLong(parser.getAttributeValue(null, "max_post_id"));
					result.count = parseInt(parser.getAttributeValue(null, "count"));
					result.uid = parser.getAttributeValue(null, "uid");
				} 
				else
				{
					startTag(tag, parser);
				}
				break;
			case XmlPullParser.END_TAG:
				if ("list_user".equals(tag)) {
					done = true;
					// If input ends before list_user closes, this sort never runs and medias keep
					// parse order.
					Comparator<MediaInfo> cmpDesc = new Comparator<MediaInfo>() {    
					    @Override    
					    public int compare(MediaInfo s1, MediaInfo s2) {    
					        // Example: dates 5 and 9 give 1, so the date-9 item sorts first; equal
					        // dates give 0, and since Collections.sort is stable they keep their
					        // parse order.
					        return s1.date<s2.date?1:(s1.date>s2.date?-1:0);    // newest first
					    }    
					};
					Collections.sort(result.medias, cmpDesc);
				}else
				{
					endTag(result.medias, tag);
				}
				break;
			}
		}
		return result;
	}

}
