/*
 * Plays one recording file, named by the "path" extra, through MusicService and shows that
 * recording's details and controls. onCreate starts the service with a play flag and fills in the
 * details from Recording. It corrects the stored size in RecordingDatabase and wires each button
 * to its listener class. It also handles "share" and "delete" launch actions and asks for the lock
 * pattern when one is set. onStart binds the music service, and the recording service as well when
 * recording is enabled. pausePlayback and resumePlayback reach the service only while musicBound
 * is true, and always update the button and the progress scheduling. A pattern check that is
 * cancelled or failed closes the screen. Ads load unless the license type is "2".
 */
package com.WelreTix.RecLib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.QuickContactBadge;
import android.widget.SeekBar;
import android.widget.TextView;

import com.WelreTix.DigitalCallRecorder.R;
import com.WelreTix.RecLib.Play.MusicService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import haibison.android.lockpattern.LockPatternActivity;

import java.io.File;
import java.util.Date;

public class AudioPlayer extends Activity {
	/**
	 * Created with the activity on the main thread; progress updates are posted to it and removed
	 * from it by pausePlayback.
	 */
	final Handler handler = new Handler();
	TextView durationText, positionText, commentText, lockText;
	ImageButton playStopButton;
	/**
	 * Names the action the button currently offers: "Pause" while playing, "Play" while paused.
	 */
	String playState = "Pause";
	SeekBar seekBar;
	Recording recording;
	RecordingService recordingService;
	MusicService musicService;
	private ImageButton lockButton, deleteButton;

	/**
	 * launchedFromAction is set when the activity was opened for a "share" or "delete" action
	 * rather than to play.
	 */
	boolean recordingBound = false, musicBound = false, launchedFromAction = false;
	String path = "";
	private ServiceConnection recordingConnection = new RecordingConnection(
			this);
	private ServiceConnection musicConnection = new MusicConnection(this);
	private AdView adView;
	/**
	 * Replaced on every scheduleProgressUpdate, so removeCallbacks in pausePlayback cancels only
	 * the most recently scheduled updater.
	 */
	Runnable progressUpdater;

