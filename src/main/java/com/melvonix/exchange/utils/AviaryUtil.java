package com.melvonix.exchange.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import com.aviary.android.feather.headless.utils.MegaPixels;
import com.aviary.android.feather.sdk.FeatherActivity;
import com.melvonix.exchange.app.UriConfig;

import java.io.File;

public class AviaryUtil {
	/**
	 * Time of the last editor launch in milliseconds, or 0 if it was never launched.
	 */
	public static long getTimestamp(Context context){
		return	context.getSharedPreferences("melvonix", 0).getLong("aviaryTimestamp", 0);
	}
	
	public static void setTimestamp(Context context){
		SharedPreferences shareData = context.getSharedPreferences("melvonix", 0);
		SharedPreferences.Editor editor = shareData.edit();
		editor.putLong("aviaryTimestamp", System.currentTimeMillis());
		editor.commit();
	}
	
	/**
	 * Opens the Aviary editor on uri; a null uri does nothing. The edited image is written as
	 * full-quality JPEG to IMG_CUT in the image save folder (or its fallback), and the result arrives in
	 * onActivityResult with request code 3023.
	 */
	public static void startAviary(Activity act, Uri uri){
		if(uri!=null){
	        File baseDir = createFolders();
	        File mOutputFile = (baseDir != null && baseDir.isDirectory() && baseDir.canWrite()) ? new File(baseDir, "IMG_CUT") : null;
	        if (mOutputFile != null) {
	            String mOutputFilePath = mOutputFile.getAbsolutePath();
	            
	            setTimestamp(act);
	            

	    		Intent newIntent = new Intent(act, FeatherActivity.class);
	    		newIntent.setData(uri);
	    		newIntent.putExtra("extra-api-key-secret", "YOUR_AVIARY_API_SECRET"); 
	            newIntent.putExtra("output", Uri.parse("file://" + mOutputFilePath));
	            newIntent.putExtra("output-format", Bitmap.CompressFormat.JPEG.name());
	            newIntent.putExtra("output-quality", 100);
	            newIntent.putExtra("output-hires-megapixels", MegaPixels.Mp3.ordinal());

	            act.startActivityForResult(newIntent, 3023);
	        } else {
	            new AlertDialog.Builder(act)
	                .setTitle(android.R.string.dialog_alert_title)
	                .setMessage("Failed to create a new File")
	                .show();
	        }
		}
	}
	
	/**
	 * Falls back to the external storage root if the folder cannot be created; the caller writes
	 * into the returned folder.
	 */
	private static File createFolders() {
		File baseDir= new File(UriConfig.getImageSavePath());
			
        if (!baseDir.exists()) {
            if (!baseDir.mkdirs()) {
                return Environment.getExternalStorageDirectory();
            }
        }
        return baseDir;
    }
}
