/*
 * Parses a user_comments reply into a RecordCommentResult list of comments. Each comment start tag
 * opens a MessageInfo, child tags fill it, and the end tag appends it to result.info; entries
 * without a uid take the signed-in user's profile. Image and avatar paths are made absolute with
 * the image base URL. Each reply_uid is resolved to a display name through ImDao while parsing.
 */
package com.melvonix.exchange.provider;

import com.melvonix.exchange.app.App;
import com.melvonix.exchange.app.UriConfig;
import com.melvonix.exchange.db.ImDao;
import com.melvonix.exchange.pojos.MessageInfo;
import com.melvonix.exchange.result.RecordCommentResult;
import com.melvonix.exchange.pojos.UserInfo;
import com.melvonix.exchange.utils.Utils;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;

public class RecordCommentProvider extends AbstractProvider {
	private static final String RESULT = "result";
	
	/**
	 * The comment being built is kept as instance state, so one provider instance should parse one
	 * reply at a time.
	 */
	private MessageInfo info;
	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		RecordCommentResult result = new RecordCommentResult();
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
				}else if("comments".equals(name)){
					// max_comment_id and total are attributes of the comments tag, read with the
					// base class's parseLong and parseInt.
					result.max_comment_id = parseLong(parser.getAttributeValue(null, "max_comment_id"));
					result.total = parseInt(parser.getAttributeValue(null, "total"));
				}else if("comment".equals(name)){
					info = new MessageInfo();
				}else if("id".equals(name)){
					info.id = parser.nextText();
				}else if("content".equals(name)){
					info.content = parser.nextText();
				}else if("timestamp".equals(name)){
					// Seconds become milliseconds, e.g. 1500 becomes 1500000.
					info.timestamp = Long.parseLong(parser.nextText()) * 1000;;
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
						if(!path.startsWith("http")){
							path = UriConfig.getImageUrl() + path;
						}
					}
					info.media_path = path;
				}else if("avatar".equals(name)){
					// Only the first avatar tag counts, and only the first comma-separated id is
					// kept, e.g. "7,9" gives "7".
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
					// Keeps only the first avatar path tag and the first item of its list, then
					// prefixes the image base URL unless the path starts with http.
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
				else if("media_uid".equals(name)){
					info.media_uid = parser.nextText();
				}
				else if("reply_uid".equals(name)){
					info.reply_uid = parser.nextText();
					// 回复对象的名称：优先昵称，其次解析后的地址
					UserInfo u = ImDao.getInstance(App.getInstance()).getUserInfo(info.reply_uid);
					if(u != null && !Utils.isEmpty(u.nick)){
						info.reply_name = u.nick;
					}else if(u != null && !Utils.isEmpty(u.address) && !Utils.isEmpty(Utils.analyzeAddress(u.address))){
						info.reply_name = Utils.analyzeAddress(u.address);
					}else{
						// When the user is unknown or has neither a nick nor a usable address, the
						// name is an empty string rather than null.
						info.reply_name = "";
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if(name.equals("user_comments")){
					done = true;
				}
				// Only comment end tags close an entry; info is checked for null because an end
				// tag without a matching start leaves it unset.
				if(name.equals("comment") ){
					if(info != null){
						// 没有uid时使用自己的信息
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
