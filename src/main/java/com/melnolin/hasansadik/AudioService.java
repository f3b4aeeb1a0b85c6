/*
 * Plays a Playlist entry or a single URL through one MediaPlayer created once and reset for each
 * track, and reports title, state, position and errors as local broadcasts. play, skip, rewind and
 * track completion lead to playItem, which picks a downloaded cache file, an asset or the remote
 * URI, then to prepare, which resets the player and calls prepareAsync; onPrepared is left to the
 * subclass. playerState changes only through setPlayerState, which also drives the player.
 * Subclasses supply focus handling, action strings and the progress, title, completion and stop
 * hooks.
 */
package com.melnolin.hasansadik;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnBufferingUpdateListener {

    enum PlayerState {
        Stopped, Preparing, Playing, Paused
    }

    enum FocusState {
        NoFocus, Focused
    }

    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * Set in onCreate and cleared in onDestroy; while null, the static playlist callbacks do
     * nothing.
     */
    private static AudioService running;

    /**
     * Milliseconds applied by setPlayerState on the first start after preparation, only when
     * resumeRequested is true.
     */
    int startPosition = 0;
    FocusState focusState = FocusState.NoFocus;
    FocusListener focusListener;
    PlayerState playerState = PlayerState.Stopped;
    MediaControls controls;

    private Playlist playlist;
    private AudioItem currentItem;
    private String title = "";
    private boolean resumeRequested;
    /**
     * True when the current item plays from its downloaded copy, which makes isStreaming false
     * even for a web URI.
     */
    private boolean playingCachedFile;
    private MediaPlayer player;
    private LocalBroadcastManager broadcaster;
    /**
     * Main looper, so playbackUpdater runs on the main thread whoever posts it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Once the state leaves Playing the next run stops rescheduling; pause, stop, prepare and
     * onDestroy also remove any pending run.
     */
    private final Runnable playbackUpdater = new Runnable() {
        @Override
        public void run() {
            if (playerState == PlayerState.Playing) {
                onTrackProgress(title, player.getCurrentPosition());
                broadcastPosition();
                handler.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * A service that already has a playlist keeps it, so these callbacks never replace the list
     * being played.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        if (running != null && running.playlist == null) {
            running.setPlaylist(playlist);
        }
    }

    static void onPlaylistExpanded(Playlist playlist) {
        if (running != null && running.playlist == null) {
            running.setPlaylist(playlist);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        focusListener = new FocusListener((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        // Channels exist from API 26, where updateNotification posts to CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // playerState is left unchanged here, so a pending update must be removed before the
        // player is released and nulled, or it would call getCurrentPosition on null.
        handler.removeCallbacks(playbackUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        releaseAudioFocus();
        running = null;
        super.onDestroy();
    }

    /**
     * TRACK_INDEX defaults to the current index. A Paused player on the same track, matched by
     * URI, resumes without preparing; a Stopped player or a different track prepares the item; the
     * same track while Preparing or Playing is left alone.
     */
    void play(Intent intent) {
        if (playlist == null) {
            return;
        }
        int index = intent.getIntExtra("com.example.audioapp.extra.TRACK_INDEX", playlist.getCurrentIndex());
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        if (playerState == PlayerState.Paused && AudioItem.matches(item, currentItem)) {
            setPlayerState(PlayerState.Playing);
            updateNotification(title);
            startPlaybackUpdates();
        } else if (playerState == PlayerState.Stopped || !AudioItem.matches(item, currentItem)) {
            playItem(item);
        }
    }

    void playUrl(Intent intent) {
        // With currentItem null, onCompletion stops instead of advancing and isStreaming is false;
        // the URL skips asset and cache lookup and cannot seek.
        currentItem = null;
        prepare(intent.getStringExtra("com.example.audioapp.extra.TITLE"), null, intent.getDataString(), false);
    }

    /**
     * Only acts while Playing. The notification goes but the service stays; the focus listener
     * passes false to keep its focus request.
     */
    void pause(boolean releaseFocus) {
        if (playerState == PlayerState.Playing) {
            handler.removeCallbacks(playbackUpdater);
            setPlayerState(PlayerState.Paused);
            stopForeground(true);
            if (releaseFocus) {
                releaseAudioFocus();
            }
        }
    }

    void pauseIfPlaying() {
        pause(true);
    }

    void playIfPaused(Intent intent) {
        if (playerState == PlayerState.Paused) {
            play(intent);
        }
    }

    void skip() {
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
            playItem(playlist.getCurrentItem());
        }
    }

    void rewind() {
        if (playlist != null && playlist.moveToPrevious()) {
            playItem(playlist.getCurrentItem());
        }
    }

    /**
     * reset rather than release keeps the player for reuse; stopSelf leads to onDestroy, which
     * releases it.
     */
    void stop() {
        handler.removeCallbacks(playbackUpdater);
        if (player != null) {
            player.reset();
        }
        setPlayerState(PlayerState.Stopped);
        stopForeground(true);
        releaseAudioFocus();
        onStopped();
        stopSelf();
    }

    private void playItem(AudioItem item) {
        currentItem = item;
        String path = item.uri;
        // The folder prefix applies only to asset loading; cache lookup and remote URL use
        // item.uri as is. Example: folder songs and uri a.mp3 open asset songs/a.mp3.
        if (playlist.folder != null && playlist.folder.length() > 0) {
            path = playlist.folder + "/" + path;
        }
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        String cachedPath = cache != null && cache.isCached(item.uri) ? cache.getPath(item.uri) : "";
        // The cached copy is used only if the map marks it downloaded and the file exists;
        // otherwise item.uri plays, and live streams get no seeking.
        playingCachedFile = cachedPath.length() > 0 && new File(cachedPath).exists();
        prepare(item.title, item.isAsset() ? path : null, playingCachedFile ? cachedPath : item.uri, !item.type.isLiveStream());
    }

    private void prepare(String newTitle, String assetPath, String url, boolean canSeek) {
        handler.removeCallbacks(playbackUpdater);
        title = newTitle != null ? newTitle : "";
        onTitleChanged(title);
        // These broadcasts precede opening the source, so listeners hear of the track even if
        // opening fails.
        Intent textIntent = new Intent("com.example.audioapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("com.example.audioapp.extra.NOW_PLAYING_TEXT", title);
        broadcaster.sendBroadcast(textIntent);
        broadcaster.sendBroadcast(new Intent("com.example.audioapp.broadcast.TRACK_CHANGED"));
        // Later calls reset the player to the idle state setDataSource needs.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnSeekCompleteListener(this);
            player.setOnBufferingUpdateListener(this);
        } else {
            player.reset();
        }
        controls = new MediaControls(player, canSeek);
        try {
            if (assetPath != null) {
                try (AssetFileDescriptor afd = getAssets().openFd(assetPath)) {
                    // setDataSource(AssetFileDescriptor) exists from API 24; older versions pass
                    // the descriptor with the asset's offset and length.
                    if (Build.VERSION.SDK_INT >= 24) {
                        player.setDataSource(afd);
                    } else {
                        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    }
                }
            } else {
                player.setDataSource(url);
            }
            if (Build.VERSION.SDK_INT >= 21) {
                player.setAudioAttributes(getAudioAttributes());
            }
            // Set before prepareAsync so setPlayerState's resume check sees Preparing when the
            // prepared player starts.
            setPlayerState(PlayerState.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    /**
     * Playing requests focus, seeks on a requested resume, then starts; Paused pauses; Stopped and
     * Preparing change only the field. Every call broadcasts STATE_CHANGED with the state name and
     * player type.
     */
    void setPlayerState(PlayerState state) {
        if (state == PlayerState.Playing) {
            requestAudioFocus();
            // This reads the old state, so it must precede the assignment below; resuming from
            // Paused never seeks.
            if (playerState == PlayerState.Preparing && resumeRequested) {
                player.seekTo(startPosition);
            }
            player.start();
        } else if (state == PlayerState.Paused) {
            player.pause();
        }
        playerState = state;
        Intent intent = new Intent("com.example.audioapp.broadcast.STATE_CHANGED");
        intent.putExtra("com.example.audioapp.extra.STATE", state.name());
        intent.putExtra("com.example.audioapp.extra.PLAYER_TYPE", getPlayerType());
        broadcaster.sendBroadcast(intent);
    }

    void startPlaybackUpdates() {
        // Removing before posting keeps one update chain; two would report twice a second.
        handler.removeCallbacks(playbackUpdater);
        handler.post(playbackUpdater);
    }

    private void broadcastPosition() {
        Intent intent = new Intent("com.example.audioapp.broadcast.POSITION_CHANGED");
        intent.putExtra("com.example.audioapp.extra.SEEK_POSITION", player.getCurrentPosition());
        broadcaster.sendBroadcast(intent);
    }

    void updateNotification(String text) {
        // Each call replaces the foreground notification under the same id; from API 29 the
        // subclass's foreground type is passed too.
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        Notification notification = builder.setContentTitle(text)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .build();
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION_ID, notification, getForegroundType());
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        onCompletion();
        // A playUrl track, a missing playlist or moveToNext returning false ends in stop.
        if (currentItem != null && playlist != null && playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED)) {
            playItem(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Every error gets the same track_does_not_exist message after stop. Returning true marks
        // it handled, so MediaPlayer does not also call onCompletion.
        stop();
        Intent intent = new Intent("com.example.audioapp.broadcast.ERROR");
        intent.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", getString(R.string.track_does_not_exist));
        broadcaster.sendBroadcast(intent);
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        onSeekComplete();
        broadcastPosition();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        onBufferingUpdate();
    }

    final PlayerState getState() {
        return playerState;
    }

    final Playlist getPlaylist() {
        return playlist;
    }

    final void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    final void setResumeRequested(boolean resumeRequested) {
        this.resumeRequested = resumeRequested;
    }

    final int getCurrentPosition() {
        // Both give -1 while Preparing or Stopped.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    final int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    final boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    final boolean isPrepared() {
        return playerState == PlayerState.Playing || playerState == PlayerState.Paused;
    }

    final boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    final boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    final boolean isStreaming() {
        return currentItem != null && currentItem.hasWebUri() && !playingCachedFile;
    }

    final String getNowPlayingText() {
        return title;
    }

    final String getTitle() {
        return title;
    }

    final AudioItem getCurrentItem() {
        return currentItem;
    }

    final void seekTo(int position) {
        // Ignored before preparation and whenever controls reports SEEK_TO unsupported.
        if (isPrepared() && controls.isCommandSupported(MediaControls.Command.SEEK_TO)) {
            controls.seekTo(position);
        }
    }

    final void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is dropped and getRepeatMode reports OFF.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    final Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    final Playlist.PlaylistOrder getShuffleMode() {
        return playlist != null ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    public String getNextAction() {
        return getSkipAction();
    }

    public String getPreviousAction() {
        return getRewindAction();
    }

    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();

    abstract void requestAudioFocus();

    abstract void releaseAudioFocus();

    abstract AudioFocusRequest getFocusRequest();

    abstract int getForegroundType();

    abstract int getPlayerType();

    protected abstract void onCompletion();

    protected abstract void onBufferingUpdate();

    protected abstract void onSeekComplete();

    protected abstract void onStopped();

    protected abstract void onTitleChanged(String title);

    protected abstract void onTrackProgress(String title, long position);

    /**
     * Only the stream-type overloads register this listener; with an AudioFocusRequest, changes go
     * to the listener that request was built with.
     */
    class FocusListener implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager;

        FocusListener(AudioManager audioManager) {
            this.audioManager = audioManager;
        }

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Gain records the state without resuming. Every loss code, transient and duckable
            // too, is negative and pauses while keeping the focus request.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.Focused;
            } else if (focusChange < 0) {
                focusState = FocusState.NoFocus;
                pause(false);
            }
        }
    }
}
