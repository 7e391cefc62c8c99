/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * records each step's status in shared preferences and reports results as local broadcasts. A load
 * reads a named file through Playlist.PlaylistLoader, may reject it by age, and puts the result in
 * a static current playlist. An expand builds a new playlist from four string-array resources plus
 * the current playlist's metadata, and can then save it. Status lives both in a volatile field and
 * in preferences, so other components can read it through the static helpers without binding. A
 * CANCEL arrives on the main thread through onStartCommand and sets flags that the worker checks
 * after each step. Expand needs a current playlist first, from a load or setCurrentPlaylist, or it
 * fails.
 */
package net.calsazo.ShaikhAlzainMp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives a single service instance. Load, expand and setCurrentPlaylist write
   * it; expand and save read it.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
   * the worker thread. Nothing in this class sets it back to false.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  private volatile Playlist.PlaylistExpander expandTask;
  /**
   * Volatile so that onStartCommand and onDestroy on the main thread see the task the worker is
   * running and can mark it cancelled.
   */
  private volatile Playlist.PlaylistLoader loadTask;
  /**
   * Mirrors the STATUS preference for this instance. setStatus writes both together.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public AudioplayerPlaylistManager()
  {
    // IntentService uses this name for its worker thread.
    super("Audioplayer_1586687597_0f8dc710cf_PlaylistManager");
  }
  
  // A max age of zero turns the staleness check off.
  static Intent createLoadIntent(Context context, String fileName)
  {
    // The intent names this class, so it is delivered to this service.
    Intent intent = new Intent("net.calsazo.ShaikhAlzainMp3.Audioplayer_1586687597_0f8dc710cf.PlaylistManager.action.LOAD", null, context, AudioplayerPlaylistManager.class);
    intent.putExtra("net.calsazo.ShaikhAlzainMp3.PlaylistManager.extra.FILENAME", fileName);
    // Zero is passed, so loads started through this helper are never rejected as stale.
    intent.putExtra("net.calsazo.ShaikhAlzainMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  public static String getActionPrefix()
  {
    // Every action and broadcast name below begins with this prefix, so receivers can build their
    // filters from it.
    return "net.calsazo.ShaikhAlzainMp3.Audioplayer_1586687597_0f8dc710cf.PlaylistManager.";
  }
  
  /**
   * Returns null when cancelled, stale or failing, and leaves the reason in status.
   */
  private Playlist loadPlaylist(String fileName, long maxAge)
  {
    // A new loader is made for each load, so a later CANCEL marks the loader that is actually
    // running.
    this.loadTask = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loadTask != null)
    {
      PlaylistStatus failure;
      try
      {
        // Taken before load, so time spent loading is not counted in the age.
        long now = System.currentTimeMillis();
        // FileNotFoundException maps to NOT_FOUND and any other IOException maps to ERROR_LOADING,
        // through the catch blocks below.
        this.loadTask.load(this, fileName);
        if ((!this.loadTask.isCancelled()) && (!this.loadTask.isFailed()))
        {
          // Example: timestamp 1000 and now 5000 give an age of 4000. With maxAge 3000 the file is
          // STALE. A negative age, meaning a timestamp later than now, is also treated as stale.
          long age = now - this.loadTask.timestamp;
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.loadTask.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.loadTask.isFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        // When the loader was cancelled but did not fail, the status stays LOADING and null is
        // returned. The caller then sees the cancelled loader and records CANCELLED_LOADING.
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        failure = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        failure = PlaylistStatus.ERROR_LOADING;
      }
      // Reached only after one of the exceptions above.
      setStatus(failure);
    }
    return playlist;
  }
  
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    SharedPreferences preferences = wrapper.getSharedPreferences("net.calsazo.ShaikhAlzainMp3.Audioplayer_1586687597_0f8dc710cf.PlaylistManager", Context.MODE_PRIVATE);
    // Values are stored with name() by saveStatus, so valueOf gets them back. A missing key or
    // missing preferences gives UNKNOWN.
    return (preferences != null) && (preferences.contains("STATUS")) ? PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())) : PlaylistStatus.UNKNOWN;
  }
  
  private void broadcastPlaylistSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("net.calsazo.ShaikhAlzainMp3.Audioplayer_1586687597_0f8dc710cf.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("net.calsazo.ShaikhAlzainMp3.PlaylistManager.extra.FILENAME", fileName);
    // LocalBroadcastManager delivers only to receivers registered in this process.
    this.broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("net.calsazo.ShaikhAlzainMp3.Audioplayer_1586687597_0f8dc710cf.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status is read when the broadcast is sent, so callers set it first.
    intent.putExtra("net.calsazo.ShaikhAlzainMp3.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      intent.putExtra("net.calsazo.ShaikhAlzainMp3.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("net.calsazo.ShaikhAlzainMp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  private void saveStatus(String key, PlaylistStatus newStatus)
  {
    SharedPreferences preferences = getSharedPreferences("net.calsazo.ShaikhAlzainMp3.Audioplayer_1586687597_0f8dc710cf.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, newStatus.name());
        // commit writes synchronously, so getStatus sees the new value as soon as setStatus
        // returns.
        editor.commit();
      }
    }
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  private void savePlaylist(Playlist playlist, String fileName)
  {
    // A null playlist, or a null or empty file name, goes straight to ERROR_SAVING and an error
    // broadcast.
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      // The saving loader is stored in loadTask, so onDestroy's SAVING check protects it from
      // cancellation.
      this.loadTask = new Playlist.PlaylistLoader(playlist);
      if (this.loadTask == null) {
        return;
      }
      try
      {
        this.loadTask.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(fileName);
        return;
      }
      catch (IOException e)
      {
        // After the exception the code falls through to ERROR_SAVING below.
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  /**
   * Every status change passes through here, so the field and the stored preference agree.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    saveStatus("STATUS", newStatus);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return PlaylistStatus.EXPANDING == getStatus(wrapper);
  }
  
  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus current = getStatus(wrapper);
    // An expansion also counts as loading.
    return (PlaylistStatus.LOADING == current) || (PlaylistStatus.EXPANDING == current);
  }
  
  static boolean isSaving(ContextWrapper wrapper)
  {
    PlaylistStatus current = getStatus(wrapper);
    // EXPANDING counts here as well, as it does in isLoading.
    return (PlaylistStatus.SAVING == current) || (PlaylistStatus.EXPANDING == current);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // The broadcast helpers depend on this field, and Android calls onCreate before any intent is
    // handled.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A save in progress is never cancelled; only a pending or running loader is marked CANCELLED.
    if ((this.status != PlaylistStatus.SAVING) && (this.loadTask != null) && ((this.loadTask.isPending()) || (this.loadTask.isRunning()))) {
      this.loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    // The expander is cancelled whatever the current status is, unlike the loader above.
    if ((this.expandTask != null) && ((this.expandTask.isPending()) || (this.expandTask.isRunning()))) {
      this.expandTask.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    // IntentService can pass a null intent when the service is restarted.
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("net.calsazo.ShaikhAlzainMp3.Audioplayer_1586687597_0f8dc710cf.PlaylistManager.action.LOAD".equals(action))
    {
      // LOADING is set before the file name is checked, so an empty or missing name ends as
      // ERROR_LOADING.
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("net.calsazo.ShaikhAlzainMp3.PlaylistManager.extra.FILENAME");
      // defaults to one day
      long maxAge = intent.getLongExtra("net.calsazo.ShaikhAlzainMp3.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      if ((fileName != null) && (!"".equals(fileName)))
      {
        Playlist playlist = loadPlaylist(fileName, maxAge);
        // The load counts as cancelled if the service flag is set, the loader was marked, or an
        // expander left over from an earlier expand in this instance was cancelled.
        if ((!this.cancelled) && ((this.loadTask == null) || (!this.loadTask.isCancelled())) && ((this.expandTask == null) || (!this.expandTask.isCancelled())))
        {
          if (playlist != null)
          {
            Intent loaded = new Intent();
            loaded.setAction("net.calsazo.ShaikhAlzainMp3.Audioplayer_1586687597_0f8dc710cf.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loaded.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is replaced only when a load succeeds.
            currentPlaylist = playlist;
            loaded.putExtra("net.calsazo.ShaikhAlzainMp3.PlaylistManager.extra.FILENAME", fileName);
            loaded.putExtra("net.calsazo.ShaikhAlzainMp3.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(loaded);
            return;
          }
          // Reached for stale, missing or unreadable files, and STATUS tells which.
          Intent notLoaded = new Intent();
          notLoaded.setAction("net.calsazo.ShaikhAlzainMp3.Audioplayer_1586687597_0f8dc710cf.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
          notLoaded.putExtra("net.calsazo.ShaikhAlzainMp3.PlaylistManager.extra.STATUS", this.status.name());
          notLoaded.putExtra("net.calsazo.ShaikhAlzainMp3.PlaylistManager.extra.FILENAME", fileName);
          this.broadcastManager.sendBroadcast(notLoaded);
          return;
        }
        // This replaces whatever status loadPlaylist recorded, including FRESH.
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      setStatus(PlaylistStatus.ERROR_LOADING);
      broadcastError(fileName, null);
      return;
    }
    if ("net.calsazo.ShaikhAlzainMp3.Audioplayer_1586687597_0f8dc710cf.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // A local copy, so a concurrent setCurrentPlaylist cannot change the playlist partway
      // through.
      Playlist current = currentPlaylist;
      if (current == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      // The id is kept for error broadcasts sent after the expander has run.
      String playlistId = current.id;
      boolean saveAfterExpanding = false;
      int filesResId = intent.getIntExtra("net.calsazo.ShaikhAlzainMp3.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("net.calsazo.ShaikhAlzainMp3.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("net.calsazo.ShaikhAlzainMp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("net.calsazo.ShaikhAlzainMp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra("net.calsazo.ShaikhAlzainMp3.PlaylistManager.extra.FILENAME");
      // A null file name passes this check because "".equals(null) is false. savePlaylist then
      // reports ERROR_SAVING.
      if ((!"".equals(fileName)) && (intent.getBooleanExtra("net.calsazo.ShaikhAlzainMp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
        saveAfterExpanding = true;
      }
      Playlist expanded = null;
      // When a cancel came earlier, no expander is built, and expandTask may still hold one from a
      // previous request.
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, current.id);
      }
      else
      {
        Resources resources = getResources();
        if (resources != null)
        {
          this.expandTask = new Playlist.PlaylistExpander(current.id, current.title);
          if (this.expandTask != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            // The expander takes the current playlist's metadata and the four resource arrays to
            // build the new playlist.
            Playlist.PlaylistExpander expander = this.expandTask;
            expander.author = current.author;
            expander.imageUrl = current.imageUrl;
            expander.description = current.description;
            expander.category = current.category;
            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // A cancel that lands during the build wins over a built result.
      if ((this.expandTask != null) && (this.expandTask.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expanded != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService is told before the static field is updated and the broadcast is sent.
        AudioService.onPlaylistExpanded(expanded);
        Intent expandedIntent = new Intent();
        expandedIntent.setAction("net.calsazo.ShaikhAlzainMp3.Audioplayer_1586687597_0f8dc710cf.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = expanded;
        expandedIntent.putExtra("net.calsazo.ShaikhAlzainMp3.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
        this.broadcastManager.sendBroadcast(expandedIntent);
        if (saveAfterExpanding) {
          // The save replaces EXPANDED with SAVING and then SAVED or ERROR_SAVING.
          savePlaylist(expanded, fileName);
        }
      }
      else if (!this.cancelled)
      {
        // When the cancelled flag is set, the earlier branch has already broadcast
        // CANCELLED_EXPANDING, so no second error is sent.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      return;
    }
    if ("net.calsazo.ShaikhAlzainMp3.Audioplayer_1586687597_0f8dc710cf.PlaylistManager.action.SAVE".equals(action))
    {
      // savePlaylist sets SAVING again when its inputs are valid, and otherwise moves straight to
      // ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("net.calsazo.ShaikhAlzainMp3.PlaylistManager.extra.FILENAME"));
    }
    // CANCEL is handled in onStartCommand so that it can interrupt running work.
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("net.calsazo.ShaikhAlzainMp3.Audioplayer_1586687597_0f8dc710cf.PlaylistManager.action.CANCEL".equals(action))
      {
        // This runs on the main thread while the worker may be busy. The worker checks the flag
        // and the task states after its current step.
        this.cancelled = true;
        if (this.loadTask != null) {
          this.loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expandTask != null) {
          this.expandTask.cancel();
        }
        // stopSelf ends the service, and onDestroy then marks any running tasks.
        stopSelf();
      }
    }
    // The superclass queues every intent for onHandleIntent, a CANCEL included, where no branch
    // matches it.
    return super.onStartCommand(intent, flags, startId);
  }
}
