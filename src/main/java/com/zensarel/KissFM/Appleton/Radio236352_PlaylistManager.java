package com.zensarel.KissFM.Appleton;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. Every
 * status change is written to shared preferences, so other components can poll it through
 * readStatus without binding to the service.
 */
public class Radio236352_PlaylistManager extends IntentService
{
  /**
   * Static, so the last loaded or expanded playlist outlives this service instance within the
   * process.
   */
  private static Playlist currentPlaylist = null;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;

  public Radio236352_PlaylistManager()
  {
    super("Radio236352_PlaylistManager");
  }

  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.zensarel.KissFM.Appleton.Radio236352.PlaylistManager.action.LOAD", null, paramContext, Radio236352_PlaylistManager.class);
    localIntent.putExtra("com.zensarel.KissFM.Appleton.PlaylistManager.extra.FILENAME", paramString);
    // A maximum age of 0 turns off the staleness check in loadPlaylist; the 24-hour default in
    // onHandleIntent applies only when this extra is missing.
    localIntent.putExtra("com.zensarel.KissFM.Appleton.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.playlistLoader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader localPlaylistLoader = this.playlistLoader;
    Playlist localPlaylist = null;
    if (localPlaylistLoader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        long l1 = System.currentTimeMillis();
        this.playlistLoader.load(this, paramString);
        if ((!this.playlistLoader.isCancelled()) && (this.playlistLoader.state != Playlist.PlaylistLoader.LoadState.FAILED))
        {
          // Age of the stored playlist, e.g. now 5000000 and timestamp 1400000 give 3600000 ms,
          // under the 86400000 ms default.
          long l2 = l1 - this.playlistLoader.timestamp;
          // A positive maximum age rejects playlists that are too old or dated in the future
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          localPlaylist = new Playlist(this.playlistLoader, this, (byte) 0);
          setStatus(PlaylistStatus.FRESH);
          // The playlist is handed to AudioService before the caller stores it as currentPlaylist.
          AudioService.applyPlaylist(localPlaylist);
          return localPlaylist;
        }
        // A cancelled load returns null without a new status, for the caller to report
        // CANCELLED_LOADING; a failed one returns null as ERROR_LOADING.
        if (this.playlistLoader.state == Playlist.PlaylistLoader.LoadState.FAILED)
          setStatus(PlaylistStatus.ERROR_LOADING);
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        // A missing file is reported as NOT_FOUND, separate from other read errors.
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }

  public static String getIntentPrefix()
  {
    return "com.zensarel.KissFM.Appleton.Radio236352.PlaylistManager.";
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    // A null playlist or a null or empty filename skips writing and ends in ERROR_SAVING.
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistLoader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.playlistLoader == null)
        return;
      try
      {
        Playlist.PlaylistLoader localPlaylistLoader = this.playlistLoader;
        localPlaylistLoader.state = Playlist.PlaylistLoader.LoadState.SAVING;
        DataOutputStream localDataOutputStream = null;
        try
        {
          localDataOutputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(paramString, 0)));
          localPlaylistLoader.write(localDataOutputStream);
          localPlaylistLoader.state = Playlist.PlaylistLoader.LoadState.SAVED;
        }
        catch (IOException localIOException)
        {
          localPlaylistLoader.state = Playlist.PlaylistLoader.LoadState.FAILED;
          // Rethrown so the outer handler reports ERROR_SAVING instead of SAVED.
          throw localIOException;
        }
        finally
        {
          // The stream is closed on success and failure; an IOException from flush or close also
          // ends in ERROR_SAVING.
          if (localDataOutputStream != null)
          {
            try
            {
              localDataOutputStream.flush();
            }
            finally
            {
              localDataOutputStream.close();
            }
          }
        }
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction("com.zensarel.KissFM.Appleton.Radio236352.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.zensarel.KissFM.Appleton.PlaylistManager.extra.FILENAME", paramString);
        this.broadcastManager.sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException1)
      {
        localIOException1.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    // The preference file is named after the intent prefix minus its trailing dot. commit writes
    // synchronously, so readStatus sees the new value as soon as this returns.
    SharedPreferences localSharedPreferences = getSharedPreferences(getIntentPrefix().substring(0, -1 + getIntentPrefix().length()), 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }

  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.zensarel.KissFM.Appleton.Radio236352.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.zensarel.KissFM.Appleton.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.zensarel.KissFM.Appleton.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.zensarel.KissFM.Appleton.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  /**
   * Returns UNKNOWN when no status was ever stored. A stored name that is not a PlaylistStatus
   * constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences(getIntentPrefix().substring(0, -1 + getIntentPrefix().length()), 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      return PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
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
    // While status is SAVING the loader is left alone; otherwise a loader still LOADING or SAVING
    // is marked CANCELLED.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null)
        && ((this.playlistLoader.state == Playlist.PlaylistLoader.LoadState.LOADING) || (this.playlistLoader.state == Playlist.PlaylistLoader.LoadState.SAVING)))
      this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    if ((this.playlistExpander != null)
        && ((this.playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING) || (this.playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    // A null intent carries no action and is ignored.
    if (paramIntent == null)
      return;
    String str1 = paramIntent.getAction();
    if ("com.zensarel.KissFM.Appleton.Radio236352.PlaylistManager.action.LOAD".equals(str1))
    {
      setStatus(PlaylistStatus.LOADING);
      String str2 = paramIntent.getStringExtra("com.zensarel.KissFM.Appleton.PlaylistManager.extra.FILENAME");
      // 86400000 ms is 24 hours, used only when the extra is absent; createLoadIntent always sends
      // 0.
      long l = paramIntent.getLongExtra("com.zensarel.KissFM.Appleton.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((str2 != null) && (!"".equals(str2)))
      {
        Playlist localPlaylist1 = loadPlaylist(str2, l);
        // Any cancellation flag raised during the load wins over its result: the outcome is
        // CANCELLED_LOADING and currentPlaylist keeps its old value.
        if ((!this.cancelled) && ((this.playlistLoader == null) || (!this.playlistLoader.isCancelled()))
            && ((this.playlistExpander == null) || (!this.playlistExpander.isCancelled())))
        {
          if (localPlaylist1 != null)
          {
            Intent localIntent1 = new Intent();
            localIntent1.setAction("com.zensarel.KissFM.Appleton.Radio236352.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localIntent1.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = localPlaylist1;
            localIntent1.putExtra("com.zensarel.KissFM.Appleton.PlaylistManager.extra.FILENAME", str2);
            localIntent1.putExtra("com.zensarel.KissFM.Appleton.PlaylistManager.extra.PLAYLIST_ID", localPlaylist1.playlistId);
            this.broadcastManager.sendBroadcast(localIntent1);
            return;
          }
          // Not cancelled but no playlist: the status left by loadPlaylist, such as STALE or
          // NOT_FOUND, travels with the broadcast.
          Intent localIntent2 = new Intent();
          localIntent2.setAction("com.zensarel.KissFM.Appleton.Radio236352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          localIntent2.addCategory("android.intent.category.DEFAULT");
          localIntent2.putExtra("com.zensarel.KissFM.Appleton.PlaylistManager.extra.STATUS", this.status.name());
          localIntent2.putExtra("com.zensarel.KissFM.Appleton.PlaylistManager.extra.FILENAME", str2);
          this.broadcastManager.sendBroadcast(localIntent2);
          return;
        }
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(str2, null);
        return;
      }
      // A missing or empty filename is treated as a load error without touching the file system.
      setStatus(PlaylistStatus.ERROR_LOADING);
      broadcastError(str2, null);
      return;
    }
    if ("com.zensarel.KissFM.Appleton.Radio236352.PlaylistManager.action.EXPAND".equals(str1))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist localPlaylist2 = currentPlaylist;
      if (localPlaylist2 != null)
      {
        String str3 = localPlaylist2.playlistId;
        boolean bool = false;
        // Resource ids default to 0; Resources.getStringArray throws NotFoundException for an id
        // that does not exist.
        int i = paramIntent.getIntExtra("com.zensarel.KissFM.Appleton.PlaylistManager.extra.FILES_RES_ID", 0);
        int j = paramIntent.getIntExtra("com.zensarel.KissFM.Appleton.PlaylistManager.extra.TITLES_RES_ID", 0);
        int k = paramIntent.getIntExtra("com.zensarel.KissFM.Appleton.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int m = paramIntent.getIntExtra("com.zensarel.KissFM.Appleton.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String str4 = paramIntent.getStringExtra("com.zensarel.KissFM.Appleton.PlaylistManager.extra.FILENAME");
        // A null filename passes this test ("".equals(null) is false), and savePlaylist then
        // rejects it with ERROR_SAVING.
        if ((!"".equals(str4)) && (paramIntent.getBooleanExtra("com.zensarel.KissFM.Appleton.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
          bool = true;
        Playlist localPlaylist3;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, localPlaylist2.playlistId);
          localPlaylist3 = null;
          return;
        }
        else
        {
          Resources localResources = getResources();
          if (localResources != null)
          {
            this.playlistExpander = new Playlist.PlaylistExpander(localPlaylist2.playlistId, localPlaylist2.key);
            if (this.playlistExpander != null)
            {
              String[] arrayOfString1 = localResources.getStringArray(i);
              String[] arrayOfString2 = localResources.getStringArray(j);
              String[] arrayOfString3 = localResources.getStringArray(k);
              String[] arrayOfString4 = localResources.getStringArray(m);
              Playlist.PlaylistExpander localPlaylistExpander = this.playlistExpander;
              localPlaylistExpander.title = localPlaylist2.title;
              localPlaylistExpander.sourceFile = localPlaylist2.sourceFile;
              localPlaylistExpander.folder = localPlaylist2.folder;
              localPlaylistExpander.options = localPlaylist2.options;
              // The owner screen is handed on too, so the playback notification can reopen it.
              localPlaylistExpander.ownerClass = localPlaylist2.ownerClass;
              localPlaylist3 = localPlaylistExpander.build(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).finish();
            }
            else
            {
              localPlaylist3 = null;
            }
          }
          else
          {
            localPlaylist3 = null;
          }
        }
        // Checked after build, so a cancel that arrives during expansion overrides a finished
        // result.
        if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, str3);
          return;
        }
        if (localPlaylist3 != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.replacePlaylist(localPlaylist3);
          Intent localIntent3 = new Intent();
          localIntent3.setAction("com.zensarel.KissFM.Appleton.Radio236352.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          localIntent3.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = localPlaylist3;
          localIntent3.putExtra("com.zensarel.KissFM.Appleton.PlaylistManager.extra.PLAYLIST_ID", localPlaylist3.playlistId);
          this.broadcastManager.sendBroadcast(localIntent3);
          // Saving happens after the EXPANDED broadcast, so listeners learn of the expansion
          // before any save outcome.
          if (bool)
          {
            savePlaylist(localPlaylist3, str4);
            return;
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, str3);
        }
        return;
      }
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    if ("com.zensarel.KissFM.Appleton.Radio236352.PlaylistManager.action.SAVE".equals(str1))
    {
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.zensarel.KissFM.Appleton.PlaylistManager.extra.FILENAME"));
      return;
    }
    // Cancelling is handled in onStartCommand
    "com.zensarel.KissFM.Appleton.Radio236352.PlaylistManager.action.CANCEL".equals(str1);
  }

  /**
   * Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, so CANCEL
   * reaches a load or expansion already in progress. The flag is never reset in this instance, so
   * any LOAD or EXPAND it handles afterwards ends as cancelled.
   */
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if ((paramIntent != null) && ("com.zensarel.KissFM.Appleton.Radio236352.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null)
        this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still queued; onHandleIntent ignores it.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
