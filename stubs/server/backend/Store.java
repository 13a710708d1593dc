// Plain stand-in of the app's own server: the in-memory store (users, avatars, posts, likes, comments, exchanges, the pairing queue, uploaded files) and the answers to the custom IQs (exchange2.*, melvonix:iq:modify).
package backend;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import backend.Server.El;

class Store {
	/** An exchange ends by itself 20 days after it began. */
	static final long DAYS20 = 20L * 24 * 3600 * 1000;
	static final String PROPS = "http://www.jivesoftware.com/xmlns/xmpp/properties";
	/** One sequence for every id and file name, so names never clash. */
	static long seq = 10000;
	static final Map<String, User> users = new HashMap<>();
	static final TreeMap<Long, Post> posts = new TreeMap<>();
	static final TreeMap<Long, Comment> comments = new TreeMap<>();
	static final TreeMap<Long, Exchange> exchanges = new TreeMap<>();
	static final Map<String, byte[]> files = new HashMap<>();
	/** The user waiting for a partner, if any. */
	static String queued;

	static class User {
		String uid, password, session, resource, email, nick, address, job, home, star, sign, intro;
		int sex = -1, age = -1;
		double lon = -1, lat = -1;
		List<Avatar> avatars = new ArrayList<>();
	}

	static class Avatar {
		long id;
		String base, name;
	}

	/** A square post (exchange 0) or a post in an exchange; files is the comma list of stored names, base their URL prefix. */
	static class Post {
		long id, time, exchange;
		String uid, content, location, base, files;
		boolean instant;
		double lon = -1, lat = -1;
		int reports;
		Map<String, Long> likes = new LinkedHashMap<>();
	}

	static class Comment {
		long id, post, time;
		String uid, content, replyTo, base, files;
		int reports;
	}

	/** u1 is the user who queued first; the user1_* fields are theirs. */
	static class Exchange {
		long id, begin, end, handclasp1Time, handclasp2Time, farewell1Time, farewell2Time;
		String u1, u2, farewell1, farewell2;
	}

	static void register(El q) {
		User u = new User();
		u.uid = q.text("username");
		u.password = q.text("password");
		u.sex = (int) num(q, "sex");
		u.address = q.text("address");
		if (q.text("lat") != null && q.text("lon") != null) {
			u.lat = Double.parseDouble(q.text("lat"));
			u.lon = Double.parseDouble(q.text("lon"));
		}
		users.put(u.uid, u);
	}

	/** Answers one custom IQ for the logged-in user me: the whole child element, or null for an unknown namespace. */
	static synchronized String handle(String me, El q) throws Exception {
		String ns = String.valueOf(q.attr("xmlns")), body;
		switch (ns) {
		case "melvonix:iq:modify": body = modify(me, q); break;
		case "exchange2.user.info": body = info(q); break;
		case "exchange2.avatar.delete": body = ok(users.get(me).avatars.removeIf(a -> String.valueOf(a.id).equals(q.text("avatar_id")))); break;
		case "exchange2.post.list_square": body = square(me, q); break;
		case "exchange2.post.list_user": body = listUser(me, q); break;
		case "exchange2.post.list_liked": body = listLiked(me, q); break;
		case "exchange2.post.detail": body = postDetail(me, q); break;
		case "exchange2.post.like": body = like(me, q); break;
		case "exchange2.post.report": body = report(posts.get(num(q, "post_id"))); break;
		case "exchange2.post.delete": body = deletePost(me, q, false); break;
		case "exchange2.post.comment": body = comment(me, q); break;
		case "exchange2.post.comments": body = commentList(q); break;
		case "exchange2.post.comment.report": body = report(comments.get(num(q, "comment_id"))); break;
		case "exchange2.message.list": body = messages(me, q); break;
		case "exchange2.exchange.pair": body = pair(me); break;
		case "exchange2.exchange.cancel_pair": body = cancelPair(me); break;
		case "exchange2.exchange.detail": body = detail(me, q); break;
		case "exchange2.exchange.express": body = express(me, q); break;
		case "exchange2.exchange.list": body = exchangeList(me, q); break;
		case "exchange2.exchange.post.delete": body = deletePost(me, q, true); break;
		default: return null;
		}
		return "<" + q.name + " xmlns=\"" + ns + "\">" + body + "</" + q.name + ">";
	}

