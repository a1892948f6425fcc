package com.welretix.digitalcallrecorder;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecord;

/**
 * Java side of the native library "lr1", which holds the capture state and passes samples to
 * native code.
 */
public class Recorder {
	private final static String logTag = "Recorder";

	public static boolean libraryLoaded;

	static {
		// A load failure leaves libraryLoaded false, and any native call would then throw
		// UnsatisfiedLinkError.
		try {
			System.loadLibrary("lr1");
			System.out.println("Loaded lr1");
			libraryLoaded = true;
		} catch (UnsatisfiedLinkError e) {
			System.out.println("Couldn't load lr1");
			System.out.println(e.getMessage());
		}
	}

	volatile boolean recording;
	AudioRecord audioRecord;
	/**
	 * The thread running RecordingLoop.
	 */
	Thread loopThread;
	public AudioManager audioManager;
	short[] buffer;

	public final int channels = 2;

	public Recorder() {
		audioManager = (AudioManager) App.getAppContext().getSystemService(Context.AUDIO_SERVICE);
		recording = false;
	}

	@SuppressWarnings("UnusedParameters")
	native void ini2(int channels, int sampleRate, int bitrate, int mode, int quality, String path);

	private native void des2();

	final native int enc2(short sample);

	/**
	 * Returns 1 if a recording was stopped and 0 if none was running. The flag is cleared first so
	 * RecordingLoop exits, and errors are caught so des2() still runs. RecordingLoop has ended
	 * before audioRecord is released and des2() runs.
	 */
	public final int stopRecording() {
		if (recording) {
			recording = false;

			try {
				audioRecord.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}

			// The stop ends a read in progress; the loop then passes its last samples on and exits.
			try {
				loopThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			try {
				audioRecord.release();
			} catch (Exception e) {
				e.printStackTrace();
			}

			audioRecord = null;
			des2();
			return 1;
		}
		return 0;
	}
}
