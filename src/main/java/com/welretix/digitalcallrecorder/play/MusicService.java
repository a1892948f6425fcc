/*
 * Owns at most one MediaPlayer for the recording last handed over, driven by start intents (load,
 * toggle, stop) and by direct calls through LocalBinder. load, play, pause, stop and release move
 * the public state field between STOPPED, PREPARED and PLAYING, and outside load keep mediaPlayer
 * null while STOPPED. While playing, the service runs in the foreground with a notification;
 * pause, completion, stop and errors drop the foreground state. Load and playback failures are
 * reported only through stopRequested.
 */
package com.welretix.digitalcallrecorder.play;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.KeyEvent;

import com.welretix.digitalcallrecorder.R;

import unnamed.MediaButtonHelper;

/**
 * Plays the one recording AudioPlayer hands over with ACTION_URL. AudioPlayer binds to it and polls
 * state, mediaPlayer and stopRequested every 500 ms. Everything runs on the main thread.
 */
public class MusicService extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    /**
     * The same id serves every startForeground call, so each play replaces the earlier
     * notification rather than adding one.
     */
    private static final int NOTIFICATION_ID = 8524;

    /**
     * PREPARED covers every loaded state that is not playing: just prepared, paused and completed.
     * AudioPlayer reads the position and duration only in PREPARED and PLAYING, so a pause from a
     * headset key (which AudioPlayer does not see) keeps its bar and saved duration right.
     */
    public enum PlaybackState {
        STOPPED,
        PREPARED,
        PLAYING
    }

    public final class LocalBinder extends Binder {
        public MusicService getService() {
            // Hands back the service object itself, which only a client in the same process can
            // use.
            return MusicService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    /** Null while STOPPED. */
    public MediaPlayer mediaPlayer;
    public PlaybackState state = PlaybackState.STOPPED;
    /** Set when the file cannot be prepared or played; AudioPlayer then shows its error dialog. */
    public boolean stopRequested = false;
    /** The last file handed over; stop() keeps it so that play() can load it again. */
    private Uri uri;
    private String name;
    private String comment;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY, here and at the end, means the system does not recreate the service
        // after killing it unless start intents are pending.
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        if (action.equals(getString(R.string.ACTION_URL))) {
            name = intent.getStringExtra("name");
            comment = intent.getStringExtra("comment");
            boolean play = intent.getBooleanExtra("play", false);
            // A reload after a rename or lock is the same recording under a new name, so it
            // resumes where the old one stood.
            int position = 0;
            // Example: the old file stands at 42000 ms, the reload has play false and the new file
            // lasts 90000 ms, so it reopens at 42000; had the new file been shorter than 42000 ms,
            // it would stay at its start.
            if (!play && mediaPlayer != null && state != PlaybackState.STOPPED) {
                position = mediaPlayer.getCurrentPosition();
            }
            load(intent.getData());
            // Null here means load failed; stopRequested is already set and nothing more is done.
            if (mediaPlayer != null) {
                if (play) {
                    play();
                } else if (position > 0 && position < mediaPlayer.getDuration()) {
                    mediaPlayer.seekTo(position);
                }
            }
        } else if (action.equals(getString(R.string.ACTION_TOGGLE_PLAYBACK))) {
            if (state == PlaybackState.PLAYING) {
                pause();
            } else {
                // From STOPPED this goes through play, which reloads the last file.
                play();
            }
        } else if (action.equals(getString(R.string.ACTION_STOP))) {
            stop();
        }
        return START_NOT_STICKY;
    }

    /**
     * Releases the current player and prepares a new one for the file, paused at its start. The
     * files are local, so it prepares synchronously.
     */
    private void load(Uri fileUri) {
        // Releasing first keeps a single player alive, so the old file's player never runs beside
        // the new one.
        release();
        uri = fileUri;
        // Cleared for each new file so an earlier failure does not report an error for this one.
        stopRequested = false;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            mediaPlayer.setDataSource(getApplicationContext(), fileUri);
            mediaPlayer.prepare();
            // state changes only after prepare succeeds; a failure leaves it STOPPED through
            // release.
            state = PlaybackState.PREPARED;
        } catch (Exception e) {
            e.printStackTrace();
            release();
            // uri is kept after the failure, so a later play() tries this file again.
            stopRequested = true;
        }
    }

    /**
     * Starts or resumes playback. After stop() the last file is loaded again first.
     */
    public void play() {
        if (mediaPlayer == null) {
            if (uri == null) {
                return;
            }
            load(uri);
            if (mediaPlayer == null) {
                return;
            }
        }
        // Calling play while already playing neither restarts the file nor posts a second
        // notification.
        if (state == PlaybackState.PLAYING) {
            return;
        }
        mediaPlayer.start();
        state = PlaybackState.PLAYING;
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Registered on every start so that headset keys reach MediaButtonReceiver while this file
        // plays.
        MediaButtonHelper.registerMediaButtonReceiver(audioManager,
                new ComponentName(this, MediaButtonReceiver.class));
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    public void pause() {
        if (state == PlaybackState.PLAYING) {
            mediaPlayer.pause();
            state = PlaybackState.PREPARED;
        }
        // Runs even when nothing was playing, so a pause from STOPPED or PREPARED still removes
        // the notification and foreground state.
        stopForeground(true);
    }

    /**
     * Releases the player. The service keeps running until it is stopped or unbound.
     */
    public void stop() {
        release();
        stopForeground(true);
    }

    public void seekTo(int ms) {
        // Ignored while STOPPED, since there is no player to seek.
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(ms);
        }
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Always ends STOPPED, even when there was no player.
        state = PlaybackState.STOPPED;
    }

    /**
     * Leaves the player PREPARED at 1 ms, the position AudioPlayer takes for the end of playback.
     * A later play() starts over from there.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        state = PlaybackState.PREPARED;
        mp.seekTo(1);
        // The notification goes with the foreground state, since nothing is playing.
        stopForeground(true);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        release();
        stopRequested = true;
        stopForeground(true);
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion;
        // the player is already released and nulled by then.
        return true;
    }

    @Override
    public void onDestroy() {
        // stop releases the player first; the receiver registration is then removed, since play
        // leaves it in place after pause and stop.
        stop();
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.unregisterMediaButtonEventReceiver(new ComponentName(this, MediaButtonReceiver.class));
        super.onDestroy();
    }

    /**
     * Shown while playing: the contact name (or the app name) and the comment. A tap brings the
     * app back as the launcher would.
     */
    private android.app.Notification buildNotification() {
        Intent launch = new Intent(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        launch.setPackage(getPackageName());
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // With FLAG_UPDATE_CURRENT the one PendingIntent with request code 0 is reused and
        // refreshed on each build.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT);
        // An empty or null contact name falls back to the app name.
        String title = (name != null && !name.isEmpty()) ? name : getString(R.string.app_name);
        return new NotificationCompat.Builder(this, "playback")
                .setSmallIcon(R.drawable.ic_play_arrow_white_24dp)
                .setContentTitle(title)
                .setContentText(comment)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

    /**
     * Receives the headset hook and play/pause keys once play() has registered it with the
     * AudioManager, and toggles playback. Declared in the manifest for Intent.ACTION_MEDIA_BUTTON.
     */
    public static class MediaButtonReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                return;
            }
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only key-down events count, so one press toggles once rather than once for down and
            // once for up.
            if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
                return;
            }
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                Intent toggle = new Intent(context, MusicService.class);
                toggle.setAction(context.getString(R.string.ACTION_TOGGLE_PLAYBACK));
                try {
                    // The toggle goes through onStartCommand like any other start intent.
                    context.startService(toggle);
                } catch (IllegalStateException e) {
                    // From Android O a paused player in the background may not be started by a
                    // receiver; the key is then ignored.
                    e.printStackTrace();
                }
            }
        }
    }
}
