// Stand-in for the Umeng feedback SDK (com.umeng.fb.model.Conversation): keeps the user's replies in
// memory; there is no feedback server to sync with.
package com.umeng.fb.model;

import java.util.ArrayList;
import java.util.List;

public class Conversation {

	public interface SyncListener {
		void onSynced();
	}

	private final List<String> replies = new ArrayList<String>();

	public void addUserReply(String reply) {
		replies.add(reply);
	}

	/** Nothing to send: the replies stay here; the listener, if any, is told at once. */
	public void sync(SyncListener listener) {
		if (listener != null) {
			listener.onSynced();
		}
	}

	public List<String> getReplyList() {
		return replies;
	}
}
