/*
 * Parses a user_messages reply into a MessageResult that holds comment and like entries in one
 * list. A comments or likes start tag sets the type field, each entry gets a fresh MessageInfo,
 * child tags fill it, and the entry is appended when it closes: a comment at its comment end tag,
 * a like at its user end tag. Entries without a uid are filled from the signed-in user's profile.
 * Relative image paths are made absolute with the image base URL.
 */
package com.melvonix.exchange.provider;

import com.melvonix.exchange.app.App;
import com.melvonix.exchange.app.UriConfig;
import com.melvonix.exchange.pojos.MessageInfo;
import com.melvonix.exchange.result.MessageResult;
import com.melvonix.exchange.utils.Utils;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;

public class MessageProvider extends AbstractProvider {
	private static final String RESULT = "result";
	
	/**
	 * The entry being built; it is null between entries and is set when a comment or like starts.
	 */
	private MessageInfo info;
	
	// 0: 评论, 1: 赞
	private int type = 0;
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		MessageResult result = new MessageResult();
		int eventType = parser.getEventType();
		boolean done = false;
		while(!done){
			eventType = parser.next();
			if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
			
			String name = parser .getName();
			switch(eventType){
			case XmlPullParser.START_TAG:
				if(RESULT.equals(name)){
					result.result = parseInt(parser.nextText());
				}else if("messages".equals(name)){
					result.comment_id = parseLong(parser.getAttributeValue(null, "comment_id"));
					result.mark_read = parser.getAttributeValue(null, "mark_read");
				}else if("comments".equals(name)){
					// Only the comments tag supplies count and total; the likes tag just switches
					// type.
					result.count = parseInt(parser.getAttributeValue(null, "count"));
					result.total = parseInt(parser.getAttributeValue(null, "total"));
					type = 0;
				}else if("likes".equals(name)){
					type = 1;
				}else if("comment".equals(name)){
					info = new MessageInfo();
				}else if("like".equals(name)){
					// A like tag starts an entry only after a likes tag has set type to 1.
					if(type == 1){
						info = new MessageInfo();
					}
				}else if("id".equals(name)){
					info.id = parser.nextText();
				}else if("content".equals(name)){
					info.content = parser.nextText();
				}else if("timestamp".equals(name)){
					// Seconds become milliseconds, e.g. 1500 becomes 1500000; Long.parseLong
					// throws NumberFormatException on non-numeric text.
					info.timestamp = Long.parseLong(parser.nextText()) * 1000;
				}else if("nick".equals(name)){
					info.u_name = parser.nextText();
				}else if("sex".equals(name)){
					info.u_sex = parseInt(parser.nextText());
				}else if("uid".equals(name)){
					info.uid = parser.nextText();
				}else if("address".equals(name)){
					info.u_address = parser.nextText();
				}else if("media_id".equals(name)){
					info.media_id = parser.nextText();
				}else if("media_path".equals(name)){
					String path = parser.nextText();
					if(!Utils.isEmpty(path)){
						// A relative path gets the image base URL prepended, e.g. "a/b.jpg"
						// becomes the base followed by "a/b.jpg"; a path already starting with
						// http is kept as it is.
						if(!path.startsWith("http")){
							path = UriConfig.getImageUrl() + path;
						}
					}
					info.media_path = path;
				}else if("media_uid".equals(name)){
					info.media_uid = parser.nextText();
				}
				else if("reply_uid".equals(name)){
					info.reply_uid = parser.nextText();
				}
				else if("avatar".equals(name)){
					// Only the first avatar tag is read, and of a comma-separated list only the
					// first id is kept, e.g. "12,34" gives "12".
					if(Utils.isEmpty(info.u_head_id)){
						info.u_head_id = parser.nextText();
						if(!Utils.isEmpty(info.u_head_id)){
							String[] ids = info.u_head_id.split(",");
							if(ids.length >0){
								info.u_head_id = ids[0];
							}
						}
					}
				}
				else if("avatar_path".equals(name)){
					// Follows the same first-only rule as avatar, and the first path is then made
					// absolute in the same way as media_path.
					if(Utils.isEmpty(info.u_head_path)){
						info.u_head_path = parser.nextText();
						if(!Utils.isEmpty(info.u_head_path)){
							String[] ids = info.u_head_path.split(",");
							if(ids.length >0){
								String path = ids[0];
								if(!Utils.isEmpty(path)){
									if(!path.startsWith("http")){
										path = UriConfig.getImageUrl() + path;
									}
								}
								info.u_head_path = path;
							}
						}
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if(name.equals("user_messages")){
					done = true;
				}
				// A like closes at the end of its user element, so while type is 1 the like
				// entries are collected from user end tags.
				if(name.equals("comment") ||(type==1 && name.equals("user"))){
					if(info != null){
						// 没有uid时使用自己的信息
						if(Utils.isEmpty(info.uid)){
							// All six user fields are overwritten together, so the entry never
							// mixes server data with local profile data.
							info.uid = App.getInstance().myUserInfo.uid;
							info.u_name = App.getInstance().myUserInfo.nick;
							info.u_address = App.getInstance().myUserInfo.address;
							info.u_head_path = App.getInstance().myUserInfo.getPortraitDefault();
							info.u_head_id = App.getInstance().myUserInfo.getHeadId();
							info.u_sex = App.getInstance().myUserInfo.sex;
						}
						// The type in force when the entry closes tags it: 0 for a comment, 1 for
						// a like.
						info.type = type;
						result.info.add(info);
					}
					info = null;
				}
				break;
			}
		}
		return result;
	}

}
