// Plain stand-in of the app's own server, HTTP side on port 9090: the upload endpoint POST /plugins/exchange2/post (multipart/form-data), the uploaded files under /plugins/exchange2/files/, and the online state GET /plugins/presence/status.
package backend;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

class Http {
	static final String FILES = "/plugins/exchange2/files/";

	static void start(int port) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(Server.IP, port), 0);
		server.createContext("/", Http::serve);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	static void serve(HttpExchange x) {
		try {
			String path = x.getRequestURI().getPath(), type = "text/plain; charset=utf-8";
			System.out.println("http " + x.getRequestMethod() + " " + path);
			byte[] body = null;
			if (path.equals("/plugins/exchange2/post") && x.getRequestMethod().equals("POST")) {
				String host = x.getRequestHeaders().getFirst("Host");
				body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + upload(x, "http://" + (host == null ? "127.0.0.1:9090" : host) + FILES))
						.getBytes(StandardCharsets.UTF_8);
				type = "text/xml; charset=utf-8";
			} else if (path.equals("/plugins/presence/status")) {
				Matcher m = Pattern.compile("(?:^|&)jid=([^@&]*)").matcher(String.valueOf(x.getRequestURI().getRawQuery()));
				boolean on;
				synchronized (Store.class) {
					on = m.find() && Server.online.containsKey(URLDecoder.decode(m.group(1), "UTF-8"));
				}
				body = (on ? "Available" : "Unavailable").getBytes(StandardCharsets.UTF_8);
			} else if (path.startsWith(FILES)) {
				String name = path.substring(FILES.length());
				synchronized (Store.class) {
					body = Store.files.get(name);
				}
				type = name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".mp4") ? "video/mp4" : "audio/amr";
			}
			if (body == null) {
				x.sendResponseHeaders(404, -1);
			} else {
				x.getResponseHeaders().set("Content-Type", type);
				x.sendResponseHeaders(200, body.length);
				try (OutputStream out = x.getResponseBody()) {
					out.write(body);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			x.close();
		}
	}

	/**
	 * multipart/form-data as HttpUtil.postData sends it: one part per "k=v" of the app's parameter string; path_img,
	 * path_video and path_voice are file parts, the rest UTF-8 text.
	 */
	static String upload(HttpExchange x, String base) throws Exception {
		String ctype = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(ctype);
		String raw = new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Map<String, String> fields = new HashMap<>();
		Map<String, byte[]> files = new HashMap<>();
		for (String part : b.find() ? raw.split(Pattern.quote("--" + b.group(1))) : new String[0]) {
			int head = part.indexOf("\r\n\r\n");
			Matcher n = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(head < 0 ? "" : part.substring(0, head));
			if (!n.find())
				continue;
			byte[] data = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length()).getBytes(StandardCharsets.ISO_8859_1);
			if (n.group(1).startsWith("path_"))
				files.put(n.group(1), data);
			else
				fields.put(n.group(1), new String(data, StandardCharsets.UTF_8));
		}
		return Store.upload(fields, files, base);
	}
}
