/*
 * Loads bitmaps into views from a local file or, failing that, by download, and caches the decoded
 * results in memory. A loadImage variant wraps the request in an ImageLoadInfo whose key combines
 * all its options. A cache hit is shown at once, while a miss shows a placeholder and is queued
 * per view. Requests whose file exists go to a queue run by AsyncTask; the others go to a queue
 * run on plain threads that post back through a Handler, and each queue runs one job at a time. A
 * result is applied only if the view still holds the same request.
 */
package com.melvonix.exchange.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.melvonix.exchange.R;
import com.melvonix.exchange.app.App;
import com.melvonix.exchange.app.UriConfig;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class AsyncLoadImage{

	/**
	 * Default decode budget passed to ImageUtils.getBitmap; Init recomputes it once a context is
	 * known.
	 */
	public static int MAX_IMAGESIZE= 64 * 1024;
	/**
	 * Byte capacity of the memory cache; Init recomputes it from the context.
	 */
	public static int hardCachedSize= 4 * 1024 * 1024;

	/**
	 * flushRequests stops starting download threads when mActiveThreadCount reaches this cap.
	 */
	private int mMaxThreadCount = 1;
	private int mActiveThreadCount = 0;
	/**
	 * Pending download requests keyed by view, so a newer request for a view replaces the older
	 * one. HashMap keeps no order, so requests do not run in the order they were queued.
	 */
	private HashMap<View, ImageLoadInfo> loadViews= new HashMap<View, ImageLoadInfo>();

	/**
	 * Pending requests whose file already exists on disk; these are run by AsyncTask.
	 */
	private HashMap<View, ImageLoadInfo> loadLocalViews= new HashMap<View, ImageLoadInfo>();

	private int mMaxThreadCountLocal= 1;
	private int mActiveThreadCountLocal = 0;

	/**
	 * Bound to the looper of the thread that first calls getInstance; download threads post their
	 * results through it.
	 */
	Handler handler;
	/**
	 * Urls currently being downloaded by getBitmap(url, filePath, size); every access synchronizes
	 * on the set because several threads read and change it.
	 */
	HashSet<String> urlLoad= new HashSet<String>();

	private static AsyncLoadImage instance;
	private static Context context;



	/**
	 * Each call replaces the shared context, even after the instance exists, so the latest
	 * caller's context is used for sizing and downloads.
	 */
	public static AsyncLoadImage getInstance(Context c) {
		context= c;
		if(instance == null) {
			instance = new AsyncLoadImage();
		}
		return instance;
	}

	private AsyncLoadImage(){
		handler = new Handler();
		Init();
	}
	
	/**
	 * Does nothing without a context. If dipTopx(context, 8) returned 16, for example, the cache
	 * would hold 16 MB. It replaces the cache built by the field initializer and drops anything
	 * already in it.
	 */
	public void Init(){
		if(context!=null){
			MAX_IMAGESIZE= Utils.dipTopx(context, 32)*1024;
			hardCachedSize= Utils.dipTopx(context, 8) * 1024*1024;
			// sizeOf multiplies row bytes by the row count, so capacity is counted in bytes, not
			// in entries.
			sHardBitmapCache = new LruCache<String, Bitmap>(hardCachedSize) {
				@Override
					protected int sizeOf(String paramAnonymousString, Bitmap paramAnonymousBitmap) {
					return paramAnonymousBitmap.getRowBytes() * paramAnonymousBitmap.getHeight();
				}
				
				@Override
					protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue){
				}
			};
		}
	}

	/**
	 * Drops only the queued requests. Running jobs still finish, find their view missing from the
	 * map, and skip applying their result.
	 */
	public void destroy(){
		loadViews.clear();
		loadLocalViews.clear();
	}

	/**
	 * Empties only the memory cache; files on disk stay.
	 */
	public void clear(){
		sHardBitmapCache.evictAll();

	}

	/**
	 * Shows the current user's portrait as a blurred background, or a fixed drawable when no
	 * portrait path is set.
	 */
	public void setHeadBg(ImageView bgView){
		String portraitPath= App.getInstance().myUserInfo.getPortraitDefault();
		if(!Utils.isEmpty(portraitPath)){
			setBg(bgView, portraitPath, 1);
		}else{
			bgView.setImageResource(R.drawable.bg_main);
		}
	}

	public void setBg(ImageView bgView, String path){
		setBg(bgView, path, 1);
	}

	/**
	 * The key is the image name plus a blur suffix, kept apart from the keys that
	 * ImageLoadInfo.getKey builds for plain images.
	 */
	public void setBg(final ImageView bgView, final String path, final int blurLevel) {
		if(!Utils.isEmpty(path)){
			final String imageName = Utils.getNameByUrl(path);
			final String key= imageName + "_blur";
			if (this.getBitmap(key) != null) {
				bgView.setImageBitmap(getBitmap(key));
			} else {
				AsyncTask<Object, Object, Object> task= new AsyncTask<Object, Object, Object>(){
					Bitmap bitmap=null;
					// Tries three sources in order: a blurred file saved earlier, the plain image
					// file, then getBitmap, which may download it. A newly blurred bitmap is saved
					// to the blur path so later calls succeed on the first source.
					protected Object doInBackground(Object... params) {
						bitmap = ImageUtils.getBitmap(UriConfig.getBlurSavePath(path), 1048576);
						if (bitmap == null) {
							Bitmap tmpbitmap = ImageUtils.getBitmap(UriConfig.getImageSavePath(path), 1048576);
							if (tmpbitmap == null) {
								tmpbitmap = getBitmap(path, UriConfig.getImageSavePath(path), 1048576);
							}
							if (tmpbitmap != null) {
								try {
									tmpbitmap = ImageUtils.BoxBlurFilter(tmpbitmap, blurLevel);
									if (tmpbitmap != null) {
										FileUtil.bitmapToFile(tmpbitmap,
												UriConfig.getBlurSavePath(path),
												Bitmap.CompressFormat.PNG);
									}
									bitmap= tmpbitmap;
								} catch (Exception e) {
									// If blurring or saving throws, bitmap stays null and the view
									// is left unchanged.
									Log.e("模糊的背景图片", e.toString());
								}
							}
						}
						return null;
					}

					// Runs on the UI thread, and the bitmap is cached only after it has been
					// shown.
					protected void onPostExecute(Object result) {
						if (bitmap != null){
							bgView.setImageBitmap(bitmap);
							putBitmap(key, bitmap);
						}
					}
				};
				task.execute("");
			}
		}
	}

	public void loadImage(View view, String url, String filePath) {
		loadImage(view, url, filePath,MAX_IMAGESIZE,false);
	}

	public void loadImage(View view, String url, String filePath, int max_width, int max_height, boolean isRadiu) {
		loadImage(view, url, filePath,0,0,max_width,max_height,isRadiu,false,false);
	}

	public void loadImage(View view, String url, String filePath, int memory_size,boolean isRadiu) {
		loadImage(view, url, filePath,memory_size,0,0,0,isRadiu,false,false);
	}

	public void loadImage(View view, String url, String filePath, int memory_size) {
		loadImage(view, url, filePath,memory_size,false);
	}

	public void loadImageRounded(View view, String url, String filePath, int max_width) {
		// The round and square variants derive the decode budget from the width; e.g. max_width
		// 100 gives 153600.
		loadImage(view, url, filePath,max_width*1536,ImageLoadInfo.TYPE_ROUND,max_width,0,false,false,false);
	}

	public void loadImageRounded(View view, String url, String filePath, int max_width, boolean isStroke) {
		loadImage(view, url, filePath,max_width*1536,ImageLoadInfo.TYPE_ROUND,max_width,0,false,isStroke,false);
	}

	public void loadImageRounded(View view, String url, String filePath, int max_width, boolean isStroke,boolean isBlue) {
		loadImage(view, url, filePath,max_width*1536,ImageLoadInfo.TYPE_ROUND,max_width,0,false,isStroke,isBlue);
	}

	public void loadImageSquare(View view, String url, String filePath, int max_width) {
		loadImageSquare(view, url, filePath,max_width,false);
	}

	public void loadImageSquare(View view, String url, String filePath, int max_width, boolean isRadiu) {
		loadImage(view, url, filePath,max_width*1536,ImageLoadInfo.TYPE_SQUARE,max_width,0,isRadiu,false,false);
	}

	public void loadImage(View view, String url, String filePath, int memory_size, int type, int max_width, int max_height, boolean isRadiu, boolean isStroke,boolean isBlur) {
		ImageLoadInfo info= new ImageLoadInfo(view,url, filePath,memory_size, type, max_width, max_height, isRadiu, isStroke,isBlur);
		loadImage(info);
	}


	/**
	 * A null url cancels any pending request for the view, so an older result cannot be applied
	 * later.
	 */
	private void loadImage(ImageLoadInfo info) {
		if (info.url == null) {
			loadViews.remove(info.view);
			loadLocalViews.remove(info.view);
			return;
		}

		// On a cache hit, an ImageView gets the bitmap as its image. Any other view, or an
		// ImageView whose update throws, gets the bitmap as its background.
		if (getBitmap(info.getKey()) != null) {
			try{
			if(info.view instanceof ImageView){
				ImageView image= (ImageView) info.view;
				Bitmap bit= getBitmap(info.getKey());
				image.setImageBitmap(bit);
				loadViews.remove(info.view);
				loadLocalViews.remove(info.view);
				return;
			}
			}catch (Exception e) {
			}
			info.view.setBackgroundDrawable(new BitmapDrawable(getBitmap(info.getKey())));
			loadViews.remove(info.view);
			loadLocalViews.remove(info.view);
		} else {
			// On a cache miss, the placeholder depends on the type. Plain and square images also
			// depend on size: a budget of at least dipTopx(context, 256)*1024 gets the big loading
			// image.
			if(info.view instanceof ImageView){
				switch (info.type) {
					case ImageLoadInfo.TYPE_DEFAULT:
					case ImageLoadInfo.TYPE_SQUARE:
						if(info.memory_size<Utils.dipTopx(context, 256)*1024){
							((ImageView)info.view).setImageResource(R.drawable.image_loading);
						}else{
							((ImageView)info.view).setImageResource(R.drawable.image_loading_big);
						}
						break;
					case ImageLoadInfo.TYPE_ROUND:
						((ImageView)info.view).setImageResource(R.drawable.circle_default);
						break;
				}
			}else{
				switch (info.type) {
					case ImageLoadInfo.TYPE_DEFAULT:
					case ImageLoadInfo.TYPE_SQUARE:
						info.view.setBackgroundResource(R.drawable.transblock);
						break;
					case ImageLoadInfo.TYPE_ROUND:
						info.view.setBackgroundResource(R.drawable.circle_default);
						break;
				}
			}

			// Removing the view from both queues before adding it again keeps it in at most one
			// queue, even if its file has appeared or vanished since the last request.
			loadViews.remove(info.view);
			loadLocalViews.remove(info.view);
			if(Utils.isEmpty(info.url) && Utils.isEmpty(info.filePath)){
				return;
			}
			File file = new File(info.filePath);
			// A non-empty file only needs decoding, so the request goes to the local queue.
			if(file.exists() && file.length()>0){
				loadLocalViews.put(info.view, info);
				flushRequestsLocal();
			}else{
				loadViews.put(info.view, info);
				flushRequests();
			}
		}
	}

	private void flushRequestsLocal() {
		// The loop ends because AsyncTask.execute runs onPreExecute at once, which raises the
		// active count. Moving that increment into the background step would start the same entry
		// again and again.
		while ((this.mActiveThreadCountLocal < this.mMaxThreadCountLocal)&& 
				(!this.loadLocalViews.isEmpty())) {
			// Takes whichever key the HashMap yields first; the entry is removed only when its job
			// finishes.
			Set<View> set = this.loadLocalViews.keySet();
			View view = null;
			Iterator<View> iterator = set.iterator();
			while(iterator.hasNext()){
				View v= iterator.next();
				view = v;
				break;
			}
			loadLocal(this.loadLocalViews.get(view));
		}

	}

	/**
	 * Map and counter changes happen only in onPreExecute and onPostExecute; doInBackground only
	 * decodes and shapes the bitmap.
	 */
	private void loadLocal(final ImageLoadInfo info) {
		AsyncTask<Object, Object, Boolean> asyncTask= new AsyncTask<Object, Object, Boolean> (){
			Bitmap bit;
			@Override
			protected void onPreExecute() {
				mActiveThreadCountLocal= mActiveThreadCountLocal + 1;
			}

			@Override
			protected Boolean doInBackground(Object... paramVarArgs) {
				// May still download, because getBitmap falls back to the url when the file fails
				// to decode.
				bit = getBitmap(info.url, info.filePath, info.memory_size);
				if (bit == null) {
					return false;
				}

				// 设置 bitmap 格式
				if (info.type == ImageLoadInfo.TYPE_SQUARE) {
					bit = ImageUtils.getSquareBitmap(bit, info.max_width, info.isRadiu);
				}
				if (info.type == ImageLoadInfo.TYPE_ROUND) {// 需要圆角
					if(info.isBlur){
						bit= ImageUtils.BoxBlurFilter(bit, 3);
					}
					bit = ImageUtils.getRoundedBitmap(bit, info.max_width, info.isStroke);
				}
				if (info.type == ImageLoadInfo.TYPE_DEFAULT) {// 处理图片大小
					// 需要缩放
					float scale_width = 0;
					if (info.max_width > 0) {
						// A factor is the limit divided by the actual size; e.g. max_width 200 on
						// a 400-pixel-wide bitmap gives 0.5. A zero limit leaves its factor at 0,
						// meaning unused.
						scale_width = (float) info.max_width/ bit.getWidth();
					}
					float scale_height = 0;
					if (info.max_height > 0) {
						scale_height = (float) info.max_height/ bit.getHeight();
					}
					if (scale_width > 0 || scale_height > 0) {
						if (scale_width == 0) {
							bit = ImageUtils.zoom(bit, scale_height);
						} else if (scale_height == 0) {
							bit = ImageUtils.zoom(bit, scale_width);
						} else {
							// When both limits are set, the smaller factor wins so the image fits
							// both; e.g. factors 0.5 and 0.25 give 0.25.
							bit = ImageUtils.zoom(bit,scale_width > scale_height ? scale_height : scale_width);
						}

					}
					if (info.isRadiu) {// 需要圆角
						bit = ImageUtils.toRoundCorner(bit);
					}

				}
				if (bit != null){
					return true;
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {


				// The result is applied only if the view's pending request still has this key. A
				// newer request for the view replaces the map entry, and this result is then
				// dropped.
				if (AsyncLoadImage.this.loadLocalViews.containsKey(info.view)
						&& AsyncLoadImage.this.loadLocalViews.get(info.view).getKey().equals(info.getKey())) {
					loadLocalViews.remove(info.view);
					if (bit != null) {
						if(info.view instanceof ImageView){
							((ImageView) info.view).setImageBitmap(bit);
						}else{
							info.view.setBackgroundDrawable(new BitmapDrawable(bit));
						}
						//动画
						if(bit.getWidth()>Utils.dipTopx(context, 250)){
							// Bitmaps wider than dipTopx(context, 250) fade in over 350 ms.
							info.view.startAnimation(AnimationUtil.getAlphaAnimation(350, 0, 1));
						}
						putBitmap(info.getKey(), bit);

					}else{
						// A failed load is queued once more; because the same info object is
						// reinserted, loadTimes limits it to one retry.
						if(info.loadTimes==0){
							info.loadTimes++;
							loadLocalViews.put(info.view, info);
						}
					}
				}
				// The count is lowered on every outcome, skipped results included, so the queue
				// keeps moving.
				mActiveThreadCountLocal= mActiveThreadCountLocal - 1;
				AsyncLoadImage.this.flushRequestsLocal();
			}

		};
		asyncTask.execute("");
	}

	/**
	 * Dispatches the same way as flushRequestsLocal; here load raises mActiveThreadCount before
	 * starting its thread, which ends the loop.
	 */
	private void flushRequests() {
		while ((this.mActiveThreadCount < this.mMaxThreadCount)&& 
				(!this.loadViews.isEmpty())) {
			Set<View> set = this.loadViews.keySet();
			View view = null;
			Iterator<View> iterator = set.iterator();
			while(iterator.hasNext()){
				View v= iterator.next();
				view = v;
				break;
			}
			load(this.loadViews.get(view));
		}

	}

	/**
	 * The work runs on a new thread, and the result is always posted back, even when no bitmap was
	 * produced.
	 */
	private void load(final ImageLoadInfo info) {
		mActiveThreadCount = mActiveThreadCount + 1;
		new Thread() {
			Bitmap bit;
			@Override
			public void run() {
				bit = getBitmap(info.url, info.filePath, info.memory_size);
				if (bit != null) {
					// 设置 bitmap 格式
					if (info.type == ImageLoadInfo.TYPE_SQUARE) {
						bit = ImageUtils.getSquareBitmap(bit, info.max_width,
								info.isRadiu);
					}
					if (info.type == ImageLoadInfo.TYPE_ROUND) {// 需要圆角
						if(info.isBlur){
							bit= ImageUtils.BoxBlurFilter(bit, 3);
						}
						bit = ImageUtils.getRoundedBitmap(bit, info.max_width, info.isStroke);
					}
					if (info.type == ImageLoadInfo.TYPE_DEFAULT) {// 处理图片大小
																	// 需要缩放
						float scale_width = 0;
						if (info.max_width > 0) {
							scale_width = (float) info.max_width/ bit.getWidth();
						}
						float scale_height = 0;
						if (info.max_height > 0) {
							scale_height = (float) info.max_height/ bit.getHeight();
						}
						if (scale_width > 0 || scale_height > 0) {
							if (scale_width == 0) {
								// This path shrinks with ImageUtils.small, while the local path
								// uses ImageUtils.zoom.
								bit = ImageUtils.small(bit, scale_height);
							} else if (scale_height == 0) {
								bit = ImageUtils.small(bit, scale_width);
							} else {
								bit = ImageUtils.small(bit,scale_width > scale_height ? scale_height: scale_width);
							}

						}
						if (info.isRadiu) {// 需要圆角
							bit = ImageUtils.toRoundCorner(bit);
						}

					}
				}
				// Posting moves view updates and map and counter changes onto the Handler's
				// thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						
						// Same check for an outdated result, and the same single retry, as the
						// local path.
						if (loadViews.containsKey(info.view)
								&& loadViews.get(info.view).getKey().equals(info.getKey())) {
							loadViews.remove(info.view);
							if (bit != null) {
								if(info.view instanceof ImageView){
									((ImageView) info.view).setImageBitmap(bit);
								}else{
									info.view.setBackgroundDrawable(new BitmapDrawable(bit));
								}
								//动画
								if(bit.getWidth()>Utils.dipTopx(context, 250)){
									info.view.startAnimation(AnimationUtil.getAlphaAnimation(350, 0, 1));
								}
								putBitmap(info.getKey(), bit);

							}else{
								if(info.loadTimes==0){
									info.loadTimes++;
									loadViews.put(info.view, info);
								}
							}
						}
						// Runs on every outcome so the next queued download can start.
						mActiveThreadCount = mActiveThreadCount - 1;
						AsyncLoadImage.this.flushRequests();
					}
				});
			}
		}.start();
	}
	
	/**
	 * Blocks, so call it off the UI thread. While the same url is being downloaded elsewhere, it
	 * waits up to 15 seconds, then decodes the file and downloads only if decoding gives nothing
	 * and no other download of the url is running; else it waits for that download.
	 */
	public Bitmap getBitmap(String url,String filePath,int max_imagsize) {
		// Checks the mark once a second, so a waiting caller usually decodes the file another
		// caller has just written.
		for (int i = 0; i < 3*5; i++) {
			boolean loading;
			synchronized (urlLoad) {
				loading = urlLoad.contains(url);
			}
			if (loading) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				break;
			}
		}
		Bitmap bit = ImageUtils.getBitmap(filePath, max_imagsize);
		if(bit==null){
			boolean claimed;
			synchronized (urlLoad) {
				// add returns false when the url is already marked, so checking and claiming
				// happen in one step under the lock.
				claimed = urlLoad.add(url);
			}
			if (claimed) {
				try {
					boolean flag = HttpUtil.downFile(context, url, filePath);
					if (flag) {
						bit = ImageUtils.getBitmap(filePath, max_imagsize);
					}
				} finally {
					// Unmarking in finally means a failed or throwing download cannot leave other
					// callers waiting on a url nobody is fetching.
					synchronized (urlLoad) {
						urlLoad.remove(url);
					}
				}
			} else {
				// Another caller is downloading the url: wait for it and decode its file.
				bit = getBitmap(url, filePath, max_imagsize);
			}
		}
		return bit;
	}

	/**
	 * One load request; the same object is the value in a queue and carries its retry count across
	 * attempts.
	 */
	class ImageLoadInfo{
		public static final int TYPE_DEFAULT = 0;
		public static final int TYPE_ROUND = 1;
		public static final int TYPE_SQUARE = 2;
        View view;
        String url;
		/*** path 缓存地址 ***/
		String filePath;

		/*** memory_size 解码图片时候的大小 （设置越小越快 ） ***/
		int memory_size = 0;
		/*** max_width 设置最大宽度 ***/
		int max_width = 0;
		/*** max_hight 设置最大高度 ***/
		int max_height = 0;
		int type = TYPE_DEFAULT;
		/*** isRadiu 是否设置圆角 ***/
		boolean isRadiu = false;
		/*** isStroke 是否显示边框 ***/
		boolean isStroke = false;
		/*** isBlur 是否显示背景模糊 ***/
		boolean isBlur= false;

		/**
		 * Counts how many times this request was requeued after failing; the callbacks allow one
		 * retry.
		 */
		int loadTimes=0;

		public ImageLoadInfo(View view, String url, String filePath, int memory_size,int type, int max_width,int max_height, boolean isRadiu, boolean isStroke,boolean isBlur) {
            this.view= view;
            this.url= url;
	        this.filePath = filePath;
	        this.memory_size = memory_size;
	        this.type = type;
	        this.max_width = max_width;
	        this.max_height = max_height;
	        this.isRadiu = isRadiu;
	        this.isStroke = isStroke;
	        this.isBlur= isBlur;
        }
        
        
        public String getKey() {
        	
    		// Joins the url, path and every option, so one image shaped in different ways is
    		// cached separately; e.g. max_width 100 and max_width 200 give two entries.
    		String key = url+filePath+String.valueOf(memory_size) + String.valueOf(type) + String.valueOf(max_width) + String.valueOf(max_height)+isRadiu+isStroke+isBlur;
    		return key;
    	}
	}
	
	
	
	/**
	 * Returns false when the bitmap is null or the cache is absent; it locks on the cache object,
	 * as getBitmap(key) does.
	 */
	public boolean putBitmap(String key, Bitmap bitmap) {
		boolean flag = false;
		if(bitmap!=null && sHardBitmapCache != null) {
			synchronized(sHardBitmapCache) {
				sHardBitmapCache.put(key, bitmap);
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * Built when the instance is created, before the constructor runs Init, using whatever the
	 * static hardCachedSize is at that moment.
	 */
	private LruCache<String, Bitmap> sHardBitmapCache = new LruCache<String, Bitmap>(hardCachedSize) {
		@Override
		protected int sizeOf(String paramAnonymousString, Bitmap paramAnonymousBitmap) {
			return paramAnonymousBitmap.getRowBytes() * paramAnonymousBitmap.getHeight();
		}
		
		@Override
		protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue){
		}
	};
	
	
	 /**
	  * Returns null on a miss; a hit also marks the entry as most recently used.
	  */
	 public Bitmap getBitmap(String key) {
	        if(sHardBitmapCache != null) {
	            synchronized(sHardBitmapCache) {
	            	Bitmap reference = sHardBitmapCache.get(key);
	                if(reference != null) {
	                    return reference;
	                }
	            }
	        }
	        return null;
	    }
}
