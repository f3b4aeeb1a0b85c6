/*
 * Runs the soundboard player on top of AudioService. onStartCommand turns each soundboard action
 * string into a call on the base playback methods, and the action getters hand the same strings
 * back out. Audio focus is requested and abandoned through focusListener, using a cached
 * AudioFocusRequest on API 26 and up and the music stream below that, and focusState records the
 * outcome. From onCreate to onDestroy, a receiver watches for the output becoming noisy and pauses
 * playback through the same command path.
 */
package com.melnolin.hasansadik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * Built lazily by getFocusRequest and then reused, so the object used to abandon focus is the
     * same one used to request it.
     */
    protected AudioFocusRequest focusRequest = null;

    // Pauses playback when the audio output is about to become noisy (e.g. headphones unplugged)
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.media.AUDIO_BECOMING_NOISY")) {
                // The intent is never broadcast; it goes straight to this instance's
                // onStartCommand, whose PAUSE branch calls pause(true).
                Intent intentPause = new Intent("com.melnolin.hasansadik.soundboard.action.PAUSE", null, context, AudioService.class);
                intentPause.putExtra("com.melnolin.hasansadik.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(intentPause, 0, 0);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    final void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= 26) {
            // Asks only when focus is not already held and a listener exists; focusState changes
            // only if the request is granted, so a refused request is tried again on the next
            // call.
            if (this.focusState != FocusState.Focused && this.focusListener != null && this.focusListener.requestFocus(getFocusRequest())) {
                this.focusState = FocusState.Focused;
            }
        } else if (this.focusState != FocusState.Focused && this.focusListener != null && this.focusListener.requestFocus(AudioManager.STREAM_MUSIC)) {
            this.focusState = FocusState.Focused;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Registered on the application context and undone in onDestroy; a failed registration
            // is ignored, and the service then runs without noisy-output pausing.
            getApplicationContext().registerReceiver(noisyReceiver,new IntentFilter("android.media.AUDIO_BECOMING_NOISY"));
        } catch (Exception e) {
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Once the player is prepared, mark it playing, show the title with the playing label in
        // the notification, then start progress updates.
        setPlayerState(AudioService.PlayerState.Playing);
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlaybackUpdates();
    }

    @Override
    protected final void onCompletion() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Any exception is swallowed, such as the one raised when the receiver was never
            // registered because onCreate's registration failed.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    protected final void onBufferingUpdate() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an action not listed here, does nothing; START_NOT_STICKY keeps the
        // system from recreating the service after it is killed.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.melnolin.hasansadik.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.melnolin.hasansadik.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.melnolin.hasansadik.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.melnolin.hasansadik.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.melnolin.hasansadik.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.melnolin.hasansadik.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.melnolin.hasansadik.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.melnolin.hasansadik.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    final void releaseAudioFocus() {
        if (Build.VERSION.SDK_INT >= 26) {
            // Mirrors requestAudioFocus: focus is abandoned only while held, and the state returns
            // to NoFocus only if abandoning succeeds.
            if (this.focusState == FocusState.Focused && this.focusListener != null && this.focusListener.abandonFocus(getFocusRequest())) {
                this.focusState = FocusState.NoFocus;
            }
        } else if (this.focusState == FocusState.Focused && this.focusListener != null && this.focusListener.abandonFocus()) {
            this.focusState = FocusState.NoFocus;
        }
    }

    @Override
    protected final void onSeekComplete() {
    }

    @Override
    protected final void onStopped() {
    }

    @Override
    protected final void onTitleChanged(String title) {
    }

    @Override
    protected final void onTrackProgress(String title, long position) {
    }

    @Override
    final void play(Intent intent) {
        // Restart the current sound from the beginning if it is already playing
        if (this.playerState == PlayerState.Playing && this.controls != null && this.controls.isCommandSupported(MediaControls.Command.SEEK_TO)) {
            this.controls.seekTo(0);
        }
        super.play(intent);
    }

    @Override
    final int getForegroundType() {
        // Returned to the base class as this service's foreground service type.
        return ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
    }

    @Override
    final int getPlayerType() {
        return 2;
    }

    @Override
    public final String getPlayAction() {
        // Each action getter returns the exact string onStartCommand compares against, so intents
        // built from it reach the matching branch.
        return "com.melnolin.hasansadik.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.melnolin.hasansadik.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.melnolin.hasansadik.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.melnolin.hasansadik.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.melnolin.hasansadik.soundboard.action.REWIND";
    }

    @Override
    final AudioFocusRequest getFocusRequest() {
        if (this.focusRequest == null) {
            // Transient gain that lets other apps duck, accepts a delayed grant and pauses instead
            // of ducking. The listener is captured when the request is built; the two focus
            // methods here call this only after checking that focusListener is non-null.
            this.focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(this.focusListener)
                    .build();
        }
        return this.focusRequest;
    }
}
