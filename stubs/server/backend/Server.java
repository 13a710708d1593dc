// Plain stand-in of the app's own server: XMPP on port 5222 (non-SASL auth, in-band registration, chat routing with offline storage, the custom IQs of Store) and HTTP on 9090 (Http). State in memory only.
package backend;

import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

public class Server {
	static final String DOMAIN = "chat.example";
	static final SecureRandom RANDOM = new SecureRandom();
	/** uid → the connection that announced itself available; guarded by Store.class like all state */
	static final Map<String, Conn> online = new HashMap<>();
	/** uid → stanzas kept while the user was away */
	static final Map<String, List<String>> offline = new HashMap<>();

	/** the address to serve on: 127.0.0.1, or another loopback address given as -Dstub.ip */
	static final String IP = System.getProperty("stub.ip", "127.0.0.1");

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		ServerSocket xmpp = null;
		try {
			xmpp = new ServerSocket(5222, 50, java.net.InetAddress.getByName(IP));
			Http.start(9090);
		} catch (BindException e) {
			System.out.println("backend: port 5222 or 9090 in use, another instance is serving");
			System.exit(0);
		}
		try {
			Class.forName("backend.Outside").getMethod("start", File.class)
					.invoke(null, new File(System.getProperty("stub.dir", "stubs")));
		} catch (Throwable e) {
			System.out.println("backend: outside services not started: " + (e.getCause() != null ? e.getCause() : e));
		}
		System.out.println("backend: XMPP on 5222, HTTP on 9090");
		while (true) {
			Socket s = xmpp.accept();
			new Thread(new Conn(s)).start();
		}
	}

	static String hex(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}

	static String esc(Object o) {
		return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Sends a message stanza to the uid in its `to`, from the given full JID; kept with a delay stamp while the user is away. */
	static void route(El m, String from) {
		String to = m.attr("to");
		if (to == null || to.indexOf('@') < 0)
			return;
		String uid = to.substring(0, to.indexOf('@'));
		m.attrs.put("from", from);
		Conn c;
		synchronized (Store.class) {
			if (!Store.users.containsKey(uid))
				return;
			c = online.get(uid);
			if (c == null) {
				SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");
				f.setTimeZone(TimeZone.getTimeZone("UTC"));
				El x = new El("x");
				x.attrs.put("xmlns", "jabber:x:delay");
				x.attrs.put("from", DOMAIN);
				x.attrs.put("stamp", f.format(new Date()));
				x.kids.add("Offline Storage");
				m.kids.add(x);
				offline.computeIfAbsent(uid, k -> new ArrayList<>()).add(m.toString());
				return;
			}
		}
		c.send(m.toString());
	}

	/** One client stream. */
	static class Conn implements Runnable {
		final Socket socket;
		final String streamId = hex(4);
		Writer out;
		String uid, resource, session;

		Conn(Socket socket) {
			this.socket = socket;
		}

		String jid() {
			return uid + "@" + DOMAIN + "/" + resource;
		}

		public void run() {
			try {
				out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
				XmlPullParser p = new MXParser();
				p.setInput(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				for (int e = p.next(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
					// The stream features offer only the legacy iq-auth and iq-register methods. A
					// server that follows RFC 6120 also advertises STARTTLS and SASL mechanisms,
					// so a client that requires either one cannot log in to this stub.
					if (e == XmlPullParser.START_TAG && p.getDepth() == 1)
						send("<?xml version='1.0' encoding='UTF-8'?><stream:stream xmlns:stream=\"http://etherx.jabber.org/streams\" xmlns=\"jabber:client\" from=\"" + DOMAIN
								+ "\" id=\"" + streamId + "\" xml:lang=\"en\" version=\"1.0\"><stream:features><auth xmlns=\"http://jabber.org/features/iq-auth\"/><register xmlns=\"http://jabber.org/features/iq-register\"/></stream:features>");
					else if (e == XmlPullParser.START_TAG)
						stanza(El.read(p));
					else if (e == XmlPullParser.END_TAG)
						break;
				}
			} catch (Exception e) {
				// the stream ended
			}
			synchronized (Store.class) {
				if (uid != null && online.get(uid) == this)
					online.remove(uid);
			}
			send("</stream:stream>");
			try {
				socket.close();
			} catch (Exception e) {
			}
		}

		void send(String s) {
			try {
				synchronized (this) {
					out.write(s);
					out.flush();
				}
			} catch (Exception e) {
				// closed; the reader ends the stream
			}
		}

		void stanza(El s) throws Exception {
			if (s.name.equals("iq"))
				iq(s);
			else if (s.name.equals("presence") && uid != null && s.attr("to") == null)
				presence(s.attr("type"));
			else if (s.name.equals("message") && uid != null)
				route(s, jid());
		}

		/**
		 * This stub only records whether the user is online and hands over any stored messages. It
		 * keeps no rosters and sends presence to no one, and directed presence is dropped before
		 * it gets here. A server that follows RFC 6121 broadcasts a user's available and
		 * unavailable presence to the contacts subscribed to it.
		 */
		void presence(String type) {
			List<String> kept = null;
			synchronized (Store.class) {
				if (type == null || type.equals("available")) {
					online.put(uid, this);
					kept = offline.remove(uid);
				} else if (type.equals("unavailable") && online.get(uid) == this)
					online.remove(uid);
			}
			if (kept != null)
				for (String m : kept)
					send(m);
		}

		void iq(El iq) throws Exception {
			String type = iq.attr("type"), id = iq.attr("id");
			if (!"get".equals(type) && !"set".equals(type))
				return;
			El q = iq.first();
			String ns = q == null ? "" : q.attr("xmlns"), child;
			System.out.println("xmpp " + (uid == null ? "-" : uid) + " " + type + " " + ns);
			if ("jabber:iq:auth".equals(ns))
				auth(id, type, q);
			else if ("jabber:iq:register".equals(ns))
				register(id, type, q);
			else if ("urn:xmpp:ping".equals(ns))
				result(id, "");
			else if (uid != null && q != null && (child = Store.handle(uid, q)) != null)
				result(id, child);
			else
				error(id, uid == null ? "401" : "501", uid == null ? "auth" : "cancel", uid == null ? "not-authorized" : "feature-not-implemented");
		}

		void result(String id, String child) {
			send("<iq type=\"result\" id=\"" + esc(id) + "\" from=\"" + DOMAIN + "\""
					+ (uid == null ? "" : " to=\"" + esc(jid() + "::" + session) + "\"") + ">" + child + "</iq>");
		}

		void error(String id, String code, String type, String condition) {
			send("<iq type=\"error\" id=\"" + esc(id) + "\" from=\"" + DOMAIN + "\"><error code=\"" + code + "\" type=\"" + type
					+ "\"><" + condition + " xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/></error></iq>");
		}

		/** jabber:iq:auth (XEP-0078): plain or digest password; unknown user or wrong password is 401. */
		void auth(String id, String type, El q) throws Exception {
			if (type.equals("get")) {
				result(id, "<query xmlns=\"jabber:iq:auth\"><username/><password/><digest/><resource/></query>");
				return;
			}
			String name = q.text("username"), digest = q.text("digest");
			synchronized (Store.class) {
				Store.User u = Store.users.get(name);
				boolean ok = u != null && (digest != null ? digest.equalsIgnoreCase(sha1(streamId + u.password)) : u.password.equals(q.text("password")));
				if (!ok) {
					error(id, "401", "auth", "not-authorized");
					return;
				}
				uid = name;
				resource = q.text("resource");
				session = hex(8);
				u.session = session;
				u.resource = resource;
			}
			result(id, "");
		}

		/** jabber:iq:register: username, password and the profile attributes the app adds (sex, address, lat, lon). */
		void register(String id, String type, El q) {
			if (type.equals("get")) {
				result(id, "<query xmlns=\"jabber:iq:register\"><username/><password/></query>");
				return;
			}
			synchronized (Store.class) {
				if (Store.users.containsKey(q.text("username"))) {
					error(id, "409", "cancel", "conflict");
					return;
				}
				Store.register(q);
			}
			result(id, "");
		}
	}

	static String sha1(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)))
			sb.append(String.format("%02x", b));
		return sb.toString();
	}

	/** A parsed stanza: element name, attributes as written (xmlns included), children (El or text). */
	static class El {
		final String name;
		final Map<String, String> attrs = new LinkedHashMap<>();
		final List<Object> kids = new ArrayList<>();

		El(String name) {
			this.name = name;
		}

		static El read(XmlPullParser p) throws Exception {
			El e = new El(p.getName());
			for (int i = 0; i < p.getAttributeCount(); i++)
				e.attrs.put(p.getAttributeName(i), p.getAttributeValue(i));
			for (int t = p.next(); t != XmlPullParser.END_TAG; t = p.next()) {
				if (t == XmlPullParser.START_TAG)
					e.kids.add(read(p));
				else if (t == XmlPullParser.TEXT)
					e.kids.add(p.getText());
			}
			return e;
		}

		static El parse(String xml) throws Exception {
			XmlPullParser p = new MXParser();
			p.setInput(new StringReader(xml));
			p.next();
			return read(p);
		}

		String attr(String n) {
			return attrs.get(n);
		}

		El first() {
			for (Object k : kids)
				if (k instanceof El)
					return (El) k;
			return null;
		}

		String text() {
			StringBuilder sb = new StringBuilder();
			for (Object k : kids)
				if (k instanceof String)
					sb.append(k);
			return sb.toString();
		}

		/** Text of the first child of that name, or null when there is none. */
		String text(String child) {
			for (Object k : kids)
				if (k instanceof El && ((El) k).name.equals(child))
					return ((El) k).text();
			return null;
		}

		public String toString() {
			StringBuilder sb = new StringBuilder("<").append(name);
			for (Map.Entry<String, String> a : attrs.entrySet())
				sb.append(' ').append(a.getKey()).append("=\"").append(esc(a.getValue())).append('"');
			sb.append('>');
			for (Object k : kids)
				sb.append(k instanceof El ? k.toString() : esc(k));
			return sb.append("</").append(name).append('>').toString();
		}
	}
}
