/*
 * Serializable data holder for one chat message, with public fields plus some accessors.
 * getFriendUid compares the sender with the signed-in user from App to pick the other party.
 */
package com.melvonix.exchange.pojos;

import com.melvonix.exchange.app.App;

import java.io.Serializable;

/**
 * 一条聊天消息 (message_table 的一行，列见 MessageDao)
 */
public class ChatInfo implements Serializable {
	/**
	 * A fixed id keeps previously serialized instances readable as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;
	/** 数据库行 id */
	public String _id;
	/** 旧会话文件里的发送者 id */
	public String id;
	public String session_id;
	public String send_uid;
	public String receive_uid;
	/**
	 * 1 文字, 2 涂鸦, 3 图片, 4 语音, 5 视频, 6 链接, 7 位置, >=100 配对通知
	 */
	public int type;
	/** 1 发送中, 3 完成, 4 失败 */
	public int state;
	public String content;
	/** 语音 "path", 视频 "cover,video" */
	public String source_path;
	/** 语音时长 */
	public int source_time;
	public int download_times;
	public String image_id;
	/** 换动、交换id */
	public String swap_id;
	/** 媒体图片地址 */
	public String image_path;
	public long time;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getSourcePath() {
		return source_path;
	}

	public void setSourcePath(String source_path) {
		this.source_path = source_path;
	}

	public String getImageId() {
		return image_id;
	}

	public void setImageId(String image_id) {
		this.image_id = image_id;
	}

	public void setSwapId(String swap_id) {
		this.swap_id = swap_id;
	}

	public void setImagePath(String image_path) {
		this.image_path = image_path;
	}

	/**
	 * 对方的 uid: 我发的取接收者，否则取发送者
	 */
	public String getFriendUid() {
		// For example, if userName is "alice", a message from "alice" to "bob" gives "bob". A null
		// send_uid skips the comparison and returns null.
		if (send_uid != null && send_uid.equals(App.getInstance().userName)) {
			return receive_uid;
		}
		return send_uid;
	}
}
