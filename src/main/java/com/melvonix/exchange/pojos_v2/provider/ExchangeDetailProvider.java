/*
 * Turns the detail reply for one exchange into an ExchangeDetailResult by walking XML events until
 * the closing detail element. Start tags are routed by state: while a posts list is open they go
 * to the inherited startTag, while a user element is open they go to startUserTag, and otherwise
 * they fill the result code and the exchange fields. Each finished user becomes user_info01 if its
 * uid matches the app's userName, else user_info02. At the end, the user1 and user2 farewell and
 * handclasp fields are swapped when the first user listed was not the local user.
 */
package com.melvonix.exchange.pojos_v2.provider;

import com.melvonix.exchange.app.App;
import com.melvonix.exchange.pojos.MediaInfo;
import com.melvonix.exchange.pojos.UserInfo;
import com.melvonix.exchange.pojos_v2.result.ExchangeDetailResult;
import com.melvonix.exchange.utils.Log;
import com.melvonix.exchange.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ExchangeDetailProvider extends AbstractMediaProvider {

	/**
	 * Base path from the url attribute of the latest avatars element, put in front of each avatar
	 * file name; as an instance field it keeps its value from one parse to the next.
	 */
	private String url = "";

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		ExchangeDetailResult result = new ExchangeDetailResult();

		UserInfo info = null;
		List<MediaInfo> medias = null;
		// userIsRight records whether the first user element is the local user; first lets only
		// that user decide it.
		boolean userIsRight = true;
		boolean first = true;
		
		int eventType = parser.getEventType();
		boolean done = false;
		while (!done) {
			// Advancing before reading skips the event the parser was on at entry; END_DOCUMENT
			// also ends the loop if no detail end tag arrives.
			eventType = parser.next();
			if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
			String tag = parser.getName();

			Log.d("tag--- " + tag);

			switch (eventType) {
			case XmlPullParser.START_TAG:

				if ("posts".equals(tag)) {
					result.exchangeInfo.total = parseInt(parser.getAttributeValue(null, "total"));
					result.count = parseInt(parser.getAttributeValue(null, "count"));
					long maxPostId = parseLong(parser.getAttributeValue(null, "max_post_id"));
					// Example: max_post_id "120" is stored as the string "120", while a value that
					// parses to zero or less leaves the field as it was; min_post_id works the
					// same way.
					if (maxPostId > 0) {
						result.max_post_id = maxPostId + "";
					}

					long minPostId = parseLong(parser.getAttributeValue(null, "min_post_id"));
					if (minPostId > 0) {
						result.min_post_id = minPostId + "";
					}
					// A non-null medias marks an open posts element; until its end tag nulls it,
					// every start tag goes to startTag, even one named user or id.
					medias = new ArrayList<MediaInfo>();

				} else if (null != medias) {
					startTag(tag, parser);
				} else if ("user".equals(tag)) {
					// A non-null info marks an open user element, so its children go to
					// startUserTag instead of the exchange fields below.
					info = new UserInfo();

				} else if (info != null) {
					startUserTag(info, tag, parser);
				}

				else if ("result".equals(tag)) {
					result.result = parseInt(parser.nextText());
				} else if ("state".equals(tag)) {
					result.exchangeInfo.state = parseInt(parser.nextText());
				} else if ("id".equals(tag)) {
					result.exchangeInfo.id = parseString(parser.nextText());
				} else if ("begin_timestamp".equals(tag)) {
					result.exchangeInfo.begin_timestamp = parseLong(parser.nextText());
				} else if ("end_timestamp".equals(tag)) {
					result.exchangeInfo.end_timestamp = parseLong(parser.nextText());
				} else if ("user1_handclasp_timestamp".equals(tag)) {
					result.exchangeInfo.user1_handclasp_timestamp = parseLong(parser.nextText());
				} else if ("user2_handclasp_timestamp".equals(tag)) {
					result.exchangeInfo.user2_handclasp_timestamp = parseLong(parser.nextText());
				} else if ("user1_farewell".equals(tag)) {
					result.exchangeInfo.user1_farewell = parseString(parser.nextText());
				} else if ("user2_farewell".equals(tag)) {
					result.exchangeInfo.user2_farewell = parseString(parser.nextText());
				} else if ("user1_farewell_timestamp".equals(tag)) {
					result.exchangeInfo.user1_farewell_timestamp = parseLong(parser.nextText());
				} else if ("user2_farewell_timestamp".equals(tag)) {
					result.exchangeInfo.user2_farewell_timestamp = parseLong(parser.nextText());
				}

				break;
			case XmlPullParser.END_TAG:
				if ("detail".equals(tag)) {
					// The swap makes the user1 fields describe the same person as user_info01, the
					// local user. Example: if the first user listed has another uid,
					// user2_farewell moves into user1_farewell and the old user1 values move into
					// the user2 fields.
					if (!userIsRight) {
						String str = result.exchangeInfo.user1_farewell;
						long user1_farewell_timestamp = result.exchangeInfo.user1_farewell_timestamp;
						long user1_handclasp_timestamp = result.exchangeInfo.user1_handclasp_timestamp;

						result.exchangeInfo.user1_farewell = result.exchangeInfo.user2_farewell;
						result.exchangeInfo.user1_farewell_timestamp = result.exchangeInfo.user2_farewell_timestamp;
						result.exchangeInfo.user1_handclasp_timestamp = result.exchangeInfo.user2_handclasp_timestamp;

						result.exchangeInfo.user2_farewell = str;
						result.exchangeInfo.user2_farewell_timestamp = user1_farewell_timestamp;
						result.exchangeInfo.user2_handclasp_timestamp = user1_handclasp_timestamp;

					}
					done = true;
				} else if ("user".equals(tag)) {
					if (info != null) {
						if (first) {
							first = false;
							userIsRight = info.uid.equals(App.getInstance().userName);
						}
						// If both users match or neither does, the last one written takes that
						// slot.
						if (info.uid.equals(App.getInstance().userName)) {
							result.exchangeInfo.user_info01 = info;
						} else {
							result.exchangeInfo.user_info02 = info;
						}

						// Clearing info closes the user, so later start tags reach the exchange
						// branches again.
						info = null;
					}
					
				} else if ("post".equals(tag)) {
					endTag(medias, tag);

				} else if ("posts".equals(tag)) {
					// The collected list moves to the exchange, and nulling medias ends the posts
					// routing.
					result.exchangeInfo.medias = medias;
					medias = null;

				}
				break;
			}
		}
		return result;

	}

	/**
	 * Fills one UserInfo field from the current child tag; nextText leaves the parser on that
	 * child's end tag, so the main loop passes over it.
	 */
	public void startUserTag(UserInfo info, String tag, XmlPullParser parser) throws XmlPullParserException, IOException {
		if ("type".equals(tag)) {
			info.type = parseInt(parser.nextText());
		} else if ("uid".equals(tag)) {
			info.uid = parseString(parser.nextText());
			Log.d("uid--- " + info.uid);
		} else if ("sex".equals(tag)) {
			info.sex = parseInt(parser.nextText());
			Log.d("SEX--- " + info.sex);
		} else if ("age".equals(tag)) {
			info.age = parseInt(parser.nextText());
		} else if ("nick".equals(tag)) {
			info.nick = parseString(parser.nextText());
			Log.d("nick--- " + info.nick);
		} else if ("lon".equals(tag)) {
			info.lon = parseDouble(parser.nextText());
		} else if ("lat".equals(tag)) {
			info.lat = parseDouble(parser.nextText());
		} else if ("address".equals(tag)) {
			info.address = parseString(parser.nextText());
			Log.d("address--- " + info.address);
		} else if ("job".equals(tag)) {
			info.job = parseString(parser.nextText());
		} else if ("home".equals(tag)) {
			info.home = parseString(parser.nextText());
		} else if ("star".equals(tag)) {
			info.star = parseString(parser.nextText());
		} else if ("avatars".equals(tag)) {
			// Only the base path is stored here; the avatar elements after it use it.
			url = parser.getAttributeValue("", "url");
		} else if ("avatar".equals(tag)) {
			MediaInfo avatar_info = new MediaInfo();
			String id = parser.getAttributeValue(null, "id");
			avatar_info.id = id;
			String avatars = parseString(parser.nextText());  // comma-separated file names (jpg, amr, mp4)
			if (!Utils.isEmpty(avatars)) {
				// Each name is sorted by its ending alone. Example: url "a/" and text
				// "p.jpg,v.amr" set path to "a/p.jpg" and path_voice to "a/v.amr"; a later name
				// with the same ending replaces the earlier one.
				String[] avatar = avatars.split(",");
				for (String item : avatar) {
					if (item.endsWith("mp4")) {
						avatar_info.path_video = url + item;
					} else if (item.endsWith("amr")) {
						avatar_info.path_voice = url + item;
					} else if (item.endsWith("jpg")) {
						avatar_info.path = url + item;
					}
				}
			}
			// An avatar is kept only with both an id attribute and a jpg path; one with only voice
			// or video is dropped.
			if (!Utils.isEmpty(avatar_info.path) && !Utils.isEmpty(avatar_info.id)) {
				info.avatars.add(avatar_info);
			}
		} else if ("praise".equals(tag)) {
			info.praise = parseInt(parser.nextText());
		} else if ("trample".equals(tag)) {
			info.trample = parseInt(parser.nextText());
		} else if ("sign".equals(tag)) {
			info.sign = parseString(parser.nextText());
		} else if ("intro".equals(tag)) {
			info.intro = parseString(parser.nextText());
		}
	}

	private final static String TYPE = "type";
	private final static String UID = "uid";
	private final static String AGE = "age";
	private final static String NICK = "nick";
	private final static String LON = "lon";
	private final static String LAT = "lat";
	private final static String ADDRESS = "address";
	private final static String SEX = "sex";
	private final static String JOB = "job";
	private final static String HOME = "home";
	private final static String STAR = "star";

	private final static String AVATAR = "avatar";
	private final static String AVATARS = "avatars";
	private final static String PRAISE = "praise";
	private final static String TRAMPLE = "trample";
	private final static String SIGN = "sign";
	private final static String INTRO = "intro";
}