	// ---- small helpers ----

	static long now() {
		return System.currentTimeMillis();
	}

	/** A child's number, -1 when absent or not a number. */
	static long num(El q, String n) {
		try {
			return (long) Double.parseDouble(q.text(n));
		} catch (Exception e) {
			return -1;
		}
	}

	static String ok(boolean b) {
		return "<result>" + (b ? 1 : 0) + "</result>";
	}

	static String el(String name, Object v) {
		return v == null ? "" : "<" + name + ">" + Server.esc(v) + "</" + name + ">";
	}

	/** An attribute echoed when the value is there. */
	static String attr(String name, Object v) {
		return v == null ? "" : " " + name + "=\"" + Server.esc(v) + "\"";
	}

	static String path(String tag, String base, String names) {
		return names == null ? "" : "<" + tag + " url=\"" + Server.esc(base) + "\">" + names + "</" + tag + ">";
	}

	static <T> List<T> page(List<T> all, long count) {
		return all.stream().limit(count < 0 ? Long.MAX_VALUE : count).collect(Collectors.toList());
	}

	static <T> List<T> newest(TreeMap<Long, T> map, Predicate<T> keep) {
		return map.descendingMap().values().stream().filter(keep).collect(Collectors.toList());
	}

	// ---- users ----

	static String modify(String me, El q) {
		User u = users.get(me);
		for (Object k : q.kids) {
			if (!(k instanceof El))
				continue;
			String v = ((El) k).text();
			switch (((El) k).name) {
			case "pwd": u.password = v; break;
			case "email": u.email = v; break;
			case "nick": u.nick = v; break;
			case "address": u.address = v; break;
			case "job": u.job = v; break;
			case "home": u.home = v; break;
			case "star": u.star = v; break;
			case "sign": u.sign = v; break;
			case "intro": u.intro = v; break;
			case "sex": u.sex = Integer.parseInt(v); break;
			case "age": u.age = Integer.parseInt(v); break;
			case "lon": u.lon = Double.parseDouble(v); break;
			case "lat": u.lat = Double.parseDouble(v); break;
			}
		}
		return ok(true);
	}

	/** type 1 = location, 2 = profile, 3 = both. */
	static String info(El q) {
		User u = users.get(q.text("name"));
		long type = num(q, "type");
		return u == null ? ok(false) : ok(true) + el("type", type) + user(u, type != 2, type != 1);
	}

	/** The USER leaves; praise counts the likes on the user's posts. */
	static String user(User u, boolean location, boolean profile) {
		StringBuilder b = new StringBuilder(el("uid", u.uid));
		if (location) {
			b.append(el("address", u.address));
			if (u.lon != -1 && u.lat != -1)
				b.append(el("lon", u.lon)).append(el("lat", u.lat));
		}
		if (profile) {
			b.append(el("nick", u.nick)).append(u.sex != -1 ? el("sex", u.sex) : "").append(u.age != -1 ? el("age", u.age) : "")
					.append(el("job", u.job)).append(el("home", u.home)).append(el("star", u.star)).append(el("sign", u.sign))
					.append(el("intro", u.intro))
					.append(el("praise", posts.values().stream().filter(p -> p.uid.equals(u.uid)).mapToInt(p -> p.likes.size()).sum()))
					.append(el("trample", 0));
			String base = null;
			for (Avatar a : u.avatars) {
				if (!a.base.equals(base))
					b.append(base == null ? "" : "</avatars>").append("<avatars url=\"").append(Server.esc(base = a.base)).append("\">");
				b.append("<avatar id=\"").append(a.id).append("\">").append(a.name).append("</avatar>");
			}
			if (base != null)
				b.append("</avatars>");
		}
		return b.toString();
	}

