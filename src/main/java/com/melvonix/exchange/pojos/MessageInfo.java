/*
 * Serializable record of one message or comment. Current data sits in the nested user_info and
 * media_info objects, alongside the older flat u_ and media_ fields. getId parses the string id,
 * and toString gives a one-line dump for logging.
 */
package com.melvonix.exchange.pojos;

import java.io.Serializable;

public class MessageInfo implements Serializable{
	
	private static final long serialVersionUID = 1L;

	public String reply_uid;
	/**
	 * 消息id
	 */
	public String id;
	/**
	 * 发表评论人的名字
	 */
	public String reply_name;
	/**
	 * 用户的发表者，可能是自己，也可能是对方
	 */
	public UserInfo user_info;
	/**
	 * 对应用户的媒体
	 */
	public MediaInfo media_info;
	/**
	 * 评论的内容
	 */
	public String content = "";
	/**
	 * 消息类型
	 */
	public int type;
	/**
	 * 发表评论的时间
	 */
	public long timestamp;
	public String path_img;
	/**
	 * 语音地址
	 */
	public String path_voice;
	/**
	 * 旧版（v1）平铺字段，旧的 provider 与界面使用
	 */
	public String uid, u_head_path, u_head_id, u_address, u_name, media_uid, media_id, media_path;
	public int u_sex;

	/**
	 * A null or non-numeric id returns 0; for example "abc" gives 0.
	 */
	public long getId() {
		long messageId = 0;
		try {
			messageId = Long.parseLong(id);
		} catch (Exception e) {
		}
		return messageId;
	}

	/**
	 * Creating both nested objects up front lets toString read media_info.id and user_info.uid
	 * without null checks.
	 */
	public MessageInfo() {
		media_info = new MediaInfo();
		user_info = new UserInfo();
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		// Fields that are unset print as "null".
		buffer.append("type:").append(type).append("id:").append(id).append("\tcontent:").append(content)
				.append("    media_id:").append(media_info.id).append("    uid:").append(user_info.uid)
				.append("     u_name").append(user_info.nick).append("     u_address").append(user_info.address)
				.append("     u_avatar").append(user_info.avatars).append("     reply_uid").append(reply_uid);
		return buffer.toString();
	}
}
