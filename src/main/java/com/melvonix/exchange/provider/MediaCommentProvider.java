/*
 * Turns a media_comments IQ into a MediaCommentResult. Paging attributes come from the comments
 * element, then one MessageInfo per comment element is filled from its child tags and appended to
 * result.info at the comment's end tag. Image paths are made absolute and avatar lists are cut to
 * their first entry. The reply author's name is looked up in the local ImDao store, and comments
 * without a uid are credited to the current user. The info field carries the comment being built
 * between its start and end tags.
 */
package com.melvonix.exchange.provider;

import com.melvonix.exchange.app.App;
import com.melvonix.exchange.app.UriConfig;
import com.melvonix.exchange.db.ImDao;
import com.melvonix.exchange.pojos.MessageInfo;
import com.melvonix.exchange.result.MediaCommentResult;
import com.melvonix.exchange.pojos.UserInfo;
import com.melvonix.exchange.utils.Utils;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;

public class MediaCommentProvider extends AbstractProvider {
	private static final String RESULT = "result";
	private static final String COMMENT = "comment";
	
	private MessageInfo info;

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		MediaCommentResult result = new MediaCommentResult();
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
				if(RESULT.equals(elementName)){
					result.result = parseInt(parser.nextText());
				}else if("comments".equals(elementName)){
					// Missing paging attributes fall back to -1, while a missing media_id stays
					// null.
					result.max_comment_id = parseLong(parser.getAttributeValue(null, "max_comment_id"));
					result.media_id = parser.getAttributeValue(null, "media_id");
					result.total = parseInt(parser.getAttributeValue(null, "total"));
				}else if(COMMENT.equals(elementName)){
					info = new MessageInfo();
				}else if("id".equals(elementName)){
					info.id = parser.nextText();
				}else if("content".equals(elementName)){
					info.content = parser.nextText();
				}else if("timestamp".equals(elementName)){
					// Seconds become milliseconds, e.g. 1500 becomes 1500000; Long.parseLong is
					// called directly, so non-numeric text throws out of parseIQ.
					info.timestamp = Long.parseLong(parser.nextText())*1000;
				}else if("nick".equals(elementName)){
					info.u_name = parser.nextText();
				}else if("sex".equals(elementName)){
					info.u_sex = parseInt(parser.nextText());
				}else if("uid".equals(elementName)){
					info.uid = parser.nextText();
				}else if("address".equals(elementName)){
					info.u_address = parser.nextText();
				}else if("media_id".equals(elementName)){
					info.media_id = parser.nextText();
				}else if("media_path".equals(elementName)){
					String mediaPath = parser.nextText();
					// Relative paths get the image server prefix, e.g. a/b.jpg becomes
					// UriConfig.getImageUrl() followed by a/b.jpg; empty values and http URLs are
					// kept as they are.
					if(!Utils.isEmpty(mediaPath)&&!mediaPath.startsWith("http")){
						mediaPath = UriConfig.getImageUrl()+mediaPath;
					}
					info.media_path = mediaPath;
				}else if("avatar".equals(elementName)){
					// Only the first avatar element is read; once u_head_id is set, later avatar
					// tags are skipped unread, and a comma list such as 7,9 keeps 7.
					if(Utils.isEmpty(info.u_head_id)){
						info.u_head_id = parser.nextText();
						if(!Utils.isEmpty(info.u_head_id)){
							String[] array = info.u_head_id.split(",");
							if(array.length>0){
								info.u_head_id = array[0];
							}
						}
					}
				}else if("avatar_path".equals(elementName)){
					if(Utils.isEmpty(info.u_head_path)){
						info.u_head_path = parser.nextText();
						if(!Utils.isEmpty(info.u_head_path)){
							String[] array = info.u_head_path.split(",");
							if(array.length>0){
								// Only the first path of the list gets the image prefix.
								if(!Utils.isEmpty(array[0])&&!array[0].startsWith("http")){
									array[0] = UriConfig.getImageUrl()+array[0];
								}
								info.u_head_path = array[0];
							}
						}
					}
				}else if("media_uid".equals(elementName)){
					info.media_uid = parser.nextText();
				}else if("reply_uid".equals(elementName)){
					info.reply_uid = parser.nextText();
					UserInfo user = ImDao.getInstance(App.getInstance()).getUserInfo(info.reply_uid);
					if(user!=null){
						if(!Utils.isEmpty(user.nick)){
							info.reply_name = user.nick;
						}else{
							// Name order: the stored nick, then the analysed address, else an
							// empty string, which is also used when the user is not stored
							// locally.
							if(!Utils.isEmpty(user.address)&&!Utils.isEmpty(Utils.analyzeAddress(user.address))){
								info.reply_name = Utils.analyzeAddress(user.address);
							}else{
								info.reply_name = "";
							}
						}
					}else{
						info.reply_name = "";
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if("media_comments".equals(elementName)){
					done = true;
				}
				if("comment".equals(elementName)){
					if (info != null) {
						// A comment without a uid is treated as the current user's and takes its
						// identity fields from App's myUserInfo.
						if(Utils.isEmpty(info.uid)){
							info.uid = App.getInstance().myUserInfo.uid;
							info.u_name = App.getInstance().myUserInfo.nick;
							info.u_address = App.getInstance().myUserInfo.address;
							info.u_head_path = App.getInstance().myUserInfo.getPortraitDefault();
							info.u_head_id = App.getInstance().myUserInfo.getHeadId();
							info.u_sex = App.getInstance().myUserInfo.sex;
						}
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
