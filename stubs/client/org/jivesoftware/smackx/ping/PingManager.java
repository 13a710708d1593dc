// Stand-in for Smack's XEP-0199 ping package (org.jivesoftware.smackx.ping), absent from Smack 3.2.1:
// pings the server with <ping xmlns="urn:xmpp:ping"/> IQs, on demand and on an interval, written on
// Smack 3.2.1 types with only the members ConnectionManager calls.
package org.jivesoftware.smackx.ping;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PingManager {

	private static final Map<Connection, PingManager> instances = new WeakHashMap<Connection, PingManager>();
	private static final Timer timer = new Timer("PingManager", true);

	private final Connection connection;
	private final List<PingFailedListener> listeners = new CopyOnWriteArrayList<PingFailedListener>();
	private TimerTask task;
	private volatile long lastSuccessfulPing;

	public static synchronized PingManager getInstanceFor(Connection connection) {
		PingManager manager = instances.get(connection);
		if (manager == null) {
			manager = new PingManager(connection);
			instances.put(connection, manager);
		}
		return manager;
	}

	private PingManager(Connection connection) {
		this.connection = connection;
		// a deliberate disconnect ends the periodic ping
		connection.addConnectionListener(new AbstractConnectionListener() {
			public void connectionClosed() {
				setPingIntervall(0);
			}
		});
	}

	/** Pings the server every given number of seconds while logged in; 0 stops it. */
	public synchronized void setPingIntervall(int seconds) {
		if (task != null) {
			task.cancel();
			task = null;
		}
		if (seconds > 0) {
			task = new TimerTask() {
				public void run() {
					if (connection.isAuthenticated() && !pingMyServer()) {
						for (PingFailedListener listener : listeners) {
							listener.pingFailed();
						}
					}
				}
			};
			timer.schedule(task, seconds * 1000L, seconds * 1000L);
		}
	}

	public void registerPingFailedListener(PingFailedListener listener) {
		listeners.add(listener);
	}

	/** Sends a ping IQ get to the server and waits for the reply; any reply, even an error, counts. */
	public boolean pingMyServer() {
		if (!connection.isConnected()) {
			return false;
		}
		IQ ping = new IQ() {
			public String getChildElementXML() {
				return "<ping xmlns=\"urn:xmpp:ping\"/>";
			}
		};
		ping.setType(IQ.Type.GET);
		ping.setTo(connection.getServiceName());
		PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(ping.getPacketID()));
		connection.sendPacket(ping);
		Packet reply = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		collector.cancel();
		if (reply == null) {
			return false;
		}
		lastSuccessfulPing = System.currentTimeMillis();
		return true;
	}

	/** Time of the last answered ping in epoch ms, 0 before the first. */
	public long getLastSuccessfulPing() {
		return lastSuccessfulPing;
	}
}
