/*
 * Runs keyword searches against the Douban music, movie and book APIs and the Baidu music
 * suggestion API, turning each JSON result into MediaInfo objects, and finds street-view images
 * through the Tencent map API. It also scrapes a Tuchong tag page for random image URLs. Every
 * call is a blocking HTTP request made through HttpUtil, so callers must stay off the main thread.
 * Baidu search results carry only a song id, so getMusicInfoByBaidu must run on one of them later
 * to fill in its download link and cover. Parse failures are caught and printed: depending on the
 * method, the caller gets null, false or the entries parsed so far.
 */
package com.melvonix.exchange.utils;

import android.content.Context;

import com.melvonix.exchange.app.App;
import com.melvonix.exchange.pojos.MediaInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class LifeShareUtil {

	private static final String DOUBAN_MUSIC_URL = "https://api.douban.com/v2/music/search?apikey=YOUR_DOUBAN_API_KEY&count=60&q=";
	private static final String DOUBAN_MOVIE_URL = "https://api.douban.com/v2/movie/search?apikey=YOUR_DOUBAN_API_KEY&count=60&q=";
	private static final String DOUBAN_BOOK_URL = "https://api.douban.com/v2/book/search?apikey=YOUR_DOUBAN_API_KEY&count=60&q=";
	private static final String BAIDU_MUSIC_URL = "http://tingapi.ting.baidu.com/v1/restserver/ting?from=webapp_music&method=baidu.ting.search.catalogSug&format=json&callback=&query=";
	
	private static final String BAIDU_MUSIC_DOWN = "http://tingapi.ting.baidu.com/v1/restserver/ting?from=webapp_music&method=baidu.ting.song.downWeb&format=json&songid=";
	private static final String TUCHONG_URL = "http://tuchong.com/tags/";
	
	private static final String IMGURL_REG = "<img.*src=\"(http://.*.jpg)\"";  
	private static final String HREF_REG = "href=\"(http://.*/)\""; 
	
	private static final String STREET_PANO_URL="http://apis.map.qq.com/ws/streetview/v1/getpano?radius=200&key=YOUR_TENCENT_MAP_KEY&location=";
	private static final String STREET_IMG_URL="http://apis.map.qq.com/ws/streetview/v1/image?size=640x640&key=YOUR_TENCENT_MAP_KEY&";
	
	/**
	 * Holds the panorama id and its location from a getpano reply; only id is used to build the
	 * image URL.
	 */
	static class PanoBean{
		public String id;
		public double lat;
		public double lng;
	}
	/**
	 * Returns null when no panorama is found near the point; otherwise returns the image request
	 * URL, which is not fetched here.
	 */
	public static String getStreetImgByTengxun(double lat,double lng,int head){
		PanoBean bean=getStreetPano(lat,lng);
		if(bean==null)return null;
		// Math.random() is in [0,1), so the square root is in [0,22.36) and the int cast truncates
		// toward zero, giving a pitch from -17 to 5, mostly negative; e.g. 0.5 gives
		// 5-15.81=-10.81, so -10.
		int pitch =(int) (5-Math.sqrt(Math.random()*500));
		return STREET_IMG_URL+"pano="+bean.id+"&pitch="+pitch+"&heading="+head;
	}
	/**
	 * Needs a reply holding detail.id and detail.location.lat and lng; any missing key or an
	 * unparsable reply makes the catch return null.
	 */
	public static PanoBean getStreetPano(double lat,double lng){
		String url=STREET_PANO_URL+lat+","+lng;
		String data = HttpUtil.getEntity(App.getInstance(), url);
		PanoBean bean=null;
		try {
			bean=new PanoBean();
			JSONObject jsonObject = new JSONObject(data);
			jsonObject=jsonObject.getJSONObject("detail");
			bean.id=jsonObject.getString("id");
			jsonObject = jsonObject.getJSONObject("location");
			bean.lat=jsonObject.getDouble("lat");
			bean.lng=jsonObject.getDouble("lng");
		} catch (Exception e) {
			e.printStackTrace();
			bean=null;
		}
		return bean;
	}
	
	/**
	 * Items carry media_type 4, a title, an artist and baidu_id, but no link or image yet. Returns
	 * null if the reply cannot be parsed or has no "song" array.
	 */
	public static ArrayList<MediaInfo> searchMusicByBaidu(Context context,
			String key) {
		// Appending the current time makes each request URL distinct; the key is appended as
		// given, with no URL encoding.
		String path = BAIDU_MUSIC_URL + key+"&_="+System.currentTimeMillis();
		String data = HttpUtil.getEntityByURLConnection(path);
		ArrayList<MediaInfo> medias=new ArrayList<MediaInfo>();
		try {
			JSONObject jsonObject = new JSONObject(data);
			JSONArray jsarray = jsonObject.getJSONArray("song");
			for (int i = 0; i < jsarray.length(); i++) {
				MediaInfo info=new MediaInfo();
				jsonObject = jsarray.getJSONObject(i);
				info.media_type=4;
				info.title=(jsonObject.getString("songname"));
				info.baidu_id=(jsonObject.getString("songid"));
				info.author=(jsonObject.getString("artistname"));
				medias.add(info);
			}
			return medias;
		} catch (Exception e) {
			e.printStackTrace();
			try {
				return null;
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return medias;
	}
	
	/**
	 * Fills download_url, link and douban_img on the given info in place. Returns true only if the
	 * whole reply parsed; on false, fields may already be partly overwritten.
	 */
	public static boolean getMusicInfoByBaidu(MediaInfo info,Context context) {
		String path = BAIDU_MUSIC_DOWN + info.baidu_id+"&_="+System.currentTimeMillis();
		String data = HttpUtil.getEntityByURLConnection(path);
		try {
			JSONObject jsonObject = new JSONObject(data);
			JSONArray jsarray = jsonObject.getJSONArray("bitrate");
			// Each entry overwrites the link, so the first entry of 128 or more is kept; if none
			// reach 128, the last entry's link remains, e.g. bitrates 64,96 leave the 96 link.
			for (int i = 0; i < jsarray.length(); i++) {
				JSONObject bitrateObj = jsarray.getJSONObject(i);
				int file_bitrate = bitrateObj.getInt("file_bitrate");
				info.download_url=(bitrateObj.getString("file_link"));
				info.link=info.download_url;
				if(file_bitrate>=128){
					break;
				}
			}
			
			jsonObject = jsonObject.getJSONObject("songinfo");
			// Later checks overwrite earlier ones, so pic_premium wins over pic_radio, which wins
			// over pic_big.
			if(jsonObject.has("pic_big"))
			info.douban_img=(jsonObject.getString("pic_big"));
			if(jsonObject.has("pic_radio"))
				info.douban_img=(jsonObject.getString("pic_radio"));
			if(jsonObject.has("pic_premium"))
				info.douban_img=(jsonObject.getString("pic_premium"));
			// Only applied when no image came from the reply and info had no image before.
			if(Utils.isEmpty(info.douban_img)){
				info.douban_img=("http://img3.douban.com/pics/music/default_cover/lpic/music-default.gif");
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			try {
				return false;
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * Entries whose image is empty or not a jpg are skipped entirely, so fewer than the 60
	 * requested items may come back. Returns null if the reply fails to parse.
	 */
	public static ArrayList<MediaInfo> searchMusicByDouban(Context context,
			String key) {
		String url = DOUBAN_MUSIC_URL + key;
		String data = HttpUtil.getEntityByURLConnection(url);
		ArrayList<MediaInfo> medias=new ArrayList<MediaInfo>();
		try {
			JSONObject jsonObject = new JSONObject(data);
			JSONArray jsarray = jsonObject.getJSONArray("musics");
			for (int i = 0; i < jsarray.length(); i++) {
				MediaInfo info=new MediaInfo();
				jsonObject = jsarray.getJSONObject(i);
				info.media_type=4;
				info.link=(jsonObject.getString("mobile_link"));
				info.title=(jsonObject.getString("title"));
				info.douban_img=(jsonObject.getString("image"));
				if(Utils.isEmpty(info.douban_img)||!info.douban_img.endsWith("jpg"))continue;
				if(!Utils.isEmpty(info.douban_img)){
					// Normalizes the cover to the large size and derives a thumbnail, e.g.
					// .../mpic/s1.jpg becomes .../lpic/s1.jpg with thumbnail .../spic/s1.jpg.
					info.douban_img=(info.douban_img.replace("spic", "lpic"));
					info.douban_img=(info.douban_img.replace("mpic", "lpic"));
					info.douban_img_thumbnai=(info.douban_img.replace("lpic", "spic"));
				}
				info.douban_id=(jsonObject.getString("id"));
				
				if(jsonObject.has("attrs")){
					JSONObject attrsObj = jsonObject.getJSONObject("attrs");
					if(attrsObj.has("pubdate")){
						// Several release dates are joined with "/", e.g. "2001/2003".
						JSONArray jsarray2 = attrsObj.getJSONArray("pubdate");
						for (int j = 0; j < jsarray2.length(); j++) {
							String pubdate = jsarray2.getString(j);
							if(Utils.isEmpty(info.year)){
								info.year=(pubdate);
							}else{
								info.year=(info.year+"/"+pubdate);
							}
						}
					}
				}
				if(jsonObject.has("author")){
					JSONArray authorArray = jsonObject.getJSONArray("author");
					for (int j = 0; j < authorArray.length(); j++) {
						String name = authorArray.getJSONObject(j).getString("name");
						if(Utils.isEmpty(info.author)){
							info.author=(name);
						}else{
							info.author=(info.author+"/"+name);
						}
					}
				}
				medias.add(info);
			}
			return medias;
		} catch (Exception e) {
			e.printStackTrace();
			try {
				return null;
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return medias;
	}

	/**
	 * Unlike the music search, a failure partway returns the entries already added, not null; the
	 * same holds for searchBookByDouban.
	 */
	public static ArrayList<MediaInfo> searchMovieByDouban(Context context,
			String key) {
		String url = DOUBAN_MOVIE_URL + key;
		String data = HttpUtil.getEntityByURLConnection(url);
		ArrayList<MediaInfo> medias=new ArrayList<MediaInfo>();
		try {
			JSONObject jsonObject = new JSONObject(data);
			JSONArray jsarray = jsonObject.getJSONArray("subjects");
			for (int i = 0; i < jsarray.length(); i++) {
				MediaInfo info=new MediaInfo();
				jsonObject = jsarray.getJSONObject(i);
				info.media_type=5;
				info.link=(jsonObject.getString("alt"));
				info.title=(jsonObject.getString("title"));
				jsonObject = jsonObject.getJSONObject("images");
				info.douban_img=(jsonObject.getString("large"));
				info.douban_img_thumbnai=(jsonObject.getString("small"));
				if(Utils.isEmpty(info.douban_img)||!info.douban_img.endsWith("jpg"))continue;
				// Switches back from the images object to the whole subject, because id, year,
				// directors and casts sit at that level.
				jsonObject = jsarray.getJSONObject(i);
				info.douban_id=(jsonObject.getString("id"));
				
				if(jsonObject.has("year")){
					info.year=(jsonObject.getString("year"));
				}
				// directors and casts are read without a has() check, so one subject lacking
				// either ends the loop through the catch.
				JSONArray directorsArray = jsonObject.getJSONArray("directors");
				for (int j = 0; j < directorsArray.length(); j++) {
					String name = directorsArray.getJSONObject(j).getString("name");
					if(Utils.isEmpty(info.author)){
						info.author=(name);
					}else{
						info.author=(info.author+"/"+name);
					}
				}
				JSONArray castsArray = jsonObject.getJSONArray("casts");
				for (int j = 0; j < castsArray.length(); j++) {
					String name = castsArray.getJSONObject(j).getString("name");
					if(Utils.isEmpty(info.casts)){
						info.casts=(name);
					}else{
						info.casts=(info.casts+"/"+name);
					}
				}
				medias.add(info);
			}
			return medias;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return medias;
	}
	
	/**
	 * Book authors are plain strings in the reply, not objects with a name field as for music and
	 * movies.
	 */
	public static ArrayList<MediaInfo> searchBookByDouban(Context context,
			String key) {
		String url = DOUBAN_BOOK_URL + key;
		String data = HttpUtil.getEntityByURLConnection(url);
		ArrayList<MediaInfo> medias=new ArrayList<MediaInfo>();
		try {
			JSONObject jsonObject = new JSONObject(data);
			JSONArray jsarray = jsonObject.getJSONArray("books");
			for (int i = 0; i < jsarray.length(); i++) {
				MediaInfo info=new MediaInfo();
				jsonObject = jsarray.getJSONObject(i);
				info.media_type=6;
				info.douban_id=(jsonObject.getString("id"));
				info.title=(jsonObject.getString("title"));
				info.link=(jsonObject.getString("alt"));
				jsonObject = jsonObject.getJSONObject("images");
				info.douban_img=(jsonObject.getString("large"));
				info.douban_img_thumbnai=(jsonObject.getString("small"));
				if(Utils.isEmpty(info.douban_img)||!info.douban_img.endsWith("jpg"))continue;
				jsonObject = jsarray.getJSONObject(i);
				
				if(jsonObject.has("pubdate")){
					info.year=(jsonObject.getString("pubdate"));
				}
				JSONArray authorArray = jsonObject.getJSONArray("author");
				for (int j = 0; j < authorArray.length(); j++) {
					String name = authorArray.getString(j);
					if(Utils.isEmpty(info.author)){
						info.author=(name);
					}else{
						info.author=(info.author+"/"+name);
					}
				}
				info.summary =(jsonObject.getString("summary"));
				// A 100-character summary becomes its first 60 characters plus "...", 63 in all;
				// summaries of 60 or fewer are kept whole.
				if(!Utils.isEmpty(info.summary)&&info.summary.length()>60){
					info.summary =(info.summary.substring(0, 60)+"...");
				}
				medias.add(info);
			}
			return medias;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return medias;
	}
	
	/**
	 * 图虫网的图片，根据关键词搜索图片，最多尝试5次
	 * @param key
	 * @return
	 */
	public static String getImageByTuchong(Context context,String key) {
		// urls collects cover images from the tag page and hrefs the post links beside them; only
		// hrefs are sampled below.
		ArrayList<String> urls=new ArrayList<String>();
		ArrayList<String> hrefs=new ArrayList<String>();
		HttpEntity resEntity = HttpUtil.getData(context, TUCHONG_URL+key, null);
		String url = null;
		String href = null;
		InputStream is = null;
		try {
			if (resEntity != null) {
				is = resEntity.getContent();
			}
			if (null != is) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				String input;
				while ((input = reader.readLine()) != null) {
					// Only lines carrying the post-cover class are matched, so other images and
					// links on the page are ignored.
					if (input != null && input.contains("class=\"post-cover theatre-view\"")) {
						Pattern pattern = Pattern.compile(IMGURL_REG);  
						Matcher matcher = pattern.matcher(input);
						if (matcher.find()) {
							url = matcher.group(1);
							// getHrefImage applies the same /g/ to /f/ rewrite, so both methods
							// yield URLs of the same form.
							url=url.replace("/g/", "/f/");
							urls.add(url);
						}
						
						pattern = Pattern.compile(HREF_REG);  
						matcher = pattern.matcher(input);
						if (matcher.find()) {
							href = matcher.group(1);
							hrefs.add(href);
						}
					}
				}
				reader.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(is);
		}
		// Both lists must be non-empty even though only hrefs are used afterwards.
		if(Utils.isEmpty(urls)||Utils.isEmpty(hrefs))return null;
		for (int i = 0; i < 5; i++) {
			// Gives an index from 0 to size-1; draws are independent, so the same post may be
			// tried more than once.
			int num =(int)( Math.random()*hrefs.size());
			href=hrefs.get(num);
			String imgUrl=getHrefImage(context,href);
			if(!Utils.isEmpty(imgUrl))return imgUrl;
		}
		return null;
	}
	
	/**
	 * Downloads one post page and returns a random matching image URL, or null when the page is
	 * tagged as a portrait, has no match or fails to load.
	 */
	private static String getHrefImage(Context context,String href) {
		ArrayList<String> urls=new ArrayList<String>();
		HttpEntity resEntity = HttpUtil.getData(context, href, null);
		String url = null;
		InputStream is = null;
		try {
			if (resEntity != null) {
				is = resEntity.getContent();
			}
			if (null != is) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				String input;
				while ((input = reader.readLine()) != null) {
					// 人像类的页面不取图片
					if (input != null && input.contains("<meta name=\"keywords\" content=")&&input.contains("人像")) {
						return null;
					}
					// The portrait check runs line by line, so images found on lines above the
					// keywords meta are dropped by the early return; the finally block still
					// closes the stream.
					if (input != null && input.contains("class=\"img-responsive copyright-contextmenu\"")) {
						Pattern pattern = Pattern.compile(IMGURL_REG);  
						Matcher matcher = pattern.matcher(input);
						if (matcher.find()) {
							url = matcher.group(1);
							url=url.replace("/g/", "/f/");
							urls.add(url);
						}
					}
				}
				reader.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(is);
		}
		if(Utils.isEmpty(urls))return null;
			// Picks uniformly among the images found on the post page.
			int num =(int)( Math.random()*urls.size());
			return urls.get(num);
	}

	/**
	 * Ignores a null stream and only prints close errors, so a failed close never masks the
	 * method's result.
	 */
	private static void closeQuietly(InputStream is) {
		if (is == null) return;
		try {
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
