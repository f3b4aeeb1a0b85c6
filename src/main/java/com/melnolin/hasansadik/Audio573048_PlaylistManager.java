/*
 * Runs playlist work as an IntentService: loading a playlist from a file, expanding the current
 * playlist with tracks from string-array resources, and saving it. Results go out as local
 * broadcasts. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so the static getStatus, isLoading, isExpanding and isSaving can report the
 * last run from outside the service. The static currentPlaylist carries a playlist across intents
 * and instances. An expand or save therefore needs it to have been set by a prior load, a prior
 * expand or setCurrentPlaylist. Cancellation arrives through onStartCommand on the main thread and
 * is seen by the worker through volatile flags.
 */
package com.melnolin.hasansadik;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio573048_PlaylistManager extends IntentService {
	
	/**
	 * This prefix is shared by the action and broadcast names and exposed through getActionPrefix;
	 * the extra keys use a separate prefix.
	 */
	private static final String ACTION_PLAYLIST_PREFIX = "com.example.audioplayer.Audio573048.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PLAYLIST_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PLAYLIST_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PLAYLIST_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PLAYLIST_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PLAYLIST_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PLAYLIST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PLAYLIST_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PLAYLIST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = ACTION_PLAYLIST_PREFIX + "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.example.audioplayer.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.example.audioplayer.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The static field outlives each service instance. It is replaced only after a successful load
	 * or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the IntentService worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
	 */
	private LocalBroadcastManager localBroadcaster;
	
	public Audio573048_PlaylistManager() {
		super("Audio573048_PlaylistManager");
	}
	

	/**
	 * Creates an intent for this service to perform action ACTION_LOAD with the given file,
	 * accepting a playlist of any age.
	 * @param context The caller's context
	 * @param filename Path to the local playlist file
	 * @see AudioService
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The intent is made explicit by naming this class. A max age of 0 tells loadPlaylist to
		// accept a playlist of any age.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio573048_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null without changing the status if the loader ends cancelled or FAILED, so the
	 * LOADING status set by onHandleIntent remains.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The current time is taken before the load, so the time spent reading the file
				// does not count toward the playlist's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (! (playlistLoader.isCancelled() || playlistLoader.state == Playlist.PlaylistLoader.State.FAILED)) {
					long playlistAgeMillisecs = now - playlistLoader.timestamp;
					// A max age of 0 or less accepts any age. Otherwise the age must fall within
					// 0..maxAge. Example: with the 24-hour default, a file stamped 2 hours ago is
					// FRESH, while one stamped in the future (negative age) is STALE.
					if (maxAgeMillisecs <= 0L || playlistAgeMillisecs >= 0L && playlistAgeMillisecs <= maxAgeMillisecs) {
						playlist = new Playlist(playlistLoader,this);
						
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e) {
				 setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				 setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/** Static method that checks a shared preference that stores the status of
	 * this service's last run.
	 * @param contextWrapper Caller's context
	 * @return PlaylistStatus indicating the status of the last-run instance of
	 * this service
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preference file name must match the one putStatus writes, otherwise the static
		// queries would always see UNKNOWN.
		SharedPreferences sessionPrefs = contextWrapper.getSharedPreferences(
			"com.example.audioplayer.Audio573048.PlaylistManager",
			Context.MODE_PRIVATE
		);
		if (sessionPrefs != null) {
			// When no status has ever been stored, UNKNOWN is returned.
			if (sessionPrefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(
					sessionPrefs.getString(
						"STATUS",
						PlaylistStatus.UNKNOWN.name()
					)
				);
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PLAYLIST_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty name fails right away with ERROR_SAVING and an error
	 * broadcast carrying the name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The save reuses the playlistLoader field, which is why onDestroy skips cancelling the
		// loader while the status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) return;
		
		try {
			playlistLoader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}


	/**
	 * Keeps the in-memory and persisted copies together. broadcastError reads the field, so the
	 * status must be set before an error is broadcast.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcaster.sendBroadcast(playlistSavedIntent);
	}

	private void putStatus(String extra, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(
			"com.example.audioplayer.Audio573048.PlaylistManager",
			Context.MODE_PRIVATE
		);
        if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	        	editor.putString(extra, value.name());
	        	// commit writes synchronously, so a later getStatus call already sees the new
	        	// value.
	        	editor.commit();
	        }
        }
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent errorBroadcastIntent = new Intent();
    	errorBroadcastIntent.setAction(BROADCAST_ERROR);
    	errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	errorBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) errorBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	if (playlistId != null) errorBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	localBroadcaster.sendBroadcast(errorBroadcastIntent);
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}


	/**
	 * isLoading and isSaving both also report true while expanding.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus s = getStatus(contextWrapper);
		return (s == PlaylistStatus.LOADING || 
			s == PlaylistStatus.EXPANDING
		);
	}


	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus s = getStatus(contextWrapper);
		return (s == PlaylistStatus.SAVING || 
			s == PlaylistStatus.EXPANDING
		);
	}


	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is cancelled only if it is still pending or running and no save is in
		// progress.
		if (	 
			status != PlaylistStatus.SAVING &&
			this.playlistLoader != null &&
			(	
				playlistLoader.state == Playlist.PlaylistLoader.State.PENDING ||
				playlistLoader.state == Playlist.PlaylistLoader.State.RUNNING
			)
		) {
			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (this.playlistExpander != null &&
			(	
				playlistExpander.state == Playlist.PlaylistBuilder.State.PENDING ||
				playlistExpander.state == Playlist.PlaylistBuilder.State.RUNNING
			)
		) this.playlistExpander.cancel();
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, the max age defaults to 24 hours in milliseconds.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				if (filename != null && ! "".equals(filename)) {
					Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// If any cancellation flag is set, the result is reported as CANCELLED_LOADING
					// even when a playlist was read, and currentPlaylist is left unchanged.
					if ((! cancelled) && 
						(playlistLoader == null || ! playlistLoader.isCancelled()) &&
						(playlistExpander == null || ! playlistExpander.isCancelled())
					) {
						if(newPlaylist != null) {
				    		if (newPlaylist != null) {
								Intent successBroadcastIntent = new Intent();
						    	successBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						    	successBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    	currentPlaylist = newPlaylist;
						    	successBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
						    	successBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						    	localBroadcaster.sendBroadcast(successBroadcastIntent);
						    }
				    	}
						else {
							// The NOT_LOADED broadcast carries the status loadPlaylist left
							// behind: NOT_FOUND, STALE, ERROR_LOADING, or still LOADING when the
							// loader failed or was cancelled.
							Intent errorBroadcastIntent = new Intent();
				    		errorBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				    		errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    		errorBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
				    		errorBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
				    		localBroadcaster.sendBroadcast(errorBroadcastIntent);
						}
					}
					else {
			    		setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
		    else if (ACTION_EXPAND.equals(action)) {
		    	setStatus(PlaylistStatus.EXPANDING);
		    	Playlist newPlaylist = null; 
		    	// The expand works from a snapshot of the shared playlist, so a concurrent
		    	// setCurrentPlaylist does not change it midway.
		    	Playlist basePlaylist = currentPlaylist;
		    	if (basePlaylist == null) {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);
		    		return;
		    	}
		    	String playlistId = basePlaylist.id;
				// All four resource ids are read from the intent and default to 0 when absent.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving after the expand. A null filename does not,
				// and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		    	if (cancelled) {
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    		broadcastError(null, basePlaylist.id);
		    	}
		    	else if (basePlaylist != null) {
		    		Resources resources = getResources();
		    		if (resources != null) {
		    			playlistExpander = new Playlist.PlaylistBuilder(basePlaylist.id,basePlaylist.title);
					    if (playlistExpander != null) {
						    String[] fileList = resources.getStringArray(filesResId);
						    String[] titleList = resources.getStringArray(titlesResId);
						    String[] descriptionList = resources.getStringArray(descriptionsResId);
						    String[] trackTypeList = resources.getStringArray(trackTypesResId);
					    	// The new builder carries over the base playlist's id, title, creator,
					    	// annotation, info and image, so the expanded playlist keeps its
					    	// identity.
					    	playlistExpander.creator = basePlaylist.creator;
				    		playlistExpander.annotation = basePlaylist.annotation;
					    	playlistExpander.info = basePlaylist.info;
					    	playlistExpander.image = basePlaylist.image;
					    	newPlaylist = 
					    		playlistExpander
					    			.addTracks(fileList, titleList, descriptionList, trackTypeList)
					    			.build()
					    			;
						}
					}
		    	}
		    	// Cancellation is checked again after build, so a cancel arriving during the build
		    	// discards the result.
		    	if (playlistExpander != null && playlistExpander.isCancelled()) {
		    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, playlistId);
		    		return;
		    	}
		    	// On success, AudioService is told first, then currentPlaylist is replaced and the
		    	// EXPANDED broadcast is sent. The optional save runs last, and its own status
		    	// overwrites EXPANDED.
		    	if(newPlaylist != null) {
		    		setStatus(PlaylistStatus.EXPANDED);
		    		AudioService.onPlaylistExpanded(newPlaylist);
		    		if (newPlaylist != null) {
						Intent successBroadcastIntent = new Intent();
				    	successBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				    	successBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	currentPlaylist = newPlaylist;
				    	successBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
				    	localBroadcaster.sendBroadcast(successBroadcastIntent);
				    }
		    		if (saveAfterExpanding) savePlaylist(newPlaylist, filename);
		    	}
				else {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, playlistId);
				}
		    }
		    else if (ACTION_SAVE.equals(action)) {
		    	// savePlaylist sets its own final status, either SAVED or ERROR_SAVING.
		    	setStatus(PlaylistStatus.SAVING);
		    	String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	savePlaylist(currentPlaylist, filename);
		    }
		    else if (ACTION_CANCEL.equals(action)) {
		    }
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
	    	// A cancel is acted on here, on the main thread, so it reaches a worker that is busy
	    	// with an earlier intent. super still queues the intent, but onHandleIntent does
	    	// nothing with ACTION_CANCEL.
	    	if (ACTION_CANCEL.equals(action)) {
	    		this.cancelled = true;
				if (this.playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (this.playlistExpander != null)
					this.playlistExpander.cancel();
		    	this.stopSelf();
	    	}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