	// ---- posts ----

	static String post(Post p, String me, boolean likeTime) {
		return "<post" + (likeTime ? attr("like_timestamp", p.likes.get(me)) : "") + ">" + el("id", p.id) + el("uid", p.uid)
				+ el("timestamp", p.time) + el("content", p.content) + el("location", p.location) + el("is_instant", p.instant)
				+ el("is_praised", p.likes.containsKey(me)) + (users.get(p.uid).sex != -1 ? el("sex", users.get(p.uid).sex) : "")
				+ el("like_count", p.likes.size()) + (p.lon != -1 && p.lat != -1 ? el("lon", p.lon) + el("lat", p.lat) : "")
				+ path("path", p.base, p.files) + "</post>";
	}

	static String posts(List<Post> list, String me, boolean likeTime) {
		return list.stream().map(p -> post(p, me, likeTime)).collect(Collectors.joining());
	}

	static String square(String me, El q) {
		long max = num(q, "max_post_id"), min = num(q, "min_post_id");
		List<Post> l = newest(posts, p -> p.exchange == 0 && (max <= 0 || p.id < max) && (min <= 0 || p.id > min));
		return ok(true) + "<posts>" + posts(page(l, num(q, "count")), me, false) + "</posts>";
	}

	/** A user's square posts (exchange posts stay anonymous). */
	static String listUser(String me, El q) {
		String uid = q.text("uid") != null ? q.text("uid") : me;
		long max = num(q, "max_post_id");
		List<Post> l = newest(posts, p -> p.exchange == 0 && p.uid.equals(uid) && (max <= 0 || p.id < max));
		return ok(true) + "<posts" + attr("uid", uid) + attr("count", q.text("count")) + attr("max_post_id", q.text("max_post_id")) + ">"
				+ posts(page(l, num(q, "count")), me, false) + "</posts>";
	}

	/** Posts I like, newest like first; page n skips n pages of count. */
	static String listLiked(String me, El q) {
		long pg = Math.max(0, num(q, "page")), count = num(q, "count");
		List<Post> l = posts.values().stream().filter(p -> p.likes.containsKey(me))
				.sorted((a, b) -> Long.compare(b.likes.get(me), a.likes.get(me))).skip(count < 0 ? 0 : pg * count).collect(Collectors.toList());
		return ok(true) + "<posts page=\"" + pg + "\">" + posts(page(l, count), me, true) + "</posts>";
	}

	static String postDetail(String me, El q) {
		Post p = posts.get(num(q, "post_id"));
		return ok(p != null) + (p == null ? "" : post(p, me, false));
	}

	static String like(String me, El q) {
		Post p = posts.get(num(q, "post_id"));
		if (p != null && "true".equals(q.text("like")))
			p.likes.putIfAbsent(me, now());
		else if (p != null)
			p.likes.remove(me);
		return ok(p != null);
	}

	static String report(Object o) {
		if (o instanceof Post)
			((Post) o).reports++;
		else if (o instanceof Comment)
			((Comment) o).reports++;
		return ok(o != null);
	}

	/** Deletes one of my own posts (a square post, or with exchange set a post in an exchange) and its comments. */
	static String deletePost(String me, El q, boolean exchange) {
		Post p = posts.get(num(q, "post_id"));
		boolean ok = p != null && p.uid.equals(me) && (p.exchange != 0) == exchange;
		if (ok) {
			posts.remove(p.id);
			comments.values().removeIf(c -> c.post == p.id);
		}
		return ok(ok);
	}

	// ---- comments ----

	static String comment(String me, El q) {
		if ("delete".equals(q.text("action"))) {
			Comment c = comments.get(num(q, "comment_id"));
			Post p = c == null ? null : posts.get(c.post);
			boolean ok = c != null && (c.uid.equals(me) || p != null && p.uid.equals(me));
			if (ok)
				comments.remove(c.id);
			return ok(ok) + el("id", q.text("comment_id"));
		}
		Comment c = addComment(++seq, me, q.text("post_id"), q.text("content"), q.text("reply_to"));
		return ok(c != null) + (c == null ? "" : el("id", c.id));
	}

