/*
 * Plays one audio source at a time through a single shared static MediaPlayer. Each play call
 * first stops and releases the previous player, then sets a source: a local path, a cached copy of
 * a remote file, or the URL itself while a background thread saves it to the cache for later
 * plays. The caller's listener gets onCompletion when playback starts, ends, fails or is stopped,
 * and isPlaying tells those cases apart.
 */
package com.melvonix.exchange.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.melvonix.exchange.app.UriConfig;

import java.io.IOException;
import java.util.HashSet;

/**
 * 多媒体播放工具，边播放边缓冲
 */
public class MediaPlayerUtil {
	static MediaPlayer mMediaPlayer;
	public static String voicePath;
	static MediaPlayer.OnCompletionListener listener;
	/**
	 * URLs being downloaded right now; guarded by its own lock so the same URL is never fetched by
	 * two threads at once.
	 */
	private static HashSet<String> downloadSet=new HashSet<String>();
	
	/**
	 * 播放指定路径的音频，并设定播放完成事件监听器
	 * @param context
	 * @param path
	 * @param mOnCompletionListener
	 * @param isLooping
	 */
	public static void play(final Context context,
			final String path, MediaPlayer.OnCompletionListener mOnCompletionListener ,boolean isLooping){
		// Fires the previous caller's listener and releases the old player before the shared field
		// is replaced.
		stop();
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setLooping(isLooping);
		listener=mOnCompletionListener;
		try {
			if(path.startsWith("http")){
				String filePath=UriConfig.getVoiceSavePath(path);
				if(!FileUtil.isFileExist(filePath)){
					Uri uri = Uri.parse(path);  
					mMediaPlayer.setDataSource(context, uri);
					CMessage.ShowTask(context, "准备资源");
					downloadVoice(context,path,filePath);
				}else{
					mMediaPlayer.setDataSource(filePath);
				}
			}else{
				  mMediaPlayer.setDataSource(path);
			}
			// Playback begins only in onPrepared; errors after this point arrive through the error
			// listener, not the catch below.
			mMediaPlayer.prepareAsync();
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					voicePath=null;
					if(listener!=null){
						listener.onCompletion(mMediaPlayer);
						listener=null;
					}
				}
			});
			// Returning false lets MediaPlayer also call its completion listener, which finds
			// voicePath already null and the listener cleared.
			mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					CMessage.ShowTask(context, "播放异常");
					voicePath=null;
					if(listener!=null){
						listener.onCompletion(mMediaPlayer);
						listener=null;
					}
					try {
						mp.release();
					} catch (Exception e) {
						e.printStackTrace();
					}
					return false;
				}
			});
			mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// 准备完成后开始播放并通知监听器
					mMediaPlayer.start();
			        // voicePath is set before the listener fires, so isPlaying(path) is true when
			        // notified at start and false at the later completion or stop, where voicePath
			        // is cleared first.
			        voicePath=path;
			        if(listener!=null){
			        	listener.onCompletion(mMediaPlayer);
			        }
				}
			});
		} catch (IOException e1) {
			voicePath=null;
			if(listener!=null){
				listener.onCompletion(mMediaPlayer);
				listener=null;
			}
			CMessage.Show(context, "资源损坏");
		}
	}
	
	/**
	 * True only once the player for this exact path is prepared and started; a null or empty
	 * voicePath always gives false.
	 */
	public static boolean isPlaying(String path){
		return !Utils.isEmpty(voicePath)&&voicePath.equals(path);
	}
	public static void stop(){
		voicePath=null;
		if(listener!=null){
			listener.onCompletion(mMediaPlayer);
			listener=null;
		}
		try {
			if(mMediaPlayer!=null){
				try {
					mMediaPlayer.stop();
				} catch (Exception e) {
				}
				mMediaPlayer.release();
			}
		} catch (Exception e) {
		} finally {
			mMediaPlayer=null;
		}
	}
	/**
	 * Returns at once if the URL is already being fetched; the entry is removed once downFile
	 * returns, so a later call may download it again.
	 */
	private static void downloadVoice(final Context context,final String url,final String filePath){
		synchronized (downloadSet) {
			if(downloadSet.contains(url))return;
			downloadSet.add(url);
		}
		new Thread(){
			@Override
			public void run() {
				HttpUtil.downFile(context, url, filePath);
				synchronized (downloadSet) {
					downloadSet.remove(url);
				}
			}
		}.start();
	}
}
