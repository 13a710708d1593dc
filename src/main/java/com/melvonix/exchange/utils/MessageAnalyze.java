/*
 * Fills a ChatInfo from a received chat Message and returns whether the message was recognised.
 * Messages from the server address get a fixed sender and type 1. Other messages get a sender
 * taken from their from-address and a time. Only when a chat_type property is present are their
 * typed properties and body read. Any exception is printed and yields false.
 */
package com.melvonix.exchange.utils;

import com.melvonix.exchange.app.App;
import com.melvonix.exchange.app.UriConfig;
import com.melvonix.exchange.pojos.ChatInfo;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.DelayInformation;

public class MessageAnalyze {
	public static final String CHAT_TYPE = "chat_type";
	public static final String SWAP_ID = "swap_id";
	public static final String IMAGE_ID = "image_id";
	public static final String IMAGE_PATH = "start_path";
	public static final String SOURCE_PATH = "source_path";
	public static final String SOURCE_TIEM = "source_time";

	public static boolean analyze(ChatInfo chat, Message msg) {
		try {
			chat.receive_uid = App.getInstance().userName;
			chat.state = 3;
			if (msg.getFrom().equals(UriConfig.getServerUrl())) {
				chat.send_uid = "aiimoxin";
				chat.setImageId("1");
				chat.setType(1);
				chat.setContent(msg.getBody());
				chat.setTime(System.currentTimeMillis());
				return true;
			}
			boolean bool = false;
			// The match is greedy and runs from "@" to the last "Exchange": for
			// "bob@host/Exchange" it is "@host/Exchange", so send_uid becomes "bob". With no
			// match, send_uid keeps its old value.
			String str1 = "@(.+)Exchange";
			Pattern pat = Pattern.compile(str1);
			Matcher mat = pat.matcher(msg.getFrom());
			if (mat.find()) {
				String from = mat.group(0);
				if (!Utils.isEmpty(from))
					chat.send_uid = msg.getFrom().replace(from, "");
			}
			DelayInformation inf = (DelayInformation) msg.getExtension(
					"x", "jabber:x:delay");
			// A jabber:x:delay extension marks a message that was stored while offline, so its
			// stamp replaces the arrival time.
			if (inf != null) {
				Date stamp = inf.getStamp();
				Log.d("离线消息", "收到离线消息, 时间：" + stamp.getTime());
				chat.setTime(stamp.getTime());
			} else
				chat.setTime(System.currentTimeMillis());
			Object obj = msg.getProperty(CHAT_TYPE);
			if (obj != null) {
				// The property must be an Integer; any other type throws, and the method returns
				// false.
				chat.setType((Integer) obj);
				obj = msg.getProperty(SWAP_ID);
				if (obj != null)
					chat.setSwapId(obj.toString());
				obj = msg.getProperty(IMAGE_ID);
				if (obj != null)
					chat.setImageId(obj.toString());
				obj = msg.getProperty(IMAGE_PATH);
				if (obj != null)
					chat.setImagePath(obj.toString());
				obj = msg.getProperty(SOURCE_PATH);
				if (obj != null)
					chat.setSourcePath(obj.toString());

				if (chat.getType() == 4) {
					obj = msg.getProperty(SOURCE_TIEM);
					if (obj != null)
						chat.source_time = (Integer) obj;
				}

				String content = msg.getBody();
				if (!Utils.isEmpty(content)) {
					// The body is "imageId,type,text": for "12,2,hello", imageId is "12", type is
					// 2 and content is "hello". A body with fewer than two commas throws inside
					// the inner try, so image id and type are kept and the whole body becomes the
					// content.
					if (chat.getType() != 2||content.startsWith(chat.image_id + "," + chat.type)) {
						try {
							int index1 = content.indexOf(",");
							String imageId = content.substring(0, index1);
							int index2 = content.indexOf(",", ++index1);
							int type = Integer.parseInt(content.substring(
									index1, index2));
							index2++;
							if (content.length() > index2)
								content = content.substring(index2);
							else
								content = "";
							chat.setImageId(imageId);
							chat.setType(type);
						} catch (Exception e) {
						}
					}
					chat.setContent(content);
				}
				// True whenever chat_type was present, whatever the body held.
				bool = true;
			}
			return bool;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
