package com.melvonix.exchange;

import com.melvonix.exchange.app.UriConfig;
import com.melvonix.exchange.pojos_v2.IParams;
import com.melvonix.exchange.service.ConnectionManager;
import com.melvonix.exchange.utils.HttpUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

/**
 * A second account on the backend stand-in, for jobs that take two: a plain Smack client that
 * speaks through the app's own params classes and parses replies with its providers (registered
 * by the device's ConnectionManager).
 */
public class Peer {
	public final String uid;
	public final XMPPConnection conn;
	public final LinkedBlockingQueue<Message> messages = new LinkedBlockingQueue<>();

	public Peer(String uid, int sex) throws Exception {
		this.uid = uid;
		ConnectionConfiguration config = new ConnectionConfiguration("chat.example", 5222);
		config.setSASLAuthenticationEnabled(false);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		conn = new XMPPConnection(config);
		// this account is another device: its connection is not announced to this device's app
		List<ConnectionCreationListener> app = new ArrayList<>();
		for (Object listener : Device.creationListeners()) {
			if (listener instanceof ConnectionManager) {
				app.add((ConnectionCreationListener) listener);
			}
		}
		app.forEach(Connection::removeConnectionCreationListener);
		conn.connect();
		app.forEach(Connection::addConnectionCreationListener);
		Map<String, String> attributes = new HashMap<>();
		attributes.put("sex", String.valueOf(sex));
		new AccountManager(conn).createAccount(uid, "pw", attributes);
		conn.addPacketListener(packet -> messages.add((Message) packet), new MessageTypeFilter(Message.Type.chat));
		conn.login(uid, "pw", "Exchange");
	}

	/** Sends a request made by the app's params class and waits for its reply. */
	@SuppressWarnings("unchecked")
	public <T extends IQ> T ask(IParams params) {
		IQ iq = params.getIQ();
		iq.setTo("chat.example");
		PacketCollector collector = conn.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
		conn.sendPacket(iq);
		Packet reply = collector.nextResult(10000);
		collector.cancel();
		return (T) reply;
	}

	/** Sends a chat message to another user. */
	public void say(String to, String body, Map<String, Object> properties) {
		Message message = new Message(to + "@chat.example", Message.Type.chat);
		message.setBody(body);
		for (Map.Entry<String, Object> e : properties.entrySet()) {
			message.setProperty(e.getKey(), e.getValue());
		}
		conn.sendPacket(message);
	}

	/** The next chat message that reaches this account. */
	public Message next() throws InterruptedException {
		return messages.poll(20, TimeUnit.SECONDS);
	}

	public void close() {
		conn.disconnect();
	}

	/**
	 * An HTTP upload (e.g. "post_type=square&content=..&path_img=<file>") as this account, with the
	 * session that ends its jid ("...::session"); returns the stand-in's reply.
	 */
	public String upload(String params) throws Exception {
		String session = conn.getUser().substring(conn.getUser().indexOf("::") + 2);
		try (InputStream in = HttpUtil.postData(null, UriConfig.getUploadUrl2(), params + "&name=" + uid + "&session=" + session, null)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