	static Comment addComment(long id, String me, String postId, String content, String replyTo) {
		Post p;
		try {
			p = posts.get(Long.parseLong(postId));
		} catch (Exception e) {
			p = null;
		}
		if (p == null)
			return null;
		Comment c = new Comment();
		c.id = id;
		c.post = p.id;
		c.time = now();
		c.uid = me;
		c.content = content;
		c.replyTo = replyTo;
		comments.put(c.id, c);
		return c;
	}

	static String comment(Comment c, boolean withPost) {
		Post p = posts.get(c.post);
		return "<comment>" + el("id", c.id) + el("content", c.content) + el("timestamp", c.time) + user(users.get(c.uid), true, true)
				+ el("post_id", c.post) + el("media_uid", p.uid) + el("reply_uid", c.replyTo) + path("comment_path", c.base, c.files)
				+ (withPost ? path("media_path", p.base, p.files) : "") + "</comment>";
	}

	static String commentList(El q) {
		long id = num(q, "post_id"), max = num(q, "max_comment_id");
		List<Comment> all = newest(comments, c -> c.post == id);
		List<Comment> l = page(all.stream().filter(c -> max <= 0 || c.id < max).collect(Collectors.toList()), num(q, "count"));
		return ok(posts.containsKey(id)) + "<comments" + attr("post_id", q.text("post_id")) + attr("total", all.size())
				+ attr("max_comment_id", q.text("max_comment_id")) + ">"
				+ l.stream().map(c -> comment(c, false)).collect(Collectors.joining()) + "</comments>";
	}

	/** Notifications: others' comments on my posts, replies to me, and the author's comments on posts I commented on. */
	static String messages(String me, El q) {
		long before = num(q, "before_timestamp"), after = num(q, "after_timestamp");
		List<Comment> all = newest(comments, c -> !c.uid.equals(me) && (me.equals(c.replyTo) || posts.get(c.post).uid.equals(me)
				|| posts.get(c.post).uid.equals(c.uid) && comments.values().stream().anyMatch(o -> o.post == c.post && o.uid.equals(me))));
		List<Comment> l = page(all.stream().filter(c -> (before <= 0 || c.time < before) && (after <= 0 || c.time > after))
				.collect(Collectors.toList()), num(q, "count"));
		return ok(true) + "<messages" + attr("max_timestamp", q.text("before_timestamp")) + attr("min_timestamp", q.text("after_timestamp"))
				+ "><comments" + attr("total", all.size()) + attr("count", q.text("count")) + ">"
				+ l.stream().map(c -> comment(c, true)).collect(Collectors.joining()) + "</comments></messages>";
	}

	// ---- exchanges ----

	/** My latest exchange, or null. */
	static Exchange current(String me) {
		return exchanges.descendingMap().values().stream().filter(e -> me.equals(e.u1) || me.equals(e.u2)).findFirst().orElse(null);
	}

	static boolean open(Exchange e) {
		if (e.end == 0 && now() - e.begin > DAYS20)
			e.end = e.begin + DAYS20;
		return e.end == 0;
	}

	static String cancelPair(String me) {
		boolean ok = me.equals(queued);
		if (ok)
			queued = null;
		return ok(ok);
	}

	/** state 0: paired (now or already), 3: queued. */
	static String pair(String me) {
		Exchange e = current(me);
		if (e != null && open(e))
			return ok(true) + el("state", 0);
		if (queued == null || queued.equals(me)) {
			queued = me;
			return ok(true) + el("state", 3);
		}
		e = new Exchange();
		e.id = ++seq;
		e.u1 = queued;
		e.u2 = me;
		e.begin = now();
		exchanges.put(e.id, e);
		queued = null;
		return ok(true) + el("state", 0);
	}

