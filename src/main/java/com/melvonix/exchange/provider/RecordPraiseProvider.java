/*
 * Parses a user_likes reply into a RecordPraiseResult. The result code and page are read here, and
 * every other start tag goes to the base class's startTag together with result.info. At each media
 * end tag the inherited media object is added to result.info.medias, unless it is null, is
 * shielded according to PersistenceDataUtil, or has an id already in the list.
 */
package com.melvonix.exchange.provider;

import com.melvonix.exchange.app.App;
import com.melvonix.exchange.pojos.MediaInfo;
import com.melvonix.exchange.result.RecordPraiseResult;
import com.melvonix.exchange.utils.PersistenceDataUtil;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RecordPraiseProvider extends BaseMediaProvider{
	private final static String RESULT = "result";
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		RecordPraiseResult result = new RecordPraiseResult();
		int eventType = parser.getEventType();
		boolean done = false;
		while (!done) {
			eventType = parser.next();
			if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}

			final String name = parser.getName();
			switch (eventType) {
			case XmlPullParser.START_TAG:
				if (RESULT.equals(name)) {
					result.result = parseInt(parser.nextText());
				}else if("medias".equals(name)){
					result.page = parseInt(parser.getAttributeValue(null, "page"));
				}else{
					// All other start tags, including the media children, go to the base class
					// with the shared info object.
					startTag(result.info,name,parser);
				}
				break;
			case XmlPullParser.END_TAG:
				if (name.equals("user_likes")) {
					done = true;
				}else if(name.equals("media")){
					// 跳过被屏蔽的和重复的媒体
					if(media != null && (!PersistenceDataUtil.isShieldMedias(App.getInstance(), media.id))){
						boolean isFilter = false;
						// A linear id scan drops duplicates, e.g. a second media with an id
						// already in the list is not added.
						for(MediaInfo mediaInfo : result.info.medias){
							if(mediaInfo.id.equals(media.id)){
								isFilter = true;
								break;
							}
						}
						if(!isFilter){
							result.info.medias.add(media);
						}
					}
					// Cleared after each media so the next media end tag cannot add this object
					// again.
					media = null;
				}
				break;
			}
		}
		return result;
	}
	/**
	 * 读取标签文本；读取后若当前事件不是结束标签，则移到下一个标签。
	 */

	private String safeNextText(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		String safe = parser.nextText();
		if (parser.getEventType() != XmlPullParser.END_TAG) {
			parser.nextTag();
		}
		return safe;
	}
}
