/*
 * Wraps HttpURLConnection for the app's network calls: GET helpers that return the response as a
 * stream, an HttpEntity or a UTF-8 string, a multipart/form-data uploader, and a downloader. Every
 * request goes through open, which applies the shared timeouts. Failures are logged with the URL
 * and returned as null or false instead of being thrown, so callers must check the result.
 */
package com.melvonix.exchange.utils;

import android.content.Context;

import org.apache.http.HttpEntity;
import org.apache.http.entity.BasicHttpEntity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * HTTP 请求、上传、下载 (HttpURLConnection)
 */
public class HttpUtil {
	/**
	 * Milliseconds, applied separately to connecting and to each read, so a slow but steady
	 * transfer can take longer than this in total.
	 */
	private static final int TIMEOUT = 20000;
	/** 上传参数中这些键的值是要上传的本地文件 */
	private static final List<String> FILE_KEYS = Arrays.asList("path_img", "path_video", "path_voice");

	private static HttpURLConnection open(String url) throws IOException {
		// openConnection does not contact the server; the request goes out when a stream is first
		// requested.
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	/** GET，返回响应流，失败返回 null */
	public static InputStream postData(Context context, String url) {
		try {
			// The caller owns the open stream and must close it.
			return open(url).getInputStream();
		} catch (IOException e) {
			Log.e("HttpUtil", url + " " + e);
			return null;
		}
	}

	/**
	 * multipart/form-data 上传。params 为 "k=v&k=v"，每项作为文本字段 (值按 URL 编码给出，发送时解码)；path_img、path_video、
	 * path_voice 的值是本地文件路径，作为文件字段上传 (filename 为文件名)。listener 不为 null 时
	 * 收到已发送的文件字节数。返回响应流，失败返回 null。
	 */
	public static InputStream postData(Context context, String url, String params, ProgressListener listener) {
		HttpURLConnection conn = null;
		try {
			String boundary = "----ExchangeBoundary" + System.currentTimeMillis();
			conn = open(url);
			conn.setDoOutput(true);
			// Chunked mode sends each part as it is written, so large files are not buffered in
			// memory and no total length has to be known in advance.
			conn.setChunkedStreamingMode(8192);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream out = conn.getOutputStream();
			long sent = 0;
			// Entries without '=' are skipped, so an empty params string sends only the closing
			// boundary. Values containing '&' must first be encoded with encodeParam.
			for (String param : params.split("&")) {
				int index = param.indexOf('=');
				if (index < 0) {
					continue;
				}
				String key = param.substring(0, index).trim();
				String value = param.substring(index + 1);
				StringBuilder head = new StringBuilder("--").append(boundary)
						.append("\r\nContent-Disposition: form-data; name=\"").append(key).append('"');
				if (FILE_KEYS.contains(key)) {
					// The file path is used as given, without URL decoding.
					File file = new File(value);
					head.append("; filename=\"").append(file.getName())
							.append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
					out.write(head.toString().getBytes("UTF-8"));
					try (InputStream in = new FileInputStream(file)) {
						byte[] buffer = new byte[8192];
						int n;
						while ((n = in.read(buffer)) != -1) {
							out.write(buffer, 0, n);
							// sent is cumulative over all file fields and excludes headers: files
							// of 10000 and 5000 bytes report 8192, then 10000, then 15000.
							sent += n;
							if (listener != null) {
								listener.transferred(sent);
							}
						}
					}
					out.write("\r\n".getBytes("UTF-8"));
				} else {
					// Text values are URL-decoded, so "a+b%21" is sent as "a b!".
					head.append("\r\n\r\n").append(URLDecoder.decode(value, "UTF-8")).append("\r\n");
					out.write(head.toString().getBytes("UTF-8"));
				}
			}
			out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.close();
			// On success the connection is left open to serve the returned stream.
			return conn.getInputStream();
		} catch (IOException e) {
			Log.e("HttpUtil", url + " " + e);
			if (conn != null) {
				conn.disconnect();
			}
			return null;
		}
	}

	/** postData 参数值的 URL 编码 (UTF-8) */
	public static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/** 下载到文件，成功返回 true */
	public static boolean downFile(Context context, String url, String path) {
		File file = new File(path);
		// 先写临时文件，完整后再改名，读者不会读到半个文件
		File tmp = new File(path + ".tmp");
		FileUtil.openOrCreatDir(file.getAbsoluteFile().getParent());
		try {
			try (InputStream in = open(url).getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			}
			// The temp file takes the final name only after the body has been fully written; when
			// renameTo returns false, so does this method.
			return tmp.renameTo(file);
		} catch (IOException e) {
			Log.e("HttpUtil", url + " " + e);
			// Removes any partial temp file, so a retry starts fresh.
			tmp.delete();
			return false;
		}
	}

	/** GET，响应体包成 HttpEntity，失败返回 null */
	public static HttpEntity getData(Context context, String url, Map<String, String> headers) {
		try {
			HttpURLConnection conn = open(url);
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					conn.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			BasicHttpEntity entity = new BasicHttpEntity();
			// getInputStream sends the request. The entity wraps the live stream, and a length of
			// -1 means the server gave none.
			entity.setContent(conn.getInputStream());
			entity.setContentLength(conn.getContentLength());
			entity.setContentType(conn.getContentType());
			return entity;
		} catch (IOException e) {
			Log.e("HttpUtil", url + " " + e);
			return null;
		}
	}

	/** GET，响应体字符串，失败返回 null */
	public static String getEntity(Context context, String url) {
		return getEntityByURLConnection(url);
	}

	/** GET，响应体字符串 (UTF-8)，失败返回 null */
	public static String getEntityByURLConnection(String url) {
		try (InputStream in = open(url).getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			// Always decoded as UTF-8, whatever charset the response declares.
			return out.toString("UTF-8");
		} catch (IOException e) {
			Log.e("HttpUtil", url + " " + e);
			return null;
		}
	}
}