	static String leaves(Exchange e) {
		return el("id", e.id) + el("begin_timestamp", e.begin) + el("end_timestamp", e.end) + el("user1_handclasp_timestamp", e.handclasp1Time)
				+ el("user2_handclasp_timestamp", e.handclasp2Time) + el("user1_farewell", e.farewell1) + el("user2_farewell", e.farewell2)
				+ el("user1_farewell_timestamp", e.farewell1Time) + el("user2_farewell_timestamp", e.farewell2Time) + "<user>"
				+ user(users.get(e.u1), true, true) + "</user><user>" + user(users.get(e.u2), true, true) + "</user>";
	}

	/** Without exchange_id: my current exchange, state 0 exchanging, 1 over, 2 never paired, 3 queued. */
	static String detail(String me, El q) {
		Exchange e = q.text("exchange_id") == null ? current(me) : exchanges.get(num(q, "exchange_id"));
		if (e == null ? q.text("exchange_id") != null : !me.equals(e.u1) && !me.equals(e.u2))
			return ok(false);
		int state = e != null && open(e) ? 0 : q.text("exchange_id") == null && me.equals(queued) ? 3 : e != null ? 1 : 2;
		if (e == null)
			return ok(true) + el("state", state);
		long max = num(q, "max_post_id"), min = num(q, "min_post_id");
		List<Post> all = newest(posts, p -> p.exchange == e.id);
		List<Post> l = page(all.stream().filter(p -> (max <= 0 || p.id < max) && (min <= 0 || p.id > min)).collect(Collectors.toList()), num(q, "count"));
		return ok(true) + el("state", state) + leaves(e) + "<posts" + attr("total", all.size()) + attr("count", q.text("count"))
				+ attr("max_post_id", q.text("max_post_id")) + attr("min_post_id", q.text("min_post_id")) + ">" + posts(l, me, false) + "</posts>";
	}

	/** choice 1 handclasp (both: friends, the exchange ends), 2 farewell (the exchange ends). The partner gets a chat_type notice (101 farewell, 102 handclasp, 103 friends). */
	static String express(String me, El q) throws Exception {
		Exchange e = current(me);
		long choice = num(q, "choice"), t = now();
		if (e == null || !open(e) || (choice != 1 && choice != 2))
			return ok(false);
		boolean first = me.equals(e.u1);
		if (choice == 1) {
			if (first)
				e.handclasp1Time = t;
			else
				e.handclasp2Time = t;
			if (e.handclasp1Time > 0 && e.handclasp2Time > 0)
				e.end = t;
		} else {
			if (first) {
				e.farewell1 = q.text("farewell");
				e.farewell1Time = t;
			} else {
				e.farewell2 = q.text("farewell");
				e.farewell2Time = t;
			}
			e.end = t;
		}
		String other = first ? e.u2 : e.u1;
		Server.route(El.parse("<message to=\"" + other + "@" + Server.DOMAIN + "\" type=\"chat\"><properties xmlns=\"" + PROPS
				+ "\"><property><name>chat_type</name><value type=\"integer\">" + (choice == 2 ? 101 : e.end > 0 ? 103 : 102)
				+ "</value></property></properties></message>"), me + "@" + Server.DOMAIN + "/" + users.get(me).resource);
		return ok(true) + el("state", e.end > 0 ? 1 : 0);
	}

	static String exchangeList(String me, El q) {
		long max = num(q, "max_exchange_id"), min = num(q, "min_exchange_id");
		List<Exchange> all = newest(exchanges, e -> me.equals(e.u1) || me.equals(e.u2));
		all.forEach(Store::open);
		List<Exchange> l = page(all.stream().filter(e -> (max <= 0 || e.id < max) && (min <= 0 || e.id > min)).collect(Collectors.toList()), num(q, "count"));
		return ok(true) + "<exchanges" + attr("count", q.text("count")) + attr("total", all.size()) + attr("max_exchange_id", q.text("max_exchange_id"))
				+ attr("min_exchange_id", q.text("min_exchange_id")) + ">"
				+ l.stream().map(e -> "<exchange>" + leaves(e) + "</exchange>").collect(Collectors.joining()) + "</exchanges>";
	}

