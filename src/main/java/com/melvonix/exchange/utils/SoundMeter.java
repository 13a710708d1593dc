/*
 * Records microphone audio to a 3GP/AMR-NB file through a single MediaRecorder, and exposes a
 * smoothed loudness level for live metering. The isStart flag and mRecorder together track the
 * recording state: start() stops any running recording first, and stop() releases the recorder and
 * clears it. getAmplitudeEMA is meant to be polled repeatedly during recording, since each call
 * folds the latest peak into mEma.
 */
package com.melvonix.exchange.utils;

import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;

import java.io.File;

/* 录制声音工具类
 */
public class SoundMeter {
    private static final double EMA_FILTER = 0.6;
    private MediaRecorder mRecorder = null;
    private double mEma = 0.0f;
    boolean isStart = false;

    /**
     * Does nothing unless external storage is mounted. A new recorder is built only when mRecorder
     * is null. If prepare or start throws, the recorder is released and nulled, and isStart stays
     * false.
     */
    public void start(String voicePaht) {
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            return;
        }
        if(isStart){
        	stop();
        }
        isStart = false;
        File file = new File(voicePaht);
        // Creates the parent directory of the output path before the recorder opens the file.
        FileUtil.openOrCreatDir(file.getParent());
        if (mRecorder == null) {
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOutputFile(voicePaht);
            try {
            	mRecorder.prepare();
            	mRecorder.start();
            	isStart = true;
            	mEma = 0.0f;
            } catch (Exception e) {
            	e.printStackTrace();
            	mRecorder.release();
            	mRecorder = null;
            }
        }
        
    }

    public void stop() {
		if(mRecorder != null && isStart)  {
			isStart = false;
			try{
	        	mRecorder.setOnErrorListener(null); 
	        	mRecorder.setOnInfoListener(null); 
				mRecorder.stop();
				mRecorder.release();
	            mRecorder = null;
			}catch(Exception e){
	        	e.printStackTrace();
	        	try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
				}
				try {
					mRecorder.stop();
				} catch (Exception e2) {
	        		e2.printStackTrace();
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				mRecorder.reset();
				mRecorder.release();
	            mRecorder = null;
				
			}
		}
    }
    
    public void pase() {
		// MediaRecorder can pause and resume from Android 7.0 only.
		if(mRecorder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)  {
			mRecorder.pause();
		}
    }
    
    /**
     * Uses the same API-level guard as pase, so on older versions recording simply continues.
     */
    public void resume() {
		if(mRecorder != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)  {
			mRecorder.resume();
		}
    }

    public double getAmplitude() {
		// getMaxAmplitude returns the peak since its previous call, so each poll measures only the
		// interval since the last one. With no recorder the result is 0.
		return mRecorder != null ? (mRecorder.getMaxAmplitude() / 2700.0) : 0;

    }

    public  double getAmplitudeEMA() {
		double amp = getAmplitude();
		// Exponential moving average with weight 0.6 on the new sample. Starting from 0, two polls
		// of 1.0 give 0.6 and then 0.6 + 0.4 × 0.6 = 0.84.
		mEma = EMA_FILTER * amp + (1.0f - EMA_FILTER) * mEma;
		return mEma;
	}

}
