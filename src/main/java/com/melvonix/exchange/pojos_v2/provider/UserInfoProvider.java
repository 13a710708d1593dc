/*
 * Fills one UserInfoResult from a user-info reply: the text of each recognised start tag goes into
 * the matching userInfo field, numeric ones through the inherited parseInt and parseDouble
 * helpers. An avatars element sets the url prefix kept in the url field. Each avatar element after
 * it builds a MediaInfo from its comma-separated file names joined to that prefix. The loop ends
 * at the closing info element or at end of input.
 */
package com.melvonix.exchange.pojos_v2.provider;

import com.melvonix.exchange.pojos.MediaInfo;
import com.melvonix.exchange.pojos_v2.result.UserInfoResult;
import com.melvonix.exchange.utils.Log;
import com.melvonix.exchange.utils.Utils;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;

public class UserInfoProvider extends AbstractProvider {

	private static final String RESULT = "result";
	private static final String TYPE = "type";
	private static final String UID = "uid";
	private static final String SEX = "sex";
	private static final String AGE = "age";
	private static final String NICK = "nick";
	private static final String LON = "lon";
	private static final String LAT = "lat";
	private static final String ADDRESS = "address";
	private static final String JOB = "job";
	private static final String HOME = "home";
	private static final String STAR = "star";
	private static final String AVATARS = "avatars";
	private static final String AVATAR = "avatar";
	private static final String PRAISE = "praise";
	private static final String TRAMPLE = "trample";
	private static final String SIGN = "sign";
	private static final String INTRO = "intro";
	/**
	 * Lives on the provider rather than in parseIQ, so a prefix read in one parse stays in place
	 * for the next parse on the same instance until another avatars element replaces it; it starts
	 * as the empty string.
	 */
	private String url = "";

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		UserInfoResult result = new UserInfoResult();
		int eventType = parser.getEventType(); // 获得事件类型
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
				if (RESULT.equals(tag)) {
					result.result = parseInt(parser.nextText());
				} else if (TYPE.equals(tag)) {
					result.userInfo.type = parseInt(parser.nextText());
				} else if (UID.equals(tag)) {
					result.userInfo.uid = parseString(parser.nextText());
				} else if (SEX.equals(tag)) {
					result.userInfo.sex = parseInt(parser.nextText());
				} else if (AGE.equals(tag)) {
					result.userInfo.age = parseInt(parser.nextText());
				} else if (NICK.equals(tag)) {
					result.userInfo.nick = parseString(parser.nextText());
				} else if (LON.equals(tag)) {
					result.userInfo.lon = parseDouble(parser.nextText());
				} else if (LAT.equals(tag)) {
					result.userInfo.lat = parseDouble(parser.nextText());
				} else if (ADDRESS.equals(tag)) {
					result.userInfo.address = parseString(parser.nextText());
				} else if (JOB.equals(tag)) {
					result.userInfo.job = parseString(parser.nextText());
				} else if (HOME.equals(tag)) {
					result.userInfo.home = parseString(parser.nextText());
				} else if (STAR.equals(tag)) {
					result.userInfo.star = parseString(parser.nextText());
				} else if (AVATARS.equals(tag)) {
					// getAttributeValue returns null when the attribute is absent, and Java string
					// concatenation then starts each avatar path with the text null.
					url = parser.getAttributeValue("", "url");
				}else if (AVATAR.equals(tag)) {
					MediaInfo mediaInfo = new MediaInfo();
					mediaInfo.id = parser.getAttributeValue(null, "id");
					String str = parseString(parser.nextText());
					if (!Utils.isEmpty(str)) {
						// Each comma part is sorted by suffix: with url "a/" and text
						// "x.jpg,y.amr", path becomes "a/x.jpg" and path_voice becomes "a/y.amr";
						// other suffixes are dropped, and a later part of the same kind overwrites
						// an earlier one.
						String[] strings = str.split(",");
						for (String string : strings) {
							if (string.endsWith("mp4")) {
								mediaInfo.path_video = url + string;
							} else if (string.endsWith("amr")) {
								mediaInfo.path_voice = url + string;
							} else if(string.endsWith("jpg")){
								mediaInfo.path = url + string;
							}
						}
					}
					// An avatar without an image path or an id is not kept, so a video-only entry
					// is discarded.
					if(!Utils.isEmpty(mediaInfo.path)&&!Utils.isEmpty(mediaInfo.id))
					{
						result.userInfo.avatars.add(mediaInfo);
					}
				}
				 else if (PRAISE.equals(tag)) {
					result.userInfo.praise = parseInt(parser.nextText());
				} else if (TRAMPLE.equals(tag)) {
					result.userInfo.trample = parseInt(parser.nextText());
				}  else if (SIGN.equals(tag)) {
					result.userInfo.sign = parseString(parser.nextText());
				}  else if (INTRO.equals(tag)) {
					result.userInfo.intro = parseString(parser.nextText());
				}
				break;
			case XmlPullParser.END_TAG:
				if ("info".equals(tag)) {
					done = true;
				}
				break;
			}
		}
		return result;
	}

}
