/*
 * Records audio through AudioRecord and hands mp3 encoding to the native library "lr1", loaded
 * once when the class initializes. stopRecording stops and releases the recorder, derives the mp3
 * file name, then calls the native des2 to finish the file.
 */
package com.WelreTix.RecLib;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioRecord;
import android.preference.PreferenceManager;

import java.io.File;

public class Recorder
{
	/**
	 * A failed load is caught so the class still loads; libraryLoaded records the outcome, and
	 * calling a native method without the library throws UnsatisfiedLinkError.
	 */
	static
	{
		try
		{
			System.loadLibrary("lr1");
			System.out.println("Loaded lr1");
			libraryLoaded = true;
		}
		catch(UnsatisfiedLinkError ule)
		{
			System.out.println("Couldn't load lr1");
			System.out.println(ule.getMessage());
			libraryLoaded = false;
		}
	}
	
	private short minLevel;
	private short maxLevel;
	public File outputFile;
	SharedPreferences prefs;
	boolean isRecording = false;
	String fileName;
	AudioRecord recorder;
	short[] sampleBuffer;
	private String finEncName = AppHelper.getBasePath() + ".FinEnc";
	private String errEncName = AppHelper.getBasePath() + ".ErrEnc";
	Context context;
	
	static boolean libraryLoaded;
	
	public Recorder(Context context)
	{
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	/**
	 * Returns 1 when a recording was stopped and 0 otherwise; isRecording is cleared first, so a
	 * second call returns 0.
	 */
	public final int stopRecording()
	{
		int stopped = 0;
		
		if(isRecording)
		{
			isRecording = false;
			
			try
			{
				recorder.stop();
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
			try
			{
				recorder.release();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			recorder = null;
			
			// Replaces the last four characters of the file name with ".mp3", so "call.wav"
			// becomes "call.mp3".
			outputFile = new File(AppHelper.recordingPath + AppHelper.recordingFileName.substring(0, AppHelper.recordingFileName.length()-4) + ".mp3");
			
			this.des2();
			
			stopped=1;
			AppHelper.debugLog();
		}
		
		return stopped;
	}
	
	/**
	 * Finalize recording
	 */
	private native void des2();
	/**
	 * Encode recorded data
	 * @param sample
	 */
	final native int enc2(short sample);
	/**
	 * Initialize mp3 encoding
	 * 
	 * @param inSamplerate
	 * @param inChannel
	 * @param outSamplerate
	 * @param outBitrate
	 * @param quality
	 */
	native void ini2(int inSamplerate, int inChannel, int outSamplerate, int outBitrate,
			int quality, String path);
}
