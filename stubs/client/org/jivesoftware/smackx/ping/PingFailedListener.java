// Stand-in for Smack's XEP-0199 ping package (org.jivesoftware.smackx.ping), absent from Smack 3.2.1:
// the callback PingManager calls when a periodic ping gets no reply.
package org.jivesoftware.smackx.ping;

public interface PingFailedListener {

	void pingFailed();
}
