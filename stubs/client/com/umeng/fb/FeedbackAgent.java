// Stand-in for the Umeng feedback SDK (com.umeng.fb.FeedbackAgent): one default conversation and one
// user info per process, kept in memory.
package com.umeng.fb;

import android.content.Context;

import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.UserInfo;

public class FeedbackAgent {

	private static final Conversation defaultConversation = new Conversation();
	private static UserInfo userInfo;

	public FeedbackAgent(Context context) {
	}

	public Conversation getDefaultConversation() {
		return defaultConversation;
	}

	/** The user info last set, or null. */
	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo info) {
		userInfo = info;
	}
}
