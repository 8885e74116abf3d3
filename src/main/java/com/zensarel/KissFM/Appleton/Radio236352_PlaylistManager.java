/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a stored playlist, EXPAND
 * rebuilds the current playlist from four string-array resources, and SAVE writes the current
 * playlist to a private file. CANCEL is caught in onStartCommand on the main thread, so it can
 * flag the loader, expander and service while the worker is busy; those fields are volatile for
 * that reason. Each step records a PlaylistStatus in both a field and SharedPreferences, so other
 * components can query progress through the static readStatus helpers. Outcomes go out as local
 * broadcasts. The static currentPlaylist links the actions: LOAD sets it, EXPAND uses it as
 * template and replaces it, SAVE writes it, so EXPAND and SAVE need a prior LOAD or
 * setCurrentPlaylist.
 */
package com.zensarel.KissFM.Appleton;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio236352_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives each service instance and is shared by every action and by the static
   * accessors.
   */
  private static Playlist currentPlaylist = null;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;
  /**
   * Set in onCreate, which runs before any intent reaches onHandleIntent, so the handlers can use
   * it without a null check.
   */
  private LocalBroadcastManager broadcastManager;

  public Radio236352_PlaylistManager()
  {
    super("Radio236352_PlaylistManager");
  }

  /**
   * Sends a maximum age of 0, which turns off the age check in loadPlaylist because that check
   * needs a positive maximum.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.zensarel.KissFM.Appleton.Radio236352.PlaylistManager.action.LOAD", null, context, Radio236352_PlaylistManager.class);
    intent.putExtra("com.zensarel.KissFM.Appleton.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.zensarel.KissFM.Appleton.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Replaces the playlistLoader field first so a CANCEL arriving mid-load reaches this loader.
   * Returns null on stale, failed, cancelled or missing input, with the reason left in status.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.playlistLoader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader loader = this.playlistLoader;
    Playlist playlist = null;
    if (loader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // Taken before the load, so the age is measured from when loading began, not from when it
        // ended.
        long now = System.currentTimeMillis();
        this.playlistLoader.load(this, filename);
        if ((!this.playlistLoader.isCancelled()) && (this.playlistLoader.state != Playlist.PlaylistLoader.LoadState.FAILED))
        {
          // Age of the stored playlist, e.g. now 5000000 and timestamp 1400000 give 3600000 ms,
          // under the one-day default.
          long age = now - this.playlistLoader.timestamp;
          // A positive maximum age rejects playlists that are too old or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = new Playlist(this.playlistLoader, this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.applyPlaylist(playlist);
          return playlist;
        }
        // A cancelled load returns null without a new status, for the caller to report
        // CANCELLED_LOADING; a failed one returns null as ERROR_LOADING.
        if (this.playlistLoader.state == Playlist.PlaylistLoader.LoadState.FAILED)
          setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }

  /**
   * Also used with its final character dropped as the SharedPreferences file name, by both
   * setStatus and readStatus.
   */
  public static String getIntentPrefix()
  {
    return "com.zensarel.KissFM.Appleton.Radio236352.PlaylistManager.";
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING with an
   * error broadcast. Sets SAVING itself because EXPAND calls it directly.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (this.playlistLoader == null)
        return;
      try
      {
        Playlist.PlaylistLoader loader = this.playlistLoader;
        loader.state = Playlist.PlaylistLoader.LoadState.SAVING;
        DataOutputStream out = null;
        try
        {
          out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
          loader.write(out);
          loader.state = Playlist.PlaylistLoader.LoadState.SAVED;
        }
        catch (IOException e)
        {
          // Marks the loader FAILED and rethrows, so the outer catch falls through to
          // ERROR_SAVING.
          loader.state = Playlist.PlaylistLoader.LoadState.FAILED;
          throw e;
        }
        finally
        {
          // Flush sits in a try with close in its finally, so the stream is closed even if
          // flushing throws; an exception from either still reaches the outer catch.
          if (out != null)
          {
            try
            {
              out.flush();
            }
            finally
            {
              out.close();
            }
          }
        }
        // Only reached once writing, flushing and closing have all succeeded.
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.zensarel.KissFM.Appleton.Radio236352.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.zensarel.KissFM.Appleton.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * These helpers read the persisted status rather than the instance field, so they work from any
   * context without a service instance, and they report the last status written.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Uses commit, which writes synchronously, so a readStatus call made after this returns sees the
   * new value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences(getIntentPrefix().substring(0, getIntentPrefix().length() - 1), Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Carries the current status name so receivers can tell which failure occurred; filename and
   * playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.zensarel.KissFM.Appleton.Radio236352.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.zensarel.KissFM.Appleton.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.zensarel.KissFM.Appleton.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.zensarel.KissFM.Appleton.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * A missing STATUS key gives UNKNOWN.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    SharedPreferences preferences = context.getSharedPreferences(getIntentPrefix().substring(0, getIntentPrefix().length() - 1), Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return PlaylistStatus.UNKNOWN;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader in LOADING or SAVING is marked CANCELLED only when the service status isn't SAVING,
    // so a save already under way can finish.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null)
        && ((this.playlistLoader.state == Playlist.PlaylistLoader.LoadState.LOADING) || (this.playlistLoader.state == Playlist.PlaylistLoader.LoadState.SAVING)))
      this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    if ((this.playlistExpander != null)
        && ((this.playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING) || (this.playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.zensarel.KissFM.Appleton.Radio236352.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.zensarel.KissFM.Appleton.PlaylistManager.extra.FILENAME");
      // The one-day default is used only when the extra is absent; createLoadIntent always sends 0.
      long maxAgeMillis = intent.getLongExtra("com.zensarel.KissFM.Appleton.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      if ((filename != null) && (!"".equals(filename)))
      {
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // Any of the three cancellation signals overrides whatever status loadPlaylist set, even
        // FRESH. The cancelled flag stays true for the rest of this instance.
        if ((!this.cancelled) && ((this.playlistLoader == null) || (!this.playlistLoader.isCancelled()))
            && ((this.playlistExpander == null) || (!this.playlistExpander.isCancelled())))
        {
          if (playlist != null)
          {
            Intent broadcast = new Intent();
            broadcast.setAction("com.zensarel.KissFM.Appleton.Radio236352.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = playlist;
            broadcast.putExtra("com.zensarel.KissFM.Appleton.PlaylistManager.extra.FILENAME", filename);
            broadcast.putExtra("com.zensarel.KissFM.Appleton.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
            this.broadcastManager.sendBroadcast(broadcast);
            return;
          }
          // The STATUS extra is what loadPlaylist left, e.g. STALE, NOT_FOUND or ERROR_LOADING.
          Intent broadcast = new Intent();
          broadcast.setAction("com.zensarel.KissFM.Appleton.Radio236352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcast.addCategory("android.intent.category.DEFAULT");
          broadcast.putExtra("com.zensarel.KissFM.Appleton.PlaylistManager.extra.STATUS", this.status.name());
          broadcast.putExtra("com.zensarel.KissFM.Appleton.PlaylistManager.extra.FILENAME", filename);
          this.broadcastManager.sendBroadcast(broadcast);
          return;
        }
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      setStatus(PlaylistStatus.ERROR_LOADING);
      broadcastError(filename, null);
      return;
    }
    if ("com.zensarel.KissFM.Appleton.Radio236352.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist template = currentPlaylist;
      if (template != null)
      {
        String playlistId = template.playlistId;
        boolean saveAfterExpanding = false;
        // All four array ids must be supplied; an absent one stays 0, and getStringArray throws
        // Resources.NotFoundException for it.
        int filesResId = intent.getIntExtra("com.zensarel.KissFM.Appleton.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.zensarel.KissFM.Appleton.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.zensarel.KissFM.Appleton.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.zensarel.KissFM.Appleton.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String saveFilename = intent.getStringExtra("com.zensarel.KissFM.Appleton.PlaylistManager.extra.FILENAME");
        // A null filename passes this check; savePlaylist then rejects it and reports
        // ERROR_SAVING.
        if ((!"".equals(saveFilename)) && (intent.getBooleanExtra("com.zensarel.KissFM.Appleton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
          saveAfterExpanding = true;
        Playlist expanded;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, template.playlistId);
          return;
        }
        else
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // Stored in the field before build runs, so a CANCEL during the build can reach it.
            this.playlistExpander = new Playlist.PlaylistExpander(template.playlistId, template.key);
            if (this.playlistExpander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistExpander expander = this.playlistExpander;
              expander.title = template.title;
              expander.sourceFile = template.sourceFile;
              expander.folder = template.folder;
              expander.options = template.options;
              // The owner screen is handed on too, so the playback notification can reopen it.
              expander.ownerClass = template.ownerClass;
              expanded = expander.build(files, titles, descriptions, trackTypes).finish();
            }
            else
            {
              expanded = null;
            }
          }
          else
          {
            expanded = null;
          }
        }
        // A cancellation during the build wins over any playlist it produced.
        if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expanded != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.replacePlaylist(expanded);
          Intent broadcast = new Intent();
          broadcast.setAction("com.zensarel.KissFM.Appleton.Radio236352.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          broadcast.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = expanded;
          broadcast.putExtra("com.zensarel.KissFM.Appleton.PlaylistManager.extra.PLAYLIST_ID", expanded.playlistId);
          this.broadcastManager.sendBroadcast(broadcast);
          // Saving runs after the EXPANDED broadcast, and its own status (SAVED or ERROR_SAVING)
          // replaces EXPANDED.
          if (saveAfterExpanding)
          {
            savePlaylist(expanded, saveFilename);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
        return;
      }
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    if ("com.zensarel.KissFM.Appleton.Radio236352.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // A null currentPlaylist, with no earlier LOAD or EXPAND, ends in ERROR_SAVING.
      savePlaylist(currentPlaylist, intent.getStringExtra("com.zensarel.KissFM.Appleton.PlaylistManager.extra.FILENAME"));
      return;
    }
    // CANCEL is handled in onStartCommand
  }

  /**
   * Still hands CANCEL to super, so it is also queued; when it reaches onHandleIntent, no branch
   * matches.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.zensarel.KissFM.Appleton.Radio236352.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null)
        this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      // Stopping leads to onDestroy, which cancels the loader and expander again under its own
      // conditions.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