	// ---- HTTP upload (POST /plugins/exchange2/post) ----

	static final String[][] KINDS = { { "path_img", ".jpg" }, { "path_video", ".mp4" }, { "path_voice", ".amr" } };

	/**
	 * One upload: post_type attachment, comment, avatar, exchange or square, from the user in name with its XMPP
	 * session. Files are stored as id + .jpg/.mp4/.amr (a .jpg also as id_s.jpg, scaled down). The reply carries the
	 * new id DES-encrypted with the session.
	 */
	static synchronized String upload(Map<String, String> f, Map<String, byte[]> data, String base) throws Exception {
		User u = users.get(f.get("name"));
		String type = String.valueOf(f.get("post_type"));
		if (u == null || u.session == null || !u.session.equals(f.get("session")))
			return "<post>" + ok(false) + "</post>";
		long id = ++seq;
		List<String> names = new ArrayList<>();
		for (String[] k : KINDS)
			if (data.containsKey(k[0]))
				names.add(id + k[1]);
		String list = names.isEmpty() ? null : String.join(",", names);
		boolean ok = true;
		if (type.equals("avatar") && data.containsKey("path_img")) {
			Avatar a = new Avatar();
			a.id = id;
			a.base = base;
			a.name = id + ".jpg";
			u.avatars.add(a);
		} else if (type.equals("comment")) {
			Comment c = addComment(id, u.uid, f.get("post_id"), f.get("content"), f.get("reply_to"));
			if (ok = c != null) {
				c.base = base;
				c.files = list;
			}
		} else if (type.equals("exchange") || type.equals("square")) {
			Exchange e = current(u.uid);
			if (ok = type.equals("square") || e != null && open(e)) {
				Post p = new Post();
				p.id = id;
				p.time = now();
				p.exchange = type.equals("square") ? 0 : e.id;
				p.uid = u.uid;
				p.content = f.get("content");
				p.location = f.get("location");
				p.instant = "1".equals(f.get("is_instant"));
				if (f.get("lon") != null && f.get("lat") != null) {
					p.lon = Double.parseDouble(f.get("lon"));
					p.lat = Double.parseDouble(f.get("lat"));
				}
				p.base = base;
				p.files = list;
				posts.put(id, p);
			}
		} else
			ok = type.equals("attachment");
		if (!ok)
			return "<post>" + ok(false) + "</post>";
		for (String[] k : KINDS) {
			if (data.containsKey(k[0])) {
				files.put(id + k[1], data.get(k[0]));
				if (k[1].equals(".jpg"))
					files.put(id + "_s.jpg", thumbnail(data.get(k[0])));
			}
		}
		return "<post>" + ok(true) + el("id", des(u.session, String.valueOf(id))) + path("path", base, list) + "</post>";
	}

	/** DES/CBC/PKCS5Padding, key = IV = the first 8 UTF-8 bytes of the session, Base64 text (what the app's DESUtil.decrypt reads). */
	static String des(String session, String text) throws Exception {
		byte[] k = Arrays.copyOf(session.getBytes(StandardCharsets.UTF_8), 8);
		Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DES"), new IvParameterSpec(k));
		return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	/** The image scaled to at most 240 px on its long side; the bytes as they are when they are no image. */
	static byte[] thumbnail(byte[] jpg) {
		try {
			BufferedImage i = ImageIO.read(new ByteArrayInputStream(jpg));
			double s = Math.min(1, 240.0 / Math.max(i.getWidth(), i.getHeight()));
			BufferedImage t = new BufferedImage(Math.max(1, (int) (i.getWidth() * s)), Math.max(1, (int) (i.getHeight() * s)), BufferedImage.TYPE_INT_RGB);
			t.createGraphics().drawImage(i, 0, 0, t.getWidth(), t.getHeight(), null);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(t, "jpg", out);
			return out.toByteArray();
		} catch (Exception e) {
			return jpg;
		}
	}
}
