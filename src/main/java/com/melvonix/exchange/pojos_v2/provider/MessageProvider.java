/*
 * Builds a MessageResult from a comment-list reply. Attributes of the messages and comments
 * elements set the timestamp range and the totals. Each comment element starts a fresh
 * MessageInfo, the child tags that follow fill it in, and the closing comment tag appends it to
 * result.info. The file name lists in media_path, comment_path and avatar are split on commas and
 * joined to a url prefix, which is held in a local that carries over between those elements. The
 * loop ends at the closing list element or at end of input.
 */
package com.melvonix.exchange.pojos_v2.provider;

import com.melvonix.exchange.app.App;
import com.melvonix.exchange.pojos.MediaInfo;
import com.melvonix.exchange.pojos.MessageInfo;
import com.melvonix.exchange.pojos_v2.result.MessageResult;
import com.melvonix.exchange.utils.Log;
import com.melvonix.exchange.utils.Utils;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;

public class MessageProvider extends AbstractProvider {

	private static final String RESULT = "result";

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		MessageResult result = new MessageResult();
		MessageInfo messageInfo = null;
		int eventType = parser.getEventType(); //获得事件类型
		boolean done = false;
		// Shared prefix: media_path and avatars overwrite it, comment_path replaces it only when
		// its url attribute is non-empty, and avatar reads whichever value was set last.
		String url = null;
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
				} else if ("messages".equals(tag)) {
					// The max_timestamp attribute becomes before_timestamp and min_timestamp
					// becomes after_timestamp.
					result.before_timestamp = parseLong(
							parser.getAttributeValue(null,
									"max_timestamp"));
					result.after_timestamp = parseLong(
							parser.getAttributeValue(null,
									"min_timestamp"));
				} else if ("comments".equals(tag)) {
					result.total = parseInt(parser.getAttributeValue(null,
							"total"));
					result.count = parseInt(parser.getAttributeValue(null,
							"count"));
				} else if ("comment".equals(tag)) {
					messageInfo = new MessageInfo();
				} else if ("id".equals(tag)) {
					// This branch and the child branches after it write into messageInfo, so they
					// expect an enclosing comment element to have created it.
					messageInfo.id = parseString(parser.nextText());
				} else if ("content".equals(tag)) {
					messageInfo.content = parseString(parser.nextText());
				} else if ("timestamp".equals(tag)) {
					// Unlike the other fields, this uses Long.parseLong directly, so non-numeric
					// text throws NumberFormatException out of parseIQ.
					messageInfo.timestamp = Long.parseLong(parser.nextText());
				} else if ("nick".equals(tag)) {
					messageInfo.user_info.nick = parseString(parser.nextText());
				} else if ("sex".equals(tag)) {
					messageInfo.user_info.sex = parseInt(parser.nextText());
				} else if ("uid".equals(tag)) {
					messageInfo.user_info.uid = parseString(parser.nextText());
				} else if ("address".equals(tag)) {
					messageInfo.user_info.address = parseString(parser.nextText());
				} else if ("post_id".equals(tag)) {
					messageInfo.media_info.id = parseString(parser.nextText());
				} else if ("media_path".equals(tag)) {
					url = parser.getAttributeValue("", "url");
					String str = parseString(parser.nextText());
					if (!Utils.isEmpty(str)) {
						// Example: with url "a/" and text "v.mp4,p.jpg", path_video becomes
						// "a/v.mp4" and path becomes "a/p.jpg"; parts with any other suffix are
						// dropped, and a later part of the same kind overwrites an earlier one.
						String[] strings = str.split(",");
						for (String string : strings) {
							if (string.endsWith("mp4")) {
								messageInfo.media_info.path_video = url + string;
							} else if (string.endsWith("amr")) {
								messageInfo.media_info.path_voice = url + string;
							} else if(string.endsWith("jpg")){
								messageInfo.media_info.path = url + string;
							}
						}
					}
				} else if ("media_uid".equals(tag)) {
					messageInfo.media_info.uid = parseString(parser.nextText());
				} else if ("comment_path".equals(tag)) {
					String temp = parser.getAttributeValue("", "url");
					if (!Utils.isEmpty(temp)) {
						url = temp;
					}
					String str = parseString(parser.nextText());
					if (!Utils.isEmpty(str)) {
						String[] strings = str.split(",");
						for (String string : strings) {
							if (string.endsWith("mp4")) {
								// comments carry no video
							} else if (string.endsWith("amr")) {
								messageInfo.path_voice = url + string;
							} else if(string.endsWith("jpg")){
								messageInfo.path_img = url + string;
							}
						}
					}
				} else if ("reply_uid".equals(tag)) {
					messageInfo.reply_uid = parseString(parser.nextText());
				} else if ("avatars".equals(tag)) {
					url = parser.getAttributeValue("", "url");
				} 
				else if ("avatar".equals(tag)) {
					MediaInfo mediaInfo = new MediaInfo();
					mediaInfo.id = parser.getAttributeValue(null, "id");
					String str = parseString(parser.nextText());
					if (!Utils.isEmpty(str)) {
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
					// An avatar is kept only with both an image path and an id, so a video-only or
					// voice-only entry is discarded.
					if(!Utils.isEmpty(mediaInfo.path)&&!Utils.isEmpty(mediaInfo.id))
					{
						messageInfo.user_info.avatars.add(mediaInfo);
					}
				} 
				break;
			case XmlPullParser.END_TAG:
				if ("list".equals(tag)) {
					done = true;
				}
				if ("comment".equals(tag)) {
					if (messageInfo!=null) {
						// a comment without a sender is the current user's own
						if(Utils.isEmpty(messageInfo.user_info.uid)){
							// The whole user_info object is replaced by the one held in
							// App.getInstance().myUserInfo, so any nick or avatars parsed for this
							// comment are lost, and later changes to this entry touch that shared
							// instance.
							messageInfo.user_info = App.getInstance().myUserInfo;
						}
						result.info.add(messageInfo);
					}
					// Cleared so that the next comment element starts from a new object.
					messageInfo = null;
				}
				break;
			}
		}
		return result;
	}

}
