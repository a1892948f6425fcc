/*
 * Settings screen that loads the preference XML, attaches click and change listeners to individual
 * preferences, and keeps each preference's summary in step with the stored shared-preference
 * values. onCreate builds the Dropbox session, marks or disables options in the free version, and
 * offers only the sample rates the device's AudioRecord accepts. onResume finishes any pending
 * Dropbox authentication and rebuilds summaries, and onSharedPreferenceChanged reacts to each
 * edited key, reverting values the free version may not use. Results of launched activities come
 * back through onActivityResult by request codes 1 to 5. While the recording service runs, the
 * screen binds to it between onStart and onStop so that notification changes reach it.
 */
package com.WelreTix.RecLib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.WelreTix.DigitalCallRecorder.R;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveId;

import haibison.android.lockpattern.LockPatternActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Preferences extends PreferenceActivity implements OnSharedPreferenceChangeListener, DeleteDialogListener
{
	/**
	 * Public and static, so one Drive client is shared across instances; each connectDrive call
	 * replaces it, and request code 5 in onActivityResult reconnects it.
	 */
	public static GoogleApiClient driveClient;
	
	String lastDropboxKey;
	
	ListPreference notificationTypePref;
	ListPreference sourcePref;
	ListPreference encoderPref;
	ListPreference outputPref;
	ListPreference recordTypePref;
	ListPreference sampleRatePref;
	ListPreference bitratePref;
	ListPreference stereoPref;
	
	Preference ratingPref;
	Preference excludePref;
	Preference passwordPref;
	Preference languagePref;
	Preference dropboxWifiPref;
	Preference aboutUsPref;
	Preference cleanFilesPref;
	Preference smallFilesPref;
	Preference limitPref;
	Preference delayPref;
	Preference drivePathPref;
	Preference driveCreatePref;
	
	CheckBoxPreference dropboxLinkPref;
	CheckBoxPreference googleDrivePref;
	
	public ListPreference storageTypePref;
	
	/**
	 * Rebuilt in every onCreate; onResume and refreshDropboxLink read its session to finish
	 * authentication and to check whether an account is linked.
	 */
	static DropboxAPI dropboxApi;

	RecordingService recordingService;
	
	/**
	 * Checked before notifying the service and before unbinding; onStop sets it back to false
	 * after unbinding.
	 */
	boolean isServiceBound = false;
	
	int bindFlags = 0;
	
	/**
	 * The same connection object is passed to bindService in onStart and to unbindService in
	 * onStop.
	 */
	private ServiceConnection serviceConnection = new PreferencesServiceConnection(this);
	
	/**
	 * Builds the Google Drive client and starts connecting it.
	 */
	static void connectDrive(Preferences preferences)
	{
		// The callbacks receive this activity, so connection results can act on the screen that
		// asked for them.
		driveClient = new GoogleApiClient.Builder(AppHelper.getContext())
				.addApi(Drive.API)
				.addScope(Drive.SCOPE_FILE)
				.addConnectionCallbacks(new DriveConnectionCallbacks(preferences))
				.addOnConnectionFailedListener(new DriveConnectionFailedListener(preferences))
				.build();
		// GoogleApiClient.connect is asynchronous: success or failure arrives later through the
		// callbacks registered above.
		driveClient.connect();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Must run before every findPreference call below, which would otherwise return null.
		addPreferencesFromResource(R.xml.preferences);
		
		// The key pair is built from AppHelper values passed through AppHelper.decode, and each
		// new session replaces the static dropboxApi.
		AppKeyPair appKeys = new AppKeyPair(AppHelper.decode(AppHelper.dropboxKey), AppHelper.decode(AppHelper.dropboxSecret));
		AndroidAuthSession session = new AndroidAuthSession(appKeys);
		dropboxApi = new DropboxAPI(session);
		
		// In the free version only afterCall and time are disabled; the other entries just gain a
		// leading "*", stay selectable, and onSharedPreferenceChanged reverts restricted values
		// afterwards.
		if(AppHelper.isFreeVersion())
		{
			getPreferenceScreen().findPreference("afterCall").setEnabled(false);
			getPreferenceScreen().findPreference("afterCall").setSummary("*" + getPreferenceScreen().findPreference("afterCall").getSummary());
			
			getPreferenceScreen().findPreference("time").setEnabled(false);
			getPreferenceScreen().findPreference("time").setTitle("*" + getPreferenceScreen().findPreference("time").getTitle());
			
			getPreferenceScreen().findPreference("password").setTitle("*" + getPreferenceScreen().findPreference("password").getTitle());
			getPreferenceScreen().findPreference("exclude").setTitle("*" + getPreferenceScreen().findPreference("exclude").getTitle());
			
	        getPreferenceScreen().findPreference("dropboxLink").setTitle("*" + getPreferenceScreen().findPreference("dropboxLink").getTitle());
	        
	        getPreferenceScreen().findPreference("recordType").setTitle("*" + getPreferenceScreen().findPreference("recordType").getTitle());
			
			getPreferenceScreen().findPreference("output").setTitle("*" + getPreferenceScreen().findPreference("output").getTitle());
		}
		
		notificationTypePref = (ListPreference)getPreferenceScreen().findPreference("notificationType");
		sourcePref = (ListPreference)getPreferenceScreen().findPreference("source");
		encoderPref = (ListPreference)getPreferenceScreen().findPreference("encoder");
		outputPref = (ListPreference)getPreferenceScreen().findPreference("output");
		recordTypePref = (ListPreference)getPreferenceScreen().findPreference("recordType");
		
		// Market "2" removes the "fv" entry from the screen; other market values keep it.
		if(AppHelper.getMarket().equals("2"))
		{
			Preference pref = getPreferenceScreen().findPreference("fv");
			getPreferenceScreen().removePreference(pref);
		}
		
		storageTypePref = (ListPreference)findPreference("storageType");
		
		// Without write permission the storage type cannot be changed, but its summary is still
		// filled in below.
		if (ContextCompat.checkSelfPermission(AppHelper.getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			storageTypePref.setEnabled(false);
		}
		
		updateStoragePathSummary();

		ratingPref = (Preference)findPreference("rating");
		
		ratingPref.setOnPreferenceClickListener(new RatingClickListener(this));
		
		// The rating entry is removed only for market "1", and only when rating is not allowed or
		// this is the free version.
		if(AppHelper.getMarket().equals("1"))
		{
			if(!AppHelper.isRatingAllowed() || AppHelper.isFreeVersion())
			{
				getPreferenceScreen().removePreference(ratingPref);
			}
		}
		
		dropboxWifiPref = (Preference)findPreference("dropboxWifi");
		
		aboutUsPref = (Preference)findPreference("aboutUs");
		aboutUsPref.setOnPreferenceClickListener(new AboutClickListener(this));
		
		excludePref = (Preference)findPreference("exclude");
		excludePref.setOnPreferenceClickListener(new ExcludeClickListener2(this));
		
		passwordPref = (Preference)findPreference("password");
		passwordPref.setOnPreferenceClickListener(new PasswordClickListener(this));
		
		languagePref = (Preference)findPreference("language");
		languagePref.setOnPreferenceClickListener(new LanguageClickListener(this));
		
		int bufferSize=0;
		final String[] sRates = getResources().getStringArray(R.array.samplerate);
		final List<String> availableRates = new ArrayList<String>();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        // The stored stereo setting picks the channel configuration used to probe rates; the list
        // is built once here, so a later stereo change does not refilter it until the screen is
        // created again.
        int stereo=AudioFormat.CHANNEL_IN_MONO;
        if(prefs.getString(getString(R.string.PREF_STEREO), getString(R.string.PREF_STEREO_INI)).equals("Stereo")) 
		{
			stereo=AudioFormat.CHANNEL_IN_STEREO;
        }
		for (String s : sRates)
		{
			// getMinBufferSize returns a negative error code for combinations the device cannot
			// record, so only positive sizes keep a rate; if the array held 8000, 11025 and 44100
			// and only 11025 returned -2, the list would become 8000 and 44100.
			bufferSize = AudioRecord.getMinBufferSize(Integer.parseInt(s),
					stereo,
					AudioFormat.ENCODING_PCM_16BIT);
			if (bufferSize > 0)
			{
				availableRates.add(s);
			}
		}
		// The same array serves as both entries and entry values, so the shown labels are the raw
		// rate strings.
		final CharSequence[] entryValues = availableRates
				.toArray(new CharSequence[availableRates.size()]);
		sampleRatePref = (ListPreference)findPreference(getString(R.string.PREF_SAMPLE_RATE));
		sampleRatePref.setEntries(entryValues);
		sampleRatePref.setEntryValues(entryValues);
        bitratePref = (ListPreference)findPreference(getString(R.string.PREF_BITRATE));
        stereoPref = (ListPreference)findPreference(getString(R.string.PREF_STEREO));
        // Needs encoderPref, sampleRatePref, bitratePref and stereoPref, so it runs only after all
        // four are looked up.
        updateRecordingOptions();
		
		cleanFilesPref = (Preference)findPreference("cleanFiles");
		cleanFilesPref.setOnPreferenceClickListener(new CleanFilesClickListener(this));
		smallFilesPref = (Preference)findPreference("small");
		smallFilesPref.setOnPreferenceClickListener(new SmallFilesClickListener(this));
		
		limitPref = (Preference)findPreference("limitPref");
		limitPref.setOnPreferenceClickListener(new LimitClickListener(this));
		
		delayPref = (Preference)findPreference("delay");
		delayPref.setOnPreferenceClickListener(new DelayClickListener(this));		
		
        googleDrivePref = (CheckBoxPreference)findPreference(getString(R.string.PREF_GOOGLE_DRIVE));
        googleDrivePref.setOnPreferenceChangeListener(new GoogleDriveChangeListener(this));
        this.drivePathPref = (Preference)findPreference(getString(R.string.PREF_DRIVE_PATH));
        // Shows the stored Drive folder name, or an empty summary when none is stored.
        drivePathPref.setSummary(prefs.getString(getString(R.string.PREF_DRIVE_NAME), ""));
        drivePathPref.setOnPreferenceClickListener(new DrivePathClickListener(this));
        this.driveCreatePref = (Preference)findPreference(getString(R.string.PREF_DRIVE_CREATE));
        driveCreatePref.setOnPreferenceClickListener(new DriveCreateClickListener(this));
        
        dropboxLinkPref = (CheckBoxPreference)findPreference("dropboxLink");
        dropboxLinkPref.setOnPreferenceChangeListener(new DropboxLinkChangeListener(this));
	}
	
	/**
	 * Helper to enable or disable encoding options, depending on what output we have selected
	 */
    private void updateRecordingOptions() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // Output "14" or "15" enables sample rate, bitrate and stereo and disables the encoder;
        // any other value, including a missing one read as "", does the reverse.
        if (prefs.getString("output", "").equals("14") ||
        		prefs.getString("output", "").equals("15"))
        {
        	try
        	{
        		encoderPref.setEnabled(false);
        		sampleRatePref.setEnabled(true);
        		bitratePref.setEnabled(true);
        		stereoPref.setEnabled(true);
        	}
        	catch(Exception e)
        	{
        		// A preference that is still null here throws, and that exception is only printed.
        		e.printStackTrace();
        	}
        }
        else
        {
        	try
        	{
        		encoderPref.setEnabled(true);
        		sampleRatePref.setEnabled(false);
	    		bitratePref.setEnabled(false);
				stereoPref.setEnabled(false);
        	}
        	catch(Exception e)
        	{
        		e.printStackTrace();
        	}
        }
    }
	
	@SuppressLint("NewApi")
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// Set up a listener whenever a key changes 
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		// Authentication only reports success right after the user returns from the Dropbox login,
		// so the token is stored once per completed login.
		if(((AndroidAuthSession)dropboxApi.getSession()).authenticationSuccessful())
		{
			try
			{
				// Mandatory call to complete the auth
				((AndroidAuthSession)dropboxApi.getSession()).finishAuthentication();
	
				// Store it locally in our app for later use
				String accessToken = ((AndroidAuthSession)dropboxApi.getSession()).getOAuth2AccessToken();
				// commit writes synchronously, so the token is saved before the screen continues.
				Editor edit = prefs.edit();
				edit.putString(getString(R.string.PREF_DROPBOX_TOKEN), accessToken);
				edit.commit();
			}
			catch (IllegalStateException e)
			{
				// A failed completion is only logged, so the rest of the summaries are still
				// refreshed.
				AppHelper.debugLog();
			}
		}
		
		// getEntry returns the label of the current value, which becomes the summary.
		notificationTypePref.setSummary(notificationTypePref.getEntry());
		
		// "0" means no limit and is shown as display_all; a missing value counts as "25".
		if(prefs.getString("itemLimit", "25").equals("0"))
		{
			limitPref.setSummary(getString(R.string.display_all));
		}
		else
		{
			limitPref.setSummary(prefs.getString("itemLimit", "25"));
		}
		
		sourcePref.setSummary(sourcePref.getEntry());
		encoderPref.setSummary(encoderPref.getEntry());
		outputPref.setSummary(outputPref.getEntry());
		updateRecordingOptions();
		recordTypePref.setSummary(recordTypePref.getEntry());
				
		// "none" means no lock pattern; in the free version the "*" is re-added because setTitle
		// replaced the starred title set in onCreate.
		if(prefs.getString("pattern", "none").equals("none"))
		{
			passwordPref.setTitle(R.string.unlocked);
			if(AppHelper.isFreeVersion())
			{
				getPreferenceScreen().findPreference("password").setTitle("*" + getPreferenceScreen().findPreference("password").getTitle());
			}
			// Preference.setIcon exists only from API 11, hence the version check.
			if (Build.VERSION.SDK_INT >= 11)
			{
				passwordPref.setIcon(R.drawable.ic_preference_unlock);
			}
		}
		else
		{
			passwordPref.setTitle(R.string.locked);
			if (Build.VERSION.SDK_INT >= 11)
			{
				passwordPref.setIcon(R.drawable.ic_preference_lock);
			}
		}
		
		String language = prefs.getString("language", "system");
		
		if(language.equals("system"))
		{
			languagePref.setSummary(getString(R.string.system_default));
		}
		else
		{
			// The stored value is a language code, and the summary names that locale in its own
			// language, so "fr" shows as "français".
			Locale loc=new Locale(language);
			languagePref.setSummary(loc.getDisplayName(loc));
		}
		
		sampleRatePref.setSummary(sampleRatePref.getEntry());
		bitratePref.setSummary(bitratePref.getEntry());
		// The stereo entry is shown as the title, not as the summary.
		stereoPref.setTitle(stereoPref.getEntry());		
		
		// "0" means the small-file limit is off; a value such as "5" shows " < 5" followed by the
		// seconds string.
		if(prefs.getString("smallSize", "0").equals("0"))
        {
        	smallFilesPref.setSummary("");
        }
        else
        {    
        	smallFilesPref.setSummary(" < " + prefs.getString("smallSize", "0") + " " + getString(R.string.seconds));
        }
		
		if(prefs.getString("delay", "0").equals("0"))
		{
			delayPref.setSummary("");
		}
		else
		{
			delayPref.setSummary(prefs.getString("delay", "0") + " " + getString(R.string.seconds));
		}
		
		// Runs last, starting a background lookup when an account is linked.
		refreshDropboxLink();
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		// Unregister the listener whenever a key changes 
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				
		AppHelper.debugLog();
		// A non-numeric playback number is replaced by "50"; the commit calls this listener again
		// with "50", which then parses.
		if (key.equals("playbacknumber"))
		{
			try
			{
				Integer.parseInt(sharedPreferences.getString(key, "ERR"));
			}
			catch(Exception e)
			{
				Toast.makeText(Preferences.this, getString(R.string.invalid_number), Toast.LENGTH_SHORT).show();
				Editor edit = prefs.edit();
				edit.putString("playbacknumber", "50");
				AppHelper.debugLog();
				edit.commit();
				return;
			}
		}
		// Recordings are refreshed before the free-version check. A limit above 50 or 0 (all) is
		// reset to "50", so 100 becomes 50, and the commit re-enters here with 50, which passes
		// and updates the summary.
		if(key.equals("itemLimit") || key.equals("time"))
		{
			AppHelper.refreshRecordings();
			int itemLimit = Integer.parseInt(prefs.getString("itemLimit", "25"));
			if(AppHelper.isFreeVersion() && (itemLimit > 50 || itemLimit == 0))
			{
				Toast.makeText(getBaseContext(), getString(R.string.available_only_in_full_version), Toast.LENGTH_LONG).show();
				Editor edit = prefs.edit();
				edit.putString("itemLimit", "50");
				edit.commit();
				return;
			}
			if(prefs.getString("itemLimit", "25").equals("0"))
			{
				limitPref.setSummary(getString(R.string.display_all));
			}
			else
			{
				limitPref.setSummary(prefs.getString("itemLimit", "25"));
			}
		}
		if(key.equals("notificationType"))
		{
			notificationTypePref.setSummary(notificationTypePref.getEntry());
			// The notification is updated only while the service runs and this screen is bound to
			// it.
			if(AppHelper.serviceRunning && isServiceBound)
			{
				recordingService.updateNotification();
			}
		}
		if(key.equals("source"))
		{
			sourcePref.setSummary(sourcePref.getEntry());
			AppHelper.updateAudioSource();
		}
		if(key.equals("encoder"))
		{
			encoderPref.setSummary(encoderPref.getEntry());
		}
		if(key.equals("output"))
		{
			// The free version may not pick output 14 or above, so such a choice is reset to "1"
			// and re-enters here with that value.
			int newOutput = Integer.parseInt(prefs.getString("output", "1"));
			if(AppHelper.isFreeVersion() && newOutput >= 14)
			{
				Toast.makeText(getBaseContext(), getString(R.string.available_only_in_full_version), Toast.LENGTH_LONG).show();
				Editor edit = prefs.edit();
				edit.putString("output", "1");
				edit.commit();
				return;
			}
			outputPref.setSummary(outputPref.getEntry());
			updateRecordingOptions();
		}
		if(key.equals("recordType"))
		{
			int newRecordType = Integer.parseInt(prefs.getString("recordType", "0"));
			// The free version may only keep record type 0; anything higher is reset to "0".
			if(AppHelper.isFreeVersion() && newRecordType > 0)
			{
				Toast.makeText(getBaseContext(), getString(R.string.available_only_in_full_version), Toast.LENGTH_LONG).show();
				Editor edit = prefs.edit();
				edit.putString("recordType", "0");
				edit.commit();
				return;
			}
			recordTypePref.setSummary(recordTypePref.getEntry());
		}
		if(key.equals("acra.enable"))
		{
			// Enabled schedules the RepeatingAlarm broadcast 15 seconds from now, repeating every
			// 6 days on the elapsed-realtime clock and waking the device.
			if(prefs.getBoolean("acra.enable", true))
			{
				AppHelper.debugLog();
				Intent intent = new Intent(getBaseContext(), RepeatingAlarm.class);
				PendingIntent scheduledIntent = PendingIntent.getBroadcast(getBaseContext(), 
					0, intent, 0);
				AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				long alarmTimeFirst = SystemClock.elapsedRealtime() + 15*1000;
				alarms.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarmTimeFirst, 6 * AlarmManager.INTERVAL_DAY, scheduledIntent);
			}
			else
			{
				AppHelper.debugLog();
				// The PendingIntent is rebuilt from the same intent and request code 0, so it
				// matches the scheduled one and cancel removes that alarm.
				Intent intent = new Intent(getBaseContext(), RepeatingAlarm.class);
				PendingIntent scheduledIntent = PendingIntent.getBroadcast(getBaseContext(), 
							0, intent, 0);
				AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				alarms.cancel(scheduledIntent);
			}
		}
	    if (key.equals(getString(R.string.PREF_SAMPLE_RATE)))
	    {
	        sampleRatePref.setSummary(sampleRatePref.getEntry());
	    }
	    if (key.equals(getString(R.string.PREF_BITRATE)))
	    {
			bitratePref.setSummary(bitratePref.getEntry());
	    }	    
	    if (key.equals(getString(R.string.PREF_STEREO)))
	    {
	    	stereoPref.setTitle(stereoPref.getEntry());
	    }
	    if(key.equals("smallSize"))
	    {
	    	if(!prefs.getString("smallSize", "0").equals("0"))
	    	{
	    		smallFilesPref.setSummary(" < " + prefs.getString("smallSize", "0") + " " + getString(R.string.seconds));
	    	}
	    	else
	    	{
	    		smallFilesPref.setSummary("");
	    	}
	    }
	    if(key.equals("delay"))
		{
			if(prefs.getString("delay", "0").equals("0"))
			{
				delayPref.setSummary("");
			}
			else
			{
				delayPref.setSummary(prefs.getString("delay", "0") + " " + getString(R.string.seconds));
			}
		}
	    if(key.equals("storageType"))
	    {
	    	// Value 0 opens SD card selection, 2 opens the folder picker whose result returns with
	    	// request code 1, and any other value needs no further step.
	    	Integer storageType = Integer.valueOf(prefs.getString("storageType", "1"));
	    	
	    	switch(storageType)
	        {
		        case 0:
		        	AppHelper.selectSdCard((Activity)this, null);
		        	break;
		        case 2:
		        	Intent intent = new Intent(this, FileDialog.class);
		        	intent.putExtra("START_PATH", prefs.getString("path", AppHelper.getDefaultPath()));
		        	//can user select directories or not
		        	intent.putExtra("CAN_SELECT_DIR", true);
		        	startActivityForResult(intent, 1);
		        	break;
		        default:
		        	break;
	        }
	    	
	    	// The summary is updated right away with the path stored now; a folder picked later
	    	// updates it again from onActivityResult.
	    	updateStoragePathSummary();
	    }
	}
	
	@SuppressLint("NewApi")
	@Override
	public synchronized void onActivityResult(final int requestCode,
			int resultCode, final Intent data)
	{
		// Request code 1 is the result of the folder picker started for storage type 2.
		if (requestCode == 1)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				String filePath = data.getStringExtra("RESULT_PATH");
				
				try
				{
					// A trailing "/" lets ".nomedia" and later file names land inside the folder,
					// so "/sdcard/Rec" becomes "/sdcard/Rec/"; an empty path makes substring
					// throw, and that case is only printed.
					if(!filePath.substring(filePath.length()-1, filePath.length()).equals("/"))
					{
						filePath = filePath + "/";
						AppHelper.debugLog();
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
				File file = new File(filePath);
				// The folder is created only when it is missing or is not a directory.
				if (!file.exists() || !file.isDirectory())
				{
					try
					{
						// mkdirs reports failure by returning false, which is thrown here, so either
						// failure shows the toast and aborts.
						if (!file.mkdirs())
							throw new IOException(filePath);
					}
					catch(Exception e)
					{
						Toast.makeText(getBaseContext(), getString(R.string.failed_to_create_directory), Toast.LENGTH_LONG).show();
						return;
					}
				}
				// A ".nomedia" file stops the Android media scanner from indexing the recordings;
				// failing to create it is only printed.
				File noMediaFile = new File(filePath + ".nomedia");
				if(!noMediaFile.exists())
				{
					try
					{
						noMediaFile.createNewFile();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				Editor edit = prefs.edit();
				// The path is saved only after the folder exists.
				edit.putString("path", filePath);
				edit.commit();
				
				updateStoragePathSummary();
				
				AppHelper.refreshRecordings();
			}
		}
		// Request code 2 only refreshes the Dropbox link summary.
		if(requestCode == 2)
		{
			AppHelper.debugLog();
	
			refreshDropboxLink();
		}
		if (requestCode == 3)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				// The drawn pattern's characters are stored as a string, which replaces the "none"
				// marker and locks the screen.
				char[] pattern = data.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN);
				String stringPattern = new String(pattern);
				AppHelper.debugLog();
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				Editor edit = prefs.edit();
				edit.putString("pattern", stringPattern);
				edit.commit();
				passwordPref.setTitle(R.string.locked);
				if (Build.VERSION.SDK_INT >= 11)
				{
					passwordPref.setIcon(R.drawable.ic_preference_lock);
				}
			}
			else
			{
				// Any result other than OK, including cancel, stores "none" and clears the lock.
				AppHelper.debugLog();
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				Editor edit = prefs.edit();
				edit.putString("pattern", "none");
				edit.commit();
				passwordPref.setTitle(R.string.unlocked);
				if (Build.VERSION.SDK_INT >= 11)
				{
					passwordPref.setIcon(R.drawable.ic_preference_unlock);
				}
			}
		}
		if(requestCode == 4)
		{
			if(resultCode == Activity.RESULT_OK)
			{
				// The picked folder's DriveId is saved as an encoded string before the client is
				// checked, so it is kept even when no metadata can be fetched.
				DriveId driveId = (DriveId)data.getParcelableExtra("response_drive_id");
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
				Editor edit = prefs.edit();
				edit.putString(getString(R.string.PREF_DRIVE_PATH), driveId.encodeToString());
				edit.commit();
				AppHelper.debugLog();
				if(driveClient == null)
				{
					AppHelper.debugLog();
					return;
				}
				if(!driveClient.isConnected())
				{
					AppHelper.debugLog();
					return;
				}
				// Metadata is requested only with an existing, connected client;
				// DriveMetadataCallback handles the result.
				Drive.DriveApi.getFile(driveClient, driveId).getMetadata(driveClient).setResultCallback(new DriveMetadataCallback(this));
			}
		}
		// Request code 5 retries the Drive connection after an OK result.
		if(requestCode == 5 && resultCode == Activity.RESULT_OK)
		{
			driveClient.connect();
		    //initiate the connection
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		if(AppHelper.serviceRunning)
		{
			Intent recordingServiceIntent = new Intent(this, RecordingService.class);
			// Binds only while the service is flagged as running; BIND_AUTO_CREATE creates it if
			// needed.
			bindService(recordingServiceIntent, serviceConnection, BIND_AUTO_CREATE);
		}
		
		Ini.instance.logScreen("Preferences");
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Unbinds only when bound, since unbinding a connection that is not bound throws.
		if(isServiceBound)
		{
			unbindService(serviceConnection);
			isServiceBound = false;
		}
	}
	
	private void refreshDropboxLink()
	{
		AppHelper.debugLog();
		// A linked account is checked by DropboxLinkRunnable on its own thread, keeping network
		// work off the UI thread; an unlinked one clears the summary.
		if(((AndroidAuthSession)dropboxApi.getSession()).isLinked())
		{
			Thread dropboxLinkThread = new Thread(new DropboxLinkRunnable(this));
			dropboxLinkThread.start();
		}
		else
		{
			dropboxLinkPref.setSummary("");
		}
	}

	@Override
	public final void onFilesCounted(String numberOfDeletingFiles)
	{
		AppHelper.debugLog();
		// The count arrives as a string and is parsed; above zero the user confirms deletion, with
		// the count formatted into the message, and at zero only an OK dialog appears.
		int numberToDelete = Integer.valueOf(numberOfDeletingFiles);	
		if(numberToDelete > 0)
		{
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(Preferences.this);
			alertDialog.setIcon(R.drawable.ic_alert)
			.setTitle(R.string.delete)
			.setMessage(String.format(getString(R.string.are_you_sure_you_want_to_delete_files_in_folder), numberOfDeletingFiles))
			.setPositiveButton(R.string.delete, new DeleteConfirmClickListener(this))
			.setNegativeButton(R.string.cancel, new CancelClickListener(this))
			.create()
			.show();
		}
		else
		{
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(Preferences.this);
			alertDialog.setIcon(R.drawable.ic_alert)
			.setTitle(R.string.delete)
			.setMessage(getString(R.string.nothing_to_delete))
			.setPositiveButton(R.string.ok, new OkClickListener(this))
			.create()
			.show();
		}
	}
	
	private void updateStoragePathSummary()
	{
		final String[] storageType = AppHelper.getContext().getResources().getStringArray(R.array.storageType);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppHelper.getContext());
		// The stored storage type indexes the storageType label array, so "2" picks the third
		// label, which is followed by a newline and the current path.
		int currenStorageType = Integer.valueOf(prefs.getString("storageType", "1"));
		String currentPath = prefs.getString("path", AppHelper.getDefaultPath());
		storageTypePref.setSummary(storageType[currenStorageType] + "\n" + currentPath);
		// Each summary update also refreshes the recording list, as the storage location may have
		// changed.
		AppHelper.refreshRecordings();
	}
}
