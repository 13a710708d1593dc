/*
 * Serializable model of one posted media item. Besides the plain fields, its metadata (author,
 * title, year, casts, summary, ids, links, description) travels packed as JSON in the content
 * string. setContent unpacks that JSON through analyzeMediaJSON, and buildMediaJSON produces the
 * matching string. Text values are URL-encoded in that JSON and decoded when read. getMediaDesc
 * builds a display line from the unpacked fields, and compareTo orders items by date.
 */
package com.melvonix.exchange.pojos;

import com.melvonix.exchange.utils.Utils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaInfo implements Comparable<Object>, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * These are the values for media_type. getMediaDesc builds text only for the music, movie and
	 * book types; any other type gives an empty string.
	 */
	public static final int TYPE_DEFAULT = 0;
	public static final int TYPE_IMG = 1;
	public static final int TYPE_VIDEO = 2;
	public static final int TYPE_VOICE = 3;
	public static final int TYPE_MUSIC = 4;
	public static final int TYPE_MOVIE = 5;
	public static final int TYPE_BOOK = 6;
	public static final int TYPE_TEXT = 7;
	public static final int TYPE_PALCE = 8;
	public static final int TYPE_SLEEP = 9;
	public static final int TYPE_AWAKE = 10;

	public static final int TYPE_MATE = 100;
	public static final int TYPE_GOOD_BYE = 101;
	public static final int TYPE_SHAKE_HANDS = 102;
	public static final int TYPE_FRIEND = 103;
	public static final int TYPE_FINISH = 104;

	public static final String POST_EXCHANGE = "exchange";
	public static final String POST_SQUARE = "square";
	public static final String POST_AVATAR = "avatar";
	public static final String POST_CHAT = "attachment";
	public static final String POST_COMMENT = "comment";

	/**
	 * 媒体详情 id
	 */
	public String id;
	/**
	 * 用户 id
	 */
	public String uid;
	/**
	 * 媒体可见权限
	 */
	public int permission = 1;
	/**
	 * 图片是否是即时的
	 */
	public boolean instant;
	/**
	 * 时间 时间戳
	 */
	public long date;
	/**
	 * 内容，可为媒体 JSON
	 */
	private String content;

	/**
	 * Holds plain-text content directly, or the decoded "content" key when content is JSON.
	 */
	public String desc;
	/**
	 * 发布地址
	 */
	public String address;
	/**
	 * 发布者性别
	 */
	public int sex;
	/**
	 * 点赞时间
	 */
	public long like_timestamp;
	/**
	 * 赞
	 */
	public int like_count;
	/**
	 * 评论数
	 */
	public int comment_count;
	/**
	 * 是否已赞
	 */
	public boolean is_praised;
	/**
	 * 媒体类型，取值见 TYPE_ 常量
	 */
	public int media_type = 0;
	/**
	 * 旧版（v1）字段：是否已赞、类型（旧协议取 51）
	 */
	public boolean appraise;
	public int type;
	/**
	 * 经纬度
	 */
	public double lat, lon;
	/**
	 * 媒体地址
	 */
	public String path;

	/**
	 * Fields that default to "" stay non-null for the isEmpty checks. douban_img,
	 * douban_img_thumbnai and the path fields are not written to the media JSON.
	 */
	public String douban_id = "";
	public String douban_img;
	public String douban_img_thumbnai;
	public String link = "";
	public String baidu_id = "";

	public String download_url = "";
	/**
	 * 作者
	 */
	public String author = "";
	/**
	 * 标题
	 */
	public String title = "";
	/**
	 * 年份
	 */
	public String year = "";

	/**
	 * 主演
	 */
	public String casts = "";

	/**
	 * 摘要
	 */
	public String summary = "";

	/**
	 * 视频地址
	 */
	public String path_video;
	/**
	 * 语音地址
	 */
	public String path_voice;

	/**
	 * 来源
	 */
	public String post_type;

	/**
	 * Parts are joined with a full-width comma. For example, author "A" and year "1999" give
	 * "A，1999", and only a year gives "1999". A book with neither falls back to "摘要：" plus its
	 * summary.
	 */
	public String getMediaDesc() {
		String decs = "";
		switch (media_type) {
		case TYPE_MUSIC:
			if (!Utils.isEmpty(author)) {
				decs = author;
			}
			if (!Utils.isEmpty(year)) {
				if (Utils.isEmpty(author)) {
					decs = year;
				} else {
					decs += "，" + year;
				}
			}
			break;
		case TYPE_MOVIE:
			if (!Utils.isEmpty(casts)) {
				decs = casts;
			}
			if (!Utils.isEmpty(year)) {
				if (Utils.isEmpty(casts)) {
					decs = year;
				} else {
					decs += "，" + year;
				}
			}
			break;
		case TYPE_BOOK:
			if (!Utils.isEmpty(author)) {
				decs = author;
			}
			if (!Utils.isEmpty(year)) {
				if (Utils.isEmpty(author)) {
					decs = year;
				} else {
					decs += "，" + year;
				}
			}
			if (Utils.isEmpty(decs) && !Utils.isEmpty(summary)) {
				decs = "摘要：" + summary;
			}
			break;
		}

		return decs;
	}

	public String getThumbnailPath() {
		return Utils.getThumbnailByUrl(path);
	}

	/**
	 * A null or non-numeric id such as "12a" makes parseLong throw, and 0 is returned.
	 */
	public long getMediaId() {
		long media_id = 0;
		try {
			media_id = Long.parseLong(id);
		} catch (Exception e) {
		}
		return media_id;
	}

	/**
	 * Parsing runs on every set. Keys found in the JSON overwrite their fields, and fields whose
	 * keys are absent keep their earlier values.
	 */
	public void setContent(String content) {
		this.content = content;
		analyzeMediaJSON();
	}

	public String getContent() {

		return content;
	}

	private String encode(String content) {
		try {
			// UTF-8 is always available, so the "" fallback only satisfies the checked exception.
			// Spaces become "+", so "a b" is stored as "a+b".
			return URLEncoder.encode(content, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	private String decode(String content) {
		try {
			return URLDecoder.decode(content, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	/**
	 * Writes only fields that are non-empty, and media_type only when it is not 0. Year, douban_id
	 * and baidu_id are written raw, other text is URL-encoded, and desc goes under the "content"
	 * key so that setContent reads it back. Returns null if a JSONException is thrown.
	 */
	public String buildMediaJSON() {
		String mediajson = null;
		try {
			JSONObject mediaObject = new JSONObject();
			if (media_type != 0) {
				mediaObject.put("media_type", media_type);
			}
			if (!Utils.isEmpty(author)) {
				mediaObject.put("author", encode(author));
			}
			if (!Utils.isEmpty(title)) {
				mediaObject.put("title", encode(title));
			}
			if (!Utils.isEmpty(douban_id)) {
				mediaObject.put("douban_id", douban_id);
			}
			if (!Utils.isEmpty(baidu_id)) {
				mediaObject.put("baidu_id", baidu_id);
			}
			if (!Utils.isEmpty(download_url)) {
				mediaObject.put("download_url", encode(download_url));
			}
			if (!Utils.isEmpty(link)) {
				mediaObject.put("link", encode(link));
			}
			if (!Utils.isEmpty(year)) {
				mediaObject.put("year", year);
			}
			if (!Utils.isEmpty(casts)) {
				mediaObject.put("casts", encode(casts));
			}
			if (!Utils.isEmpty(summary)) {
				mediaObject.put("summary", encode(summary));
			}
			if (!Utils.isEmpty(desc)) {
				mediaObject.put("content", encode(desc));
			}
			mediajson = mediaObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mediajson;
	}

	private void analyzeMediaJSON() {

		// Null, empty or non-"{" content is taken as plain text and becomes desc unchanged.
		if (Utils.isEmpty(content) || !content.startsWith("{")) {
			desc = content;
			return;
		}
		try {
			// Malformed JSON fails here before any field is set. A failing getter later on keeps
			// the fields that were assigned before it.
			JSONObject mediajson = new JSONObject(content);

			if (mediajson.has("media_type")) {
				this.media_type = mediajson.getInt("media_type");
			}

			if (mediajson.has("author")) {
				this.author = decode(mediajson.getString("author"));
			}
			if (mediajson.has("title")) {
				this.title = decode(mediajson.getString("title"));
			}
			if (mediajson.has("year")) {
				this.year = mediajson.getString("year");
			}
			if (mediajson.has("douban_id")) {
				this.douban_id = mediajson.getString("douban_id");
			}
			if (mediajson.has("baidu_id")) {
				this.baidu_id = mediajson.getString("baidu_id");
			}
			if (mediajson.has("download_url")) {
				this.download_url = decode(mediajson.getString("download_url"));
			}
			if (mediajson.has("link")) {
				this.link = decode(mediajson.getString("link"));
			}
			if (mediajson.has("casts")) {
				this.casts = decode(mediajson.getString("casts"));
			}
			if (mediajson.has("summary")) {
				this.summary = decode(mediajson.getString("summary"));
			}

			if (mediajson.has("content")) {
				this.desc = decode(mediajson.getString("content"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		// Used for logging; the type line is fixed text and does not read the type field.
		return "ImageInfo:\r\n id:" + id + "\r\n uid:" + uid + "\r\n date:" + date + "\r\n desc:" + desc
				+ "\r\n address:" + address + "\r\n type:51\r\n sex:" + sex + "\r\n like_count:"
				+ like_count + "\r\n comment_count:" + comment_count + "\r\n appraise:" + is_praised + "\r\n instant:"
				+ instant;
	}

	@Override
	public int compareTo(Object another) {
		// Casting anything other than a MediaInfo throws ClassCastException. Dates 5 and 9 give
		// -1, so sorting is ascending by date.
		MediaInfo detail = (MediaInfo) another;
		if (this.date > detail.date) {
			return 1;
		}
		if (this.date < detail.date) {
			return -1;
		}
		return 0;
	}
}
