/*
 * Serializable conversation record. It holds its ChatInfo list, the two users, and swap and image
 * data. One constructor sets up a friend chat whose uid is the friend, and another sets up a swap
 * session with a given time. addChat appends messages but drops a quick repeat of the last one,
 * and isMate checks a uid against friend_uid.
 */
package com.melvonix.exchange.pojos;

import com.melvonix.exchange.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 对话
 */
public class SessionInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * 对话对应的 uid
	 */
	public String uid;
	public String my_uid;
	/**
	 * 朋友的id
	 */
	public String friend_uid;

	/**
	 * 换动、交换id
	 */
	public String swap_id;

	/**
	 * 媒体图片 ID
	 */
	public String image_id;
	/**
	 * 会话 ID
	 */
	public String session_id;

	public ArrayList<ChatInfo> chats = new ArrayList<ChatInfo>();
	/**
	 * 媒体图片地址
	 */
	public String image_path;
	/**
	 * 未读 number
	 */
	public int noReading;
	/**
	 * 时间戳
	 */
	public long time;

	private boolean isOvert;

	public boolean isOvert() {
		return isOvert;
	}

	/**
	 * time starts as the creation time.
	 */
	public SessionInfo() {
		time = System.currentTimeMillis();
	}

	/**
	 * @param uid
	 * @param friend_uid
	 */
	public SessionInfo(String uid, String friend_uid) {
		this.my_uid = uid;
		this.friend_uid = friend_uid;
		this.time = System.currentTimeMillis();
		// uid is set to the other party, so it matches friend_uid for friend chats.
		this.uid = this.friend_uid;
	}

	public SessionInfo(String swap_id, String image_path, String image_id, String uid, boolean isOvert, long date) {
		// An empty swap_id or image_path leaves the field null instead of storing "".
		if (!Utils.isEmpty(swap_id)) {
			this.swap_id = swap_id;
		}
		if (!Utils.isEmpty(image_path)) {
			this.image_path = image_path;
		}
		this.image_id = image_id;
		this.uid = uid;
		this.isOvert = isOvert;
		// The session time comes from the date argument, not the current clock.
		this.time = date;
	}

	/**
	 * A null chatInfo is ignored. A message is dropped when it arrives less than 1000 ms after the
	 * last one, with the same non-empty content (ignoring case) from the same sender. Example:
	 * with the last chat at 1000 ms, an identical one at 1500 ms is dropped, while one at 2000 ms
	 * is added.
	 */
	public void addChat(ChatInfo chatInfo) {

		if (chats != null) {
			if (chatInfo != null) {
				if (chats.size() > 0) {
					ChatInfo lastChat = chats.get(chats.size() - 1);
					// 一秒内同一发送者的重复内容不再添加
					if (chatInfo.getTime() - lastChat.getTime() < 1000 && !Utils.isEmpty(chatInfo.getContent())
							&& chatInfo.getContent().equalsIgnoreCase(lastChat.getContent())
							&& chatInfo.send_uid.equalsIgnoreCase(lastChat.send_uid)) {
						return;
					}
				}
				chats.add(chatInfo);
			}
		}
	}

	public boolean isMate(String uid) {
		// Returns true only when both uids are non-empty and match exactly, with case counting.
		if (!Utils.isEmpty(friend_uid) && !Utils.isEmpty(uid) && uid.equals(friend_uid)) {
			return true;
		}
		return false;
	}
}
