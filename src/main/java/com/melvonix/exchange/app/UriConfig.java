/*
 * Builds local file paths and server URLs by string concatenation. Media caches sit under
 * getSavePath (the external storage root plus "/melvonix/"), and their file names come from
 * Utils.getNameByUrl, so the same URL always maps to the same file. Per-user session and swap
 * files sit in the app's internal files directory, which is reached through App.getInstance, so
 * App.onCreate must have run first. Server URLs all start from getHttpUrl.
 */
package com.melvonix.exchange.app;

import android.os.Environment;

import com.melvonix.exchange.utils.Utils;

/**
 * 
 * 描述：定义连接路径及IP
 */
public class UriConfig {
	
	
	/**
	 * 描述：获取缓存文件根目录
	 */
	public static String getImageSavePath(){
		return getSavePath() + "image/";
	}
	
	/**
	 * 
	 * 描述：获取待上传路径
	 * @return
	 */
	public static String getUnloadingSavePath(){
		return getImageSavePath() + "swapchat/";
	}
	
	/**
	 * 
	 * 描述：获取临时路径
	 * @return
	 */
	public static String getInterimSavePath(){
		return getImageSavePath() + "interim/";
	}
	
	/**
	 * 描述：获取缓存路径
	 */
	public static String getVoiceSavePath(String url){
		return getSavePath() + "chat/" + Utils.getNameByUrl(url) + ".amr";
	}
	
	/**
	 * 描述：获取视频文件缓存路径
	 * @param url
	 * @return
	 */
	public static String getVideoSavePath(String url){
		return getSavePath() + "Video/" + Utils.getNameByUrl(url) + ".mp4";
	}
	
	/**
	 * 描述：获取缓存文件名
	 */
	public static String getImageSavePath(String url){
		// Null, empty and non-http values such as local paths come back unchanged; an http URL
		// maps to ".../image/take/<name>.dat".
		if(Utils.isEmpty(url) || !url.startsWith("http")){
			return url;
		}else{
			return getImageSavePath() + "take/" + Utils.getNameByUrl(url) + ".dat";
		}
		
	}
	
	/**
	 * 描述：按媒体id获取缓存文件名（与getImageSavePath(url)同一文件）
	 */
	public static String getTakeImageSavePath(String id){
		// Same folder and extension as getImageSavePath(url), but the file name is the given id
		// rather than a name derived from a URL.
		return getImageSavePath() + "take/" + id + ".dat";
	}
	
	/**
	 * 描述：获取缩略图缓存文件名
	 */
	public static String getThumbnaiSavePath(String url){
		return getImageSavePath() + "take/" + Utils.getNameByUrl(url) + ".thumbnai";
	}
	
	/**
	 * 描述：获取高斯模糊图缓存文件名
	 */
	public static String getBlurSavePath(String url){
		return getImageSavePath() + "take/" + Utils.getNameByUrl(url) + ".vague";
	}
	
	/**
	 * 描述：获取SDCard存放路径
	 * @return	SDCard存放路径
	 */
	public static String getSavePath() {
		String savePath;
		savePath = getExternalStoragePath() + "/melvonix/";
		return savePath;
	}
	
	public static String getSessionPathSDCard(String userId){
		// The file name is the user id's hash: for "a" it is 97, giving ".../97.dat"; hashes can
		// be negative.
		return getSavePath() + "/" +  userId.hashCode() + ".dat";
	}
	
	public static String getSessionPath(String userId){
		// Internal storage: for user "u1" this is "<filesDir>/u1_session.dat".
		return getPackPath() + "/" +  userId+ "_session.dat";
	}
	
	public static String getMessageSwapPath(String userId){
		return getPackPath() + "/" +  userId+ "_swap.dat";
	}
	
	public static String getSessionPathSDCard_old(String userId){
		return getSavePath() + "/" +  userId.hashCode() + "_session.dat";
	}
	
	/**
	 * 
	 * 描述：获取应用程序存放目录
	 * @return
	 */
	public static String getPackPath() {
		String savePath;
		// Depends on the App singleton, so it cannot be used before App.onCreate.
		savePath = App.getInstance().getFilesDir().toString();
		return savePath;
	}
	
	
	/**
	 * 描述：获取一个路径
	 */
	public static String getExternalStoragePath() {
		String appRoot = null;
		String state = Environment.getExternalStorageState();
		// Returns null unless storage is both mounted and writable.
		if (Environment.MEDIA_MOUNTED.equals(state)
				&& Environment.getExternalStorageDirectory().canWrite()) {
			appRoot = Environment.getExternalStorageDirectory().getPath();
		}
		return appRoot;
	}
	
	
	/**获取状态路径*/
	public static String getStateUrl(String user){
		return getHttpUrl() + "/plugins/presence/status?jid="+user+"@"+ getServerUrl() +"&type=text";
	}
	
	/**获取上传路径2*/
	public static String getUploadUrl2(){
		return getHttpUrl() + "/plugins/exchange2/post";
	}
	
	
	/**获取图片路径（相对路径的前缀）*/
	public static String getImageUrl(){
		return getHttpUrl() + "/plugins/exchange2/files/";
	}
	
	/**按图片id获取下载路径*/
	public static String getImageDownloadUrl(String id){
		// Downloads are addressed by id with ".jpg" appended to the files prefix.
		return getImageUrl() + id + ".jpg";
	}
	
	/**获取服务器路径 */
	public static String getServerUrl(){
		return "chat.example";
	}
	
	/**获取Http路径，可由系统属性exchange.http.url指定 */
	public static String getHttpUrl(){
		// The default is returned whenever the exchange.http.url system property is unset.
		return System.getProperty("exchange.http.url", "http://203.0.113.10:9090");
	}
	
	
}
