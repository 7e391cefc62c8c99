/*
 * Handles playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread, and reports each outcome through in-process local broadcasts. A LOAD reads a stored
 * playlist through PlaylistLoader and keeps it only if it is young enough. An EXPAND builds a new
 * playlist from the current one plus four string-array resources through PlaylistExpander, and can
 * save the result; a SAVE writes the current playlist out. The current playlist lives in a static
 * field shared by every caller in the process, and each status change is also written to
 * SharedPreferences so the static query helpers can read it through any context. A CANCEL is acted
 * on in onStartCommand on the main thread, before the queue reaches it, by flagging the service,
 * the loader and the expander.
 */
package net.calsazo.ShaikhAlzainMp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import net.calsazo.ShaikhAlzainMp3.Playlist.PlaylistExpander;
import net.calsazo.ShaikhAlzainMp3.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast15235_PlaylistManager extends IntentService {
	
	// IntentService actions
	private static final String ACTION_LOAD = "net.calsazo.ShaikhAlzainMp3.Podcast15235.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "net.calsazo.ShaikhAlzainMp3.Podcast15235.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "net.calsazo.ShaikhAlzainMp3.Podcast15235.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "net.calsazo.ShaikhAlzainMp3.Podcast15235.PlaylistManager.action.CANCEL";
	
	// Broadcast actions
	private static final String BROADCAST_PLAYLIST_LOADED = "net.calsazo.ShaikhAlzainMp3.Podcast15235.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when a load ends with no playlist and no cancel, carrying PARAM_STATUS and
	 * PARAM_FILENAME.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.calsazo.ShaikhAlzainMp3.Podcast15235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "net.calsazo.ShaikhAlzainMp3.Podcast15235.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "net.calsazo.ShaikhAlzainMp3.Podcast15235.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Sent for failures and cancels alike; PARAM_STATUS always holds the status set just before,
	 * and the filename or playlist id is added only when non-null.
	 */
	private static final String BROADCAST_ERROR = "net.calsazo.ShaikhAlzainMp3.Podcast15235.PlaylistManager.broadcast.ERROR";
	
	// Intent extras
	private static final String PARAM_FILENAME = "net.calsazo.ShaikhAlzainMp3.PlaylistManager.extra.FILENAME";
	/**
	 * Milliseconds; 0 or less accepts a stored playlist of any age, and when the extra is absent
	 * the limit is DAY_MILLIS.
	 */
	private static final String PARAM_LOAD_MAX_AGE = "net.calsazo.ShaikhAlzainMp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PARAM_STATUS = "net.calsazo.ShaikhAlzainMp3.PlaylistManager.extra.STATUS";
	private static final String PARAM_PLAYLIST_ID = "net.calsazo.ShaikhAlzainMp3.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PARAM_FILES_RES_ID = "net.calsazo.ShaikhAlzainMp3.PlaylistManager.extra.FILES_RES_ID";
	private static final String PARAM_TITLES_RES_ID = "net.calsazo.ShaikhAlzainMp3.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PARAM_DESCRIPTIONS_RES_ID = "net.calsazo.ShaikhAlzainMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PARAM_TRACK_TYPES_RES_ID = "net.calsazo.ShaikhAlzainMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only together with a non-empty PARAM_FILENAME.
	 */
	private static final String PARAM_SAVE_AFTER_EXPANDING = "net.calsazo.ShaikhAlzainMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Default maximum age of a loaded playlist: one day
	private static final long DAY_MILLIS = 86400000L;
	
	// Preference file settings
	private static final String PLAYLIST_MANAGER_PREFS_FILE = "net.calsazo.ShaikhAlzainMp3.Podcast15235.PlaylistManager";
	/**
	 * Single key under which setStatus stores the status name and getStoredStatus reads it back.
	 */
	private static final String PLAYLIST_MANAGER_PREFS_KEY = "STATUS";
	
	// LocalBroadcastManager reference
	private LocalBroadcastManager broadcastManager;
	
	// Data
	private static Playlist currentPlaylist;
	
	// Status tracking
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Loading and expanding
	private volatile boolean cancelled;
	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * hence volatile; savePlaylist also replaces it, so it can hold a saving loader rather than a
	 * loading one.
	 */
	private volatile PlaylistLoader loader;
	/**
	 * Replaced on each EXPAND and never cleared, so after an expansion it still refers to that
	 * expander.
	 */
	private volatile PlaylistExpander expander;
	
	public Podcast15235_PlaylistManager() {
		super(Podcast15235_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Builds a LOAD request with max age 0, so any stored playlist is accepted however old; the
	 * one-day default applies only when the extra is omitted.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast15235_PlaylistManager.class);
		intent.putExtra(PARAM_FILENAME, playlistFilename);
		intent.putExtra(PARAM_LOAD_MAX_AGE, 0L);
		return intent;
	}
	
	/**
	 * Common prefix of the action and broadcast strings above; the PARAM_ extras use a different
	 * prefix and do not start with it.
	 */
	public static String getActionPrefix() {
	    return "net.calsazo.ShaikhAlzainMp3.Podcast15235.PlaylistManager.";
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled, so every broadcast method can rely on it;
		// LocalBroadcastManager delivers only within this process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(PARAM_FILENAME);
				// createLoadIntent always sends 0 here; a missing extra means 86,400,000 ms.
				final long maxAge = intent.getLongExtra(PARAM_LOAD_MAX_AGE, DAY_MILLIS);
				boolean cancelledLoad = false;
				if (filename != null && !"".equals(filename)) {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// Any cancel flag wins over the result, so even a freshly loaded playlist is
					// then dropped and not made current.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						cancelledLoad = true;
						setStatus(PlaylistStatus.CANCELLED_LOADING);
					} else {
						if (loadedPlaylist != null) {
						    if (loadedPlaylist != null) {
		                        Intent i = new Intent();
		                        i.setAction(BROADCAST_PLAYLIST_LOADED);
		                        i.addCategory(Intent.CATEGORY_DEFAULT);
		                        // The current playlist is replaced before the broadcast goes out,
		                        // so a receiver calling getCurrentPlaylist sees the new one.
		                        setCurrentPlaylist(loadedPlaylist);
		                        i.putExtra(PARAM_FILENAME, filename);
		                        i.putExtra(PARAM_PLAYLIST_ID, loadedPlaylist.id);
		                        broadcastManager.sendBroadcast(i);
		                    }
						} else {
							Intent i = new Intent();
				    		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				    		i.addCategory(Intent.CATEGORY_DEFAULT);
				    		// The status here is whatever loadPlaylist left, such as STALE,
				    		// NOT_FOUND or ERROR_LOADING.
				    		i.putExtra(PARAM_STATUS, status.name());
				    		i.putExtra(PARAM_FILENAME, filename);
				    		broadcastManager.sendBroadcast(i);
						}
					}
				} else {
					// A null or empty filename skips the loader entirely.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				// A cancelled load is reported as an error broadcast whose status is
				// CANCELLED_LOADING.
				if (cancelledLoad) {
				    broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the static current playlist, so a load or setCurrentPlaylist
				// must come first; otherwise it ends in ERROR_EXPANDING with no id.
				Playlist playlistToExpand = getCurrentPlaylist();
				if (playlistToExpand != null) {
				    // Captured before expanding so that every error broadcast below still carries
				    // the source playlist's id.
				    String playlistId = playlistToExpand.id;
					Playlist expandedPlaylist = null;
					// All four array ids must be supplied: a missing extra gives 0, which is not a
					// valid resource id, and getStringArray throws Resources.NotFoundException for
					// it.
					int resIdOfFileUrls = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
					int resIdOfTitles = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
					int resIdOfSubtitles = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
					int resIdOfTypeIndicators = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
					String filenameToUse = intent.getStringExtra(PARAM_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean savePlaylistAfterExpanding = (!"".equals(filenameToUse) && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					} else if (playlistToExpand != null) {
					    Resources res = getResources();
						if (res != null) {
                            // The field is replaced before the arrays are read, so a CANCEL
                            // arriving from this point reaches this expansion.
                            this.expander = new PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (this.expander != null) {
								// Load the track data arrays from the resources
                                String fileUrls[] = res.getStringArray(resIdOfFileUrls);
                                String titles[] = res.getStringArray(resIdOfTitles);
                                String subtitles[] = res.getStringArray(resIdOfSubtitles);
                                String trackTypeIndicators[] = res.getStringArray(resIdOfTypeIndicators);
                                
                                // Hand the playlist's own data to the expander
                                PlaylistExpander expander = this.expander;
                                // The expander is built from id and title only, so the remaining
                                // metadata is copied across.
                                expander.category = playlistToExpand.category;
                                expander.imageUrl = playlistToExpand.imageUrl;
                                expander.author = playlistToExpand.author;
                                expander.description = playlistToExpand.description;
                                
                                // Expand the playlist with the track data
                                expandedPlaylist = expander.addTracks(fileUrls, titles, subtitles, trackTypeIndicators).build();
                            }
                        }
					}
					// A cancelled expander takes precedence over a built playlist, which is then
					// discarded.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// Status, AudioService, current playlist and broadcast come first and the
						// optional save last, so SAVING and SAVED follow EXPANDED and the save
						// writes the expanded playlist.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							i.putExtra(PARAM_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(i);
						}
					
						if (savePlaylistAfterExpanding) {
							savePlaylist(expandedPlaylist, filenameToUse);
						}
						
					} else if (!cancelled) {
						// Reached only when nothing was built and no service-wide cancel was
						// flagged; that case was already reported as CANCELLED_EXPANDING above.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// With no current playlist or an empty filename, savePlaylist turns this into
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filenameToUse = intent.getStringExtra(PARAM_FILENAME);
				savePlaylist(getCurrentPlaylist(), filenameToUse);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before IntentService queues it, so a
		// CANCEL takes effect while an earlier request is still running on the worker.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Never reset, so any later LOAD or EXPAND handled by this instance is reported as
				// cancelled; SAVE does not check it.
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
				    expander.cancel();
				}
				// stopSelf without a start id stops the service even with other requests queued,
				// which leads to onDestroy.
				stopSelf();
			}
		}
		// super queues every intent, CANCEL included, and onHandleIntent does nothing with that
		// one.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// The loader is left alone while saving because savePlaylist reuses the loader field for
		// the write.
		if (status != PlaylistStatus.SAVING) {
		    if (loader != null && (loader.isPending() || loader.isRunning())) {
			    loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
	        expander.cancel();
	    }
		super.onDestroy();
	}
	
	/**
	 * Attempts to load the playlist at the specified path.
	 * <br /><br />
	 * Called from a worker thread.
	 * @param loadPath the path to the playlist data
	 * @param maxAge the maximum acceptable age of the stored playlist, 0 or less for any age
	 * @return the Playlist or null for a stale playlist or failure
	 */
	private Playlist loadPlaylist(String loadPath, long maxAge) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				long diff = 0;
				loader.load(this, loadPath);
				// A cancelled but not failed loader sets no status here and leaves LOADING; the
				// caller detects the cancel itself.
				if (!loader.isCancelled() && !loader.isFailed()) {
					// now is read before the load, so age is measured from when the request
					// started. Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now
					// give diff 90,000,000, over the limit, so STALE and null; a timestamp after
					// now gives a negative diff and is also STALE unless maxAge is 0 or less.
					diff = now - loader.timestamp;
					if (maxAge <= 0L || (diff >= 0L && diff <= maxAge)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before the caller's cancel
						// check, so it is told even when the load is then reported as cancelled.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException, its superclass, so a missing file is told apart from
				// other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Gets the saved PlaylistStatus from the SharedPreferences associated
	 * with this manager.
	 * @return the saved PlaylistStatus, UNKNOWN for no saved value.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper cw) {
		// UNKNOWN when nothing is stored; stored strings come from saveStatus via name(), and any
		// other string would make valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_MANAGER_PREFS_KEY)) {
		    status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(PARAM_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}
	
	private void broadcastError(String filename, String playlistId) {
	    Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field, so callers set it before broadcasting.
		i.putExtra(PARAM_STATUS, status.name());
		if (filename != null) {
		    i.putExtra(PARAM_FILENAME, filename);
		}
		if (playlistId != null) {
		    i.putExtra(PARAM_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * Saves a PlaylistStatus to the SharedPreferences associated
	 * with this manager.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		// commit blocks until written; every setStatus call in this class runs on the worker
		// thread.
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sets the current playlist for the players operation
	 * @param playlist the Playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// The reference is stored as is, with no copy; null clears it.
		Podcast15235_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Saves the playlist to the specified local file
	 * @param playlistToSave the Playlist
	 * @param filenameToUse the filename to use locally
	 */
	private void savePlaylist(Playlist playlistToSave, String filenameToUse) {
		boolean saveErr = false;
		// A null playlist or a null or empty filename skips the write and goes straight to
		// ERROR_SAVING.
		if (playlistToSave != null && filenameToUse != null && !"".equals(filenameToUse)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlistToSave);
			if (loader != null) {
	            try {
	                loader.save(this, filenameToUse);
					// SAVED and its broadcast follow only a save that did not throw.
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filenameToUse);
	            } catch (IOException e) {
	                e.printStackTrace();
	                saveErr = true;
	            }
	        }
		} else {
		    saveErr = true;
		}
		if (saveErr) {
		    setStatus(PlaylistStatus.ERROR_SAVING);
		    broadcastError(filenameToUse, null);
		}
	}
	
	/**
	 * Every status change goes through here, keeping the field and the stored copy the same.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PLAYLIST_MANAGER_PREFS_KEY, status);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns true if a playlist expansion is in progress.
	 * @param cw the ContextWrapper to use the get the SharedPreferences
	 * @return true if a playlist expansion is in progress.
	 */
	static boolean isExpanding(ContextWrapper cw) {
	    // Reads the stored value, not the field, so it works without a reference to the service; a
	    // stored EXPANDING remains until the next status change.
	    return getStoredStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if a playlist is loading or expanding, false otherwise
	 * @param cw the ContextWrapper to use the get the SharedPreferences
	 * @return true if a playlist is loading or expanding, false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
	    PlaylistStatus status = getStoredStatus(cw);
	    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
     * Returns true if a playlist is saving or expanding, false otherwise
     * @param cw the ContextWrapper to use the get the SharedPreferences
     * @return true if a playlist is saving or expanding, false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStoredStatus(cw);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
	
}