	/**
	 * The dialog is not cancelable, so the OK button with PlaybackErrorListener is the only way
	 * out of it.
	 */
	public final void showErrorDialog() {
		new AlertDialog.Builder(this)
				.setCancelable(false)
				.setIcon(R.drawable.ic_alert)
				.setTitle(R.string.error)
				.setMessage(R.string.error_launching_file)
				.setPositiveButton(R.string.ok, new PlaybackErrorListener(this))
				.show();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {		
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.player);

		Intent intent = getIntent();
		path = intent.getStringExtra("path");
		new StringBuilder("Path: ").append(path);
		AppHelper.logDebug();

		// Without a path, nothing else in the screen is set up; the error dialog is all that is
		// shown.
		if (path == null) {
			showErrorDialog();
			return;
		}

		recording = new Recording(new File(path), this);
		
		// Playback starts through the service's play extra unless a lock pattern is set; the activity
		// is not bound to the service yet, so the pause before the pattern check cannot reach it.
		final boolean noPattern = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("pattern", "none").equals("none");
		startMusicService(noPattern);

		AppHelper.logDebug(recording.recordId);

		TextView nameText = (TextView) findViewById(R.id.textName);
		QuickContactBadge badge = (QuickContactBadge) findViewById(R.id.badge);
		TextView numberText = (TextView) findViewById(R.id.textNumber);
		TextView lengthText = (TextView) findViewById(R.id.textLength);
		TextView extText = (TextView) findViewById(R.id.textExt);

		String size = recording.sizeText;
		// The size text shown is recomputed from the file length. When it differs from the stored
		// text, the database entry matched by file name is updated. An id of -1 means no entry
		// matched, and then nothing is written. The fresh size is still displayed if the database
		// work throws.
		try {
			File f = new File(path);
			size = AppHelper.formatSize(f.length());
			if (!recording.sizeText.equals(size)) {
				RecordingDatabase database = new RecordingDatabase(this);
				RecordingEntry e = database.findByName(f.getName());
				if (e.id != -1) {
					e.sizeText = size;
					AppHelper.logDebug();
					database.update(e);
				} else {
					AppHelper.logDebug();

				}
				database.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			nameText.setText(recording.displayName);
			numberText.setText(recording.number);
			lengthText.setText(size);
			extText.setText(recording.extension);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {			
			badge.assignContactUri(recording.contactUri);
			badge.setImageURI(Uri.parse(recording.photoUri));
		
		} catch (Exception e) {
			e.printStackTrace();
		}


		// Only "IN" and "OUT" get a direction icon; any other call type leaves the name without
		// one.
		if (recording.callType.equals("IN")) {
			nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.sym_call_incoming, 0);
		}
		if (recording.callType.equals("OUT")) {
			nameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.sym_call_outgoing, 0);
		}

		TextView dateTimeText = (TextView) findViewById(R.id.textDateTime);
		try {
			Date d = new Date();
			// timeMillis holds epoch milliseconds as text; if parsing throws, the date line is
			// left unset.
			d.setTime(Long.parseLong(recording.timeMillis));

			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(this);
			boolean is24hours = sp.getBoolean("time", false);
			// The "time" preference defaults to false, which means 12-hour. For example, 14:05
			// shows as "14:05" with "k:mm" and as "2:05 PM" with "h:mm a".
			String timeStr = DateFormat.format(is24hours ? "k:mm" : "h:mm a", d).toString();

			java.text.DateFormat dateFormat = android.text.format.DateFormat
					.getDateFormat(this);
			String dateStr = dateFormat.format(d);
			dateTimeText.setText(dateStr + " " + timeStr);
		} catch (Exception e) {
			e.printStackTrace();
		}

		positionText = (TextView) findViewById(R.id.pos);
		durationText = (TextView) findViewById(R.id.dur);

		commentText = (TextView) findViewById(R.id.comment);
		setComment(recording.comment);

		playStopButton = (ImageButton) findViewById(R.id.ButtonPlayStop);
		playStopButton.setOnClickListener(new PlayStopClickListener(this));

		ImageButton shareButton = (ImageButton) findViewById(R.id.bShare);
		shareButton.setOnClickListener(new ShareClickListener(this));

		ImageButton commentButton = (ImageButton) findViewById(R.id.bComment);
		commentButton.setOnClickListener(new CommentClickListener(this));


		lockText = (TextView) findViewById(R.id.lockText);
		lockButton = (ImageButton) findViewById(R.id.bLock);
		lockButton.setOnClickListener(new LockClickListener(this));

		deleteButton = (ImageButton) findViewById(R.id.bDelete);
		deleteButton.setOnClickListener(new DeleteClickListener(this));

		// Must run after lockText, lockButton and deleteButton are looked up, because it sets all
		// three.
		updateLockState();

		seekBar = (SeekBar) findViewById(R.id.SeekBar01);
		seekBar.setOnTouchListener(new SeekTouchListener(this));

		String action = intent.getAction();
		AppHelper.logDebug();

		// "share" and "delete" run their action without starting the progress display. Any other
		// action, or none, switches the controls to playing; with a lock pattern set, both ask for
		// it first.
		if (action != null || !noPattern) {

			// For share and delete, launchedFromAction is set and AppHelper performs the action
			// with this activity as context; the progress display is not scheduled.
			if ("share".equals(action)) {				
				new StringBuilder("Share !!").append(recordingBound);
				AppHelper.logDebug();
				launchedFromAction = true;
				AppHelper.shareRecording(path, this);
		
			} else if ("delete".equals(action)) {						
				new StringBuilder("Delete !!").append(recordingBound);
				AppHelper.logDebug();
				launchedFromAction = true;
				AppHelper.deleteRecording(this, path);
			
			} else {
				resumePlayback();
				SharedPreferences prefManager = PreferenceManager
						.getDefaultSharedPreferences(getBaseContext());
				
				// This rereads the same preference as noPattern, so this branch is taken exactly
				// when a pattern was stored.
				if (!prefManager.getString("pattern", "none").equals("none")) {
					char[] pChars = prefManager.getString("pattern", "").toCharArray();
					new String(pChars);
					AppHelper.logDebug();

					// Ask for the lock pattern before playing
					Intent intent2 = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null,
							this, LockPatternActivity.class);
					intent2.putExtra(LockPatternActivity.EXTRA_PATTERN, pChars);
					// Pausing before the pattern screen resets the button to play and cancels the
					// progress updater scheduled just above.
					pausePlayback();
					startActivityForResult(intent2, 5);
				}
			}
		} else {
			// With no action and no pattern, the controls switch to playing and progress updates
			// begin.
			resumePlayback();
		}

