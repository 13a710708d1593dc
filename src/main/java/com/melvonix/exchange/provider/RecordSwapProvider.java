/*
 * Parses an exchange_history reply into a RecordSwapResult page of swaps. Each exchange tag starts
 * a SwapInfo and resets the media counter. The first media child routes its fields into
 * start_media and any later one into end_media, and the swap is appended on its end tag. Swap and
 * media ids are decrypted with the app session key. Parsing state sits in instance fields, so
 * calls on one instance must not overlap.
 */
package com.melvonix.exchange.provider;

import com.melvonix.exchange.app.App;
import com.melvonix.exchange.pojos.MediaInfo;
import com.melvonix.exchange.pojos.SwapInfo;
import com.melvonix.exchange.result.RecordSwapResult;
import com.melvonix.exchange.utils.DESUtil;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RecordSwapProvider extends AbstractProvider {
	private final static String RESULT = "result";
	private static final String INSTANT = "instant"; 
	private static final String APPRAISE = "appraise"; 
	private static final String LIKE_COUNT = "like_count"; 
	private static final String COMMENT_COUNT = "comment_count"; 
	private static final String LON = "lon";
	private static final String ID = "id";
	private static final String DATE = "date";
	private static final String DESC = "desc";
	private static final String TYPE = "type";
	private static final String UID = "uid";
	private static final String LAT = "lat";
	private static final String PATH = "path";
	private static final String LOCATION = "location";
	/**
	 * Counts media inside the current exchange: 1 selects start_media, 2 and above select
	 * end_media.
	 */
	private int typeMedia = 0;
	/**
	 * Set between a media start tag and its end tag so that id tags go to the media instead of the
	 * swap.
	 */
	private boolean isAnalyzeMedia;
	
	private SwapInfo swapInfo;
	/**
	 * Refers to the swap's current MediaInfo, so writes through it change the swap directly.
	 */
	private MediaInfo info;
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		RecordSwapResult result = new RecordSwapResult();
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
				}else if("exchanges".equals(name)){
					// The page number is an attribute of exchanges, parsed with the base class's
					// parseInt.
					result.page = parseInt(parser.getAttributeValue(null, "page"));
				}else if("exchange".equals(name)){
					swapInfo = new SwapInfo();
					typeMedia = 0;
				}else if("media".equals(name)){
					isAnalyzeMedia = true;
					typeMedia ++;
					// 第一个media为start_media，之后的为end_media
					info = (typeMedia == 1) ? swapInfo.start_media : swapInfo.end_media;
				}else if(ID.equals(name)){
					// id 用会话密钥解密
					if(!isAnalyzeMedia){
						swapInfo.id = DESUtil.decrypt(App.getInstance().session, parser.nextText());
						
					}else{
						// Inside a media element, the decrypted id goes to the current media.
						info.id = DESUtil.decrypt(App.getInstance().session, parser.nextText());
					}
				}else if("timestamp".equals(name)){
					// timestamp sets the swap's time, while date sets the media's time.
					swapInfo.date = parseLong(parser.nextText());
				}else if(DATE.equals(name)){
					info.date = parseLong((parser.nextText()));
				}
				else if(DESC.equals(name)){
					info.desc = parser.nextText();
				}else if(TYPE.equals(name)){
					info.type = parseInt(parser.nextText());
				}else if(UID.equals(name)){
					info.uid = parser.nextText();
				}else if("location".equals(name)){
					info.address = parser.nextText();
				}
				else if("instant".equals(name)){
					info.instant = "true".equals(parser.nextText());
				}else if("appraise".equals(name)){
					info.appraise = "like".equals(parser.nextText());
				}else if("like_count".equals(name)){
					info.like_count = parseInt(parser.nextText());
				}else if("comment_count".equals(name)){
					info.comment_count = parseInt(parser.nextText());
				}else if("lon".equals(name)){
					info.lon = parseDouble( parser.nextText());
				}else if("lat".equals(name)){
					info.lat = parseDouble( parser.nextText());
				}
				else if(PATH.equals(name)){
					info.path = parser.nextText();
				}
				break;
			case XmlPullParser.END_TAG:
				if(name.equals("exchange_history")){
					done = true;
				}else if("media".equals(name)){
					// Clearing the flag sends a later id tag in the same exchange back to the
					// swap.
					isAnalyzeMedia = false;
				}else if("exchange".equals(name)){
					// Swaps are appended in document order, so result.swaps keeps the server's
					// order.
					result.swaps.add(swapInfo);
					 swapInfo = null;
				}
				break;
			}
		}
		
		return result;
	}
	private String safeNextText(XmlPullParser parser)throws XmlPullParserException, IOException {		String safe = parser.nextText();
		if (parser.getEventType() != XmlPullParser.END_TAG) {
			parser.nextTag();
		}
		return safe;
	}
}
