/*
 * Builds an ExchangeListResult from a list reply: paging attributes from the exchanges element,
 * then one ExchangeInfo per exchange element with its two users, until the closing list element.
 * An open user element sends its children to startUserTag; otherwise start tags fill the list
 * result or the current exchange. Each user becomes user_info01 when its uid equals the app's
 * userName, else user_info02. When an exchange closes, its user1 and user2 farewell and handclasp
 * fields are swapped if that exchange's first user was not the local user.
 */
package com.melvonix.exchange.pojos_v2.provider;

import com.melvonix.exchange.app.App;
import com.melvonix.exchange.info.ExchangeInfo;
import com.melvonix.exchange.pojos.MediaInfo;
import com.melvonix.exchange.pojos.UserInfo;
import com.melvonix.exchange.pojos_v2.result.ExchangeListResult;
import com.melvonix.exchange.utils.Log;
import com.melvonix.exchange.utils.Utils;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ExchangeListProvider extends AbstractProvider {
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		ExchangeListResult result = new ExchangeListResult();

		// info and user are the exchange and user being built; first is reset at each exchange so
		// that exchange's first user decides userIsRight.
		ExchangeInfo info = null;
		UserInfo user = null;
		boolean userIsRight = true;
		boolean first = true;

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

				// The user check comes first, so inside a user element every child, even one named
				// like an exchange field, goes to startUserTag.
				if ("user".equals(tag)) {
					user = new UserInfo();

				} else if (user != null) {
					startUserTag(user, tag, parser);
				} else if ("result".equals(tag)) {
					result.result = parseInt(parser.nextText());
				} else if ("exchanges".equals(tag)) {
					// Both ids are kept as raw attribute strings, or null when absent.
					result.min_exchange_id = parser.getAttributeValue(null, "min_exchange_id");
					result.max_exchange_id = parser.getAttributeValue(null, "max_exchange_id");
					String count = parser.getAttributeValue(null, "count");
					// A missing or empty count or total leaves the result's value unchanged; a
					// non-numeric one throws NumberFormatException out of parseIQ.
					if (!Utils.isEmpty(count)) {
						result.count = Integer.parseInt(count);
					}
					String total = parser.getAttributeValue(null, "total");
					if (!Utils.isEmpty(total)) {
						result.total = Integer.parseInt(total);
					}

				}

				else if ("exchange".equals(tag)) {
					first = true;
					info = new ExchangeInfo();
				}

				else if ("id".equals(tag)) {
					// These branches write to info, so they need an exchange element to be open.
					info.id = parseString(parser.nextText());
				} else if ("begin_timestamp".equals(tag)) {
					info.begin_timestamp = parseLong(parser.nextText());
				} else if ("end_timestamp".equals(tag)) {
					info.end_timestamp = parseLong(parser.nextText());
				} else if ("user1_handclasp_timestamp".equals(tag)) {
					info.user1_handclasp_timestamp = parseLong(parser.nextText());
				} else if ("user2_handclasp_timestamp".equals(tag)) {
					info.user2_handclasp_timestamp = parseLong(parser.nextText());
				} else if ("user1_farewell".equals(tag)) {
					info.user1_farewell = parseString(parser.nextText());
				} else if ("user2_farewell".equals(tag)) {
					info.user2_farewell = parseString(parser.nextText());
				} else if ("user1_farewell_timestamp".equals(tag)) {
					info.user1_farewell_timestamp = parseLong(parser.nextText());
				} else if ("user2_farewell_timestamp".equals(tag)) {
					info.user2_farewell_timestamp = parseLong(parser.nextText());
				}

				break;
			case XmlPullParser.END_TAG:
				if ("list".equals(tag)) {
					done = true;
				} else if ("exchange".equals(tag)) {
					if (info != null) {
						// The swap makes the user1 fields describe the same person as user_info01,
						// the local user. Example: if the first user has another uid,
						// user1_farewell takes user2's text and timestamps, and user2 takes the
						// old user1 values.
						if (!userIsRight) {
							String str = info.user1_farewell;
							long user1_farewell_timestamp = info.user1_farewell_timestamp;
							long user1_handclasp_timestamp = info.user1_handclasp_timestamp;

							info.user1_farewell = info.user2_farewell;
							info.user1_farewell_timestamp = info.user2_farewell_timestamp;
							info.user1_handclasp_timestamp = info.user2_handclasp_timestamp;

							info.user2_farewell = str;
							info.user2_farewell_timestamp = user1_farewell_timestamp;
							info.user2_handclasp_timestamp = user1_handclasp_timestamp;

						}
						
						// Only a non-null exchange is added; nulling info afterwards stops further
						// writes to it.
						result.infos.add(info);
					}
					
					info = null;
				} else if ("user".equals(tag)) {
					if (user != null) {
						if (first) {
							first = false;
							// Only the first user of each exchange sets userIsRight.
							userIsRight = user.uid.equals(App.getInstance().userName);
						}
						// If both users match or neither does, the last one written takes that
						// slot.
						if (user.uid.equals(App.getInstance().userName)) {
							info.user_info01 = user;
						} else {
							info.user_info02 = user;
						}

						// Clearing user routes later start tags back to the exchange branches.
						user = null;
					}
				}
				
				break;
			}

		}
		return result;

	}

	/**
	 * Avatars base path from the latest avatars element; it stays on the instance across exchanges
	 * and across parses.
	 */
	private String url = "";

	/**
	 * Fills one UserInfo field from the current child tag; nextText leaves the parser on that
	 * child's end tag, so the main loop does not act on it.
	 */
	public void startUserTag(UserInfo info, String tag, XmlPullParser parser) throws XmlPullParserException, IOException {
		if ("type".equals(tag)) {
			info.type = parseInt(parser.nextText());
		} else if ("uid".equals(tag)) {
			info.uid = parseString(parser.nextText());
		} else if ("sex".equals(tag)) {
			info.sex = parseInt(parser.nextText());
		} else if ("age".equals(tag)) {
			info.age = parseInt(parser.nextText());
		} else if ("nick".equals(tag)) {
			info.nick = parseString(parser.nextText());
		} else if ("lon".equals(tag)) {
			info.lon = parseDouble(parser.nextText());
		} else if ("lat".equals(tag)) {
			info.lat = parseDouble(parser.nextText());
		} else if ("address".equals(tag)) {
			info.address = parseString(parser.nextText());
		} else if ("job".equals(tag)) {
			info.job = parseString(parser.nextText());
		} else if ("home".equals(tag)) {
			info.home = parseString(parser.nextText());
		} else if ("star".equals(tag)) {
			info.star = parseString(parser.nextText());
		} else if ("avatars".equals(tag)) {
			url = parser.getAttributeValue("", "url");
		} else if ("avatar".equals(tag)) {
			MediaInfo avatar_info = new MediaInfo();
			String id = parser.getAttributeValue(null, "id");
			avatar_info.id = id;
			String avatars = parseString(parser.nextText()); // comma-separated file names (jpg, amr, mp4)
			if (!Utils.isEmpty(avatars)) {
				// Names are sorted by ending alone. Example: url "a/" and "p.jpg,c.mp4" set path
				// to "a/p.jpg" and path_video to "a/c.mp4".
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
			// The avatar is kept only with both an id attribute and a jpg path.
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
	private final static String SEX = "sex";
	private final static String AGE = "age";
	private final static String NICK = "nick";
	private final static String LON = "lon";
	private final static String LAT = "lat";
	private final static String ADDRESS = "address";
	private final static String JOB = "job";
	private final static String HOME = "home";
	private final static String STAR = "star";
	private final static String AVATARS = "avatars";
	private final static String AVATAR = "avatar";
	private final static String PRAISE = "praise";
	private final static String TRAMPLE = "trample";
	private final static String SIGN = "sign";
	private final static String INTRO = "intro";
}