		// adView is only looked up when Play Services reports success, which is why onDestroy
		// checks it for null.
		int googlePlayStatus = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (googlePlayStatus == ConnectionResult.SUCCESS) {

			adView = (AdView) this.findViewById(R.id.adViewPlayer);

			if (AppHelper.getLicenseType().equals("2")) {
				adView.setVisibility(View.GONE);
			} else {
				AdRequest adRequest2 = new AdRequest.Builder().build();
				adView.loadAd(adRequest2);
			}
		}
	}

	/**
	 * Sends the file as the intent data, along with the comment, display name and play flag, under
	 * the URL action. Starting the service, rather than only binding it, keeps it running across
	 * the bind and unbind calls in onStart and onStop until onDestroy stops it.
	 */
	private void startMusicService(boolean play) {
		Intent intent;
		intent = new Intent(this, MusicService.class);
		intent.setAction("com.WelreTix.RecLib.action.URL");
		intent.setData(Uri.fromFile(new File(path)));

		Bundle bundle = new Bundle();
		bundle.putString("comment", recording.comment);
		bundle.putString("name", recording.displayName);
		bundle.putBoolean("play", play);

		intent.putExtras(bundle);
		startService(intent);
	}

	/**
	 * A locked recording hides the delete button, so it cannot be deleted from this screen.
	 * Unlocking shows the button again and hides the lock label.
	 */
	final void updateLockState() {
		if (recording.locked) {
			lockButton.setImageResource(R.drawable.ic_preference_lock);
			lockText.setVisibility(View.VISIBLE);
			lockText.setText(R.string.locked);
			deleteButton.setVisibility(View.GONE);
		} else {
			lockButton.setImageResource(R.drawable.ic_preference_unlock);
			lockText.setVisibility(View.GONE);
			lockText.setText(R.string.unlocked);
			deleteButton.setVisibility(View.VISIBLE);

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// The headset button and the media play/pause key both send the toggle action to the
		// service and consume the event; every other key goes to the default handling.
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			Intent start = new Intent(
					"com.WelreTix.RecLib.action.TOGGLE_PLAYBACK");
			startService(start);
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		if (adView != null)
			adView.destroy();
		super.onDestroy();

		// The STOP action is delivered through startService before stopService, so the service
		// handles it before it is told to stop.
		Intent i = new Intent(this, MusicService.class);
		i.setAction("com.WelreTix.RecLib.action.STOP");
		startService(i);

		stopService(new Intent(this, MusicService.class));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The recording service is bound only while recording is enabled; the music service is
		// always bound.
		if (AppHelper.recordingEnabled) {
			Intent intent = new Intent(this, RecordingService.class);
			bindService(intent, recordingConnection, Context.BIND_AUTO_CREATE);
		}

		Intent intent2 = new Intent(this, MusicService.class);
		bindService(intent2, musicConnection, Context.BIND_AUTO_CREATE);

		Ini.tracker.trackScreen("AudioPlayer");

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Each connection is unbound only when its flag is set, because unbinding a connection
		// that is not bound throws. Clearing the flag prevents a second unbind.
		if (recordingBound) {
			unbindService(recordingConnection);
			recordingBound = false;
		}

		if (musicBound) {
			unbindService(musicConnection);
			musicBound = false;
		}

	}

	/**
	 * Even when the service is not bound yet, the button, state and progress scheduling still
	 * switch to paused.
	 */
	public final void pausePlayback() {
		if (musicBound)
			musicService.pause();
		playStopButton.setImageResource(R.drawable.play);
		playState = "Play";
		handler.removeCallbacks(progressUpdater);
	}

	public final void resumePlayback() {

		if (musicBound)
			musicService.play();
		playStopButton.setImageResource(R.drawable.pause);
		playState = "Pause";
		scheduleProgressUpdate();
	}

	final void scheduleProgressUpdate() {
		progressUpdater = new ProgressUpdater(this);
		// The first progress update runs 500 ms after playback is resumed.
		handler.postDelayed(progressUpdater, 500);
	}

	public final void setComment(String comment) {
		// A null comment and an empty comment are treated alike: the comment view is cleared and
		// hidden.
		if (comment != null) {
			if (!comment.equals("")) {
				commentText.setVisibility(View.VISIBLE);
				commentText.setText(comment);
			} else {
				commentText.setVisibility(View.GONE);
				commentText.setText("");
			}
		} else {
			commentText.setVisibility(View.GONE);
			commentText.setText("");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 5: {
			// Close the player when the lock pattern check is cancelled or not passed
			switch (resultCode) {

			case Activity.RESULT_OK:

				// Other request codes and result codes are ignored, leaving the player open.
				break;
			case Activity.RESULT_CANCELED:

				finish();

				break;
			// A failed check and a forgotten pattern are handled like a cancel.
			case LockPatternActivity.RESULT_FAILED:

				finish();
				break;
			case LockPatternActivity.RESULT_FORGOT_PATTERN:

				finish();

				break;
			default:
				break;
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// Play Services availability is checked again on each resume and pause. Any exception
			// from the ad view is caught here, including when it was never looked up.
			int googlePlayStatus = GooglePlayServicesUtil
					.isGooglePlayServicesAvailable(this);
			if (googlePlayStatus == ConnectionResult.SUCCESS)
				adView.resume();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		try {
			int googlePlayStatus = GooglePlayServicesUtil
					.isGooglePlayServicesAvailable(this);
			if (googlePlayStatus == ConnectionResult.SUCCESS)
				adView.pause();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onPause();
	}
}
