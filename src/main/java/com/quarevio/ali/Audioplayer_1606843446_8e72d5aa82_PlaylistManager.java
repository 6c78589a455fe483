package com.quarevio.ali;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This Service does long-running operations for Playlists so that
 * it happens outside of the UI thread.
 *
 * Information about the progress and eventual completion
 * of the operation is available from SharedPreferences and via
 * local broadcasts by this Service.
 */
public class Audioplayer_1606843446_8e72d5aa82_PlaylistManager extends IntentService {

	/**
	 * The volatile fields below are read and written both by onStartCommand and onDestroy on the
	 * main thread and by onHandleIntent on the worker thread.
	 */
	private LocalBroadcastManager broadcastManager;

	// Status of last operation: checked by Activities and by handleIntent
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Object that actually does loading and saving
	private volatile Playlist.PlaylistStore loader;

	// Object that actually does expansion
	private volatile Playlist.PlaylistExpander expander;

	// Flag that loading or expansion was cancelled by client
	private volatile boolean cancelled;

	// Playlist currently loaded/saved
	private static Playlist currentPlaylist;

	/*
	 * Name the worker thread
	 */
	public Audioplayer_1606843446_8e72d5aa82_PlaylistManager() {
		super("Audioplayer_1606843446_8e72d5aa82_PlaylistManager");
	}

	/*
	 * set static prop of type Playlist, used by calling Activities
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		// The worker thread also writes this field after a successful load or expand, so whichever
		// write comes last wins.
		currentPlaylist = playlist;
	}

	/*
	 * get static prop of type Playlist, used by calling Activities
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

    /*
     * Creates the local broadcast manager used to report results
     */
	@Override
    public void onCreate()
	{
        super.onCreate();

        // Created before any intent is handled, because every broadcast from the worker thread
        // goes through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
    public void onDestroy()
	{

		// While saving, this.loader holds the store doing the save, so it is not marked CANCELLED
		// and the write on disk is not cut short.
		if (status != PlaylistStatus.SAVING)
			if (this.loader != null)
				if (this.loader.isLoading() || this.loader.isSaving()) // If load or save in progress
					this.loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED; // Bounce out of load/download

		if (this.expander != null)
			if (this.expander.isPending() || this.expander.isRunning()) // If expand in progress
				this.expander.cancel(); // Bounce out of expander

		super.onDestroy();
    }

	/*
	 * A cancel request is handled here, outside of the worker thread, so that
	 * it can interrupt a running load or expansion.
	 */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
        // If the Intent was to cancel, set the global flag
        if (
    		(intent != null)
    		&&
    		("com.quarevio.ali.Audioplayer_1606843446_8e72d5aa82.PlaylistManager.action.CANCEL".equals(intent.getAction()))
    		)
        {
        	// Intents are queued for one worker thread, so a CANCEL handled in onHandleIntent
        	// would only run after the load or expand it is meant to stop. Here it takes effect at
        	// once. The flag is not cleared in this method.
        	this.cancelled = true;

        	// Tell the loader and/or expander to bail
    		if (this.loader != null)
    			this.loader.state = Playlist.PlaylistStore.LoaderState.CANCELLED; // Bounce out of load/download

    		if (this.expander != null)
    			this.expander.cancel(); // Bounce out of expander

    		stopSelf();
        }

        // The CANCEL intent still reaches the queue, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

	/*
	 *  This method does actual work, on the background thread.
	 */
	@Override
	protected void onHandleIntent(Intent workIntent)
	{
		if (workIntent == null)
			return;

		// Gets data from the incoming Intent
		String action = workIntent.getAction();

		/*
		 *  Handle Load
		 */
		if ("com.quarevio.ali.Audioplayer_1606843446_8e72d5aa82.PlaylistManager.action.LOAD".equals(action))
		{
			// Mark status: marks intended operation, not outcome
			setStatus(PlaylistStatus.LOADING);

			// Gets data from Intent
			String filename = workIntent.getStringExtra("com.quarevio.ali.PlaylistManager.extra.FILENAME");
			// 86400000 ms = 24 * 60 * 60 * 1000, one day. A value of 0 or less turns off the age
			// check in loadPlaylist.
			long maxAgeMillis = workIntent.getLongExtra(
					"com.quarevio.ali.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000 // Default = 1 day
					);

			// A null filename is reported without a FILENAME extra, because broadcastError skips
			// null values.
			if ((filename == null) || ("".equals(filename)))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
				return;
			}

			// Returns null when the copy is stale, not found, unreadable, cancelled or failed. The
			// status it leaves is the one sent with PLAYLIST_NOT_LOADED below.
			Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);

			// Check for cancellation
			if (
					(this.cancelled)
					||
					((this.loader != null) && (this.loader.isCancelled()))
					||
					((this.expander != null) && (this.expander.isCancelled()))
					)
			{
				// Checked before the null test because a cancelled load also returns null. The
				// expander is checked too, since a CANCEL may have hit the expander left from an
				// earlier EXPAND.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(filename, null);
				return;
			}

			// No playlist could be loaded: tell clients, with the status
			if (playlist == null)
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(
						"com.quarevio.ali.Audioplayer_1606843446_8e72d5aa82.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Puts the status into the Intent
				broadcastIntent.putExtra("com.quarevio.ali.PlaylistManager.extra.STATUS", this.status.name());
				broadcastIntent.putExtra("com.quarevio.ali.PlaylistManager.extra.FILENAME", filename);
				// Broadcasts the Intent to receivers in this application.
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			else
			{	// Successful load
				if (playlist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
							"com.quarevio.ali.Audioplayer_1606843446_8e72d5aa82.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Update static so that other clients see updated version
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.quarevio.ali.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra(
							"com.quarevio.ali.PlaylistManager.extra.PLAYLIST_ID",
							playlist.id);
					// Broadcasts the Intent to receivers in this application.
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}

			return;
		}

		/*
		 *  Handle Expand
		 */
		if ("com.quarevio.ali.Audioplayer_1606843446_8e72d5aa82.PlaylistManager.action.EXPAND".equals(action))
		{
			// Mark status: marks intended operation, not outcome
			setStatus(PlaylistStatus.EXPANDING);

			// Get underlying playlist (compact version)
			Playlist compactedPlaylist = currentPlaylist;
			if (compactedPlaylist != null)
			{
				String compactedPlaylistId = compactedPlaylist.id;

				// Gets data from Intent
				int filesResId = workIntent.getIntExtra("com.quarevio.ali.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = workIntent.getIntExtra("com.quarevio.ali.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = workIntent.getIntExtra("com.quarevio.ali.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = workIntent.getIntExtra("com.quarevio.ali.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				String filename = workIntent.getStringExtra("com.quarevio.ali.PlaylistManager.extra.FILENAME");

				// Save only if the flag is true and the filename is not empty. A null filename
				// still gets through here, and savePlaylist then reports it as ERROR_SAVING.
				boolean saveAfterExpanding = (
						("".equals(filename))
						||
						(!workIntent.getBooleanExtra("com.quarevio.ali.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
						)
						? false
						: true;

				Playlist expandedPlaylist = null;

				// Check for cancellation
				if (this.cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, compactedPlaylist.id);
					return;
				}
				else // Do expansion
				{
					if (compactedPlaylist != null)
					{
						// Get resources needed to launch expander
						Resources r = this.getResources();

						if (r != null)
						{
							// Create expander instance
							this.expander =
									new Playlist.PlaylistExpander(
											compactedPlaylist.id,
											compactedPlaylist.title
											);

							// If created, run it
							if (this.expander != null)
							{
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);

								// The expanded playlist takes the compact one's base URL, download
								// dir, file prefix and config, so its tracks resolve to the same
								// locations.
								this.expander.baseUrl = compactedPlaylist.baseUrl;
								this.expander.downloadDir = compactedPlaylist.downloadDir;
								this.expander.filePrefix = compactedPlaylist.filePrefix;
								this.expander.config = compactedPlaylist.config;

								// Actually does expansion
								expandedPlaylist =
										this.expander
										.addTracks(files, titles, descriptions, trackTypes) //a. Returns expander
										.build(); //b. Returns the expanded playlist
							}
						}
					}

				}

				// Check for cancellation
				if (
						(
								(this.expander != null)
								&&
								this.expander.isCancelled()
								)
						)
				{
					// Cancellation is checked before success, so a cancelled run is reported as
					// CANCELLED_EXPANDING even if build() returned a playlist.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, compactedPlaylistId);
					return;
				}

				// Check for success
				if (expandedPlaylist != null)
				{
					// Mark status = expanded
					setStatus(PlaylistStatus.EXPANDED);

					// Remove the compacted version
					AudioService.onPlaylistExpanded(compactedPlaylist);

					if (expandedPlaylist != null)
					{
						// Broadcast the expanded version
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								"com.quarevio.ali.Audioplayer_1606843446_8e72d5aa82.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast, so receivers that call getCurrentPlaylist get
						// the expanded version.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(
								"com.quarevio.ali.PlaylistManager.extra.PLAYLIST_ID",
								expandedPlaylist.id);

						// Broadcasts the Intent to receivers in this application.
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// If asked to, save the playlist
					if (saveAfterExpanding)
						this.savePlaylist(expandedPlaylist, filename);
				}
				else // Bad expansion
				{
					// Mark status
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Broadcast the error so user knows
					this.broadcastError(null, compactedPlaylistId);
				}
			}
			else // No playlist to expand
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				// Broadcast so user knows
				this.broadcastError(null, null);
			}

			return;
		}

		/*
		 *  Handle Save: take current playlist and save it
		 */
		if ("com.quarevio.ali.Audioplayer_1606843446_8e72d5aa82.PlaylistManager.action.SAVE".equals(action))
		{
			// Mark status: marks intended operation, not outcome
			setStatus(PlaylistStatus.SAVING);

			// Gets data from Intent
			String filename = workIntent.getStringExtra("com.quarevio.ali.PlaylistManager.extra.FILENAME");

			// Invoke savePlaylist to handle status, store, and Broadcasts
			this.savePlaylist(currentPlaylist, filename);

			// currentPlaylist may be null here, and savePlaylist turns that into ERROR_SAVING.
			return;
		}

		/*
		 *  Handle Cancel
		 */
		if ("com.quarevio.ali.Audioplayer_1606843446_8e72d5aa82.PlaylistManager.action.CANCEL".equals(action))
		{
			// Handled in onStartCommand
			return;
		}
	}

    /*
	 * Loads a playlist from a saved file, unless the saved copy is older than maxAge
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		// Stored in the field so onStartCommand and onDestroy can cancel this load from another
		// thread.
		this.loader = new Playlist.PlaylistStore();

		if (this.loader != null)
			try
			{
				//Get timestamp
				long now = System.currentTimeMillis();
				// Try to load
				this.loader.load(this, filename);
				if (this.loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);

				// If succeeded, check the age of the copy
				if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
				{
					// Check whether is stale
					long age = now - this.loader.timestamp;

					// A negative age means the saved timestamp is in the future, and it also
					// counts as stale. Example: with maxAge 86,400,000 and a copy saved 25 hours
					// ago, age is 90,000,000, so the status is STALE and null is returned.
					if (
							(maxAge > 0)
							&&
							((age < 0)
									||
									(age > maxAge))
							)
					{
						setStatus(PlaylistStatus.STALE);
					}
					else // If not stale, get and update the playlist
					{
						// If the load was cancelled, this branch is skipped and the status set by
						// the caller is left as it is.
						playlist = this.loader.toPlaylist(this);

						// Mark status = not stale
						setStatus(PlaylistStatus.FRESH);

						//  Update static store
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		return playlist;
	}

	/*
	 * Saves playlist to the given file
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Guard against bad save command
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			// Mark status = error saving
			setStatus(PlaylistStatus.ERROR_SAVING);

			// Broadcast the error so user knows
			this.broadcastError(filename, null);

			return;
		}

		// Set again because callers from EXPAND arrive with the status EXPANDED.
		setStatus(PlaylistStatus.SAVING);

		// Replaces any loader from an earlier load. onDestroy checks SAVING so that it does not
		// cancel this store.
		this.loader = new Playlist.PlaylistStore(playlist);

		if (this.loader == null)
			return;

		try
		{
			this.loader.save(this, filename);

			// Mark status = saved
			setStatus(PlaylistStatus.SAVED);

			// Broadcast the save so user knows
			this.broadcastSaved(filename);

			return;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		// Mark status = error saving
		setStatus(PlaylistStatus.ERROR_SAVING);

		// Broadcast the error so user knows
		this.broadcastError(filename, null);
	}

	/*
	 * Sets service status member plus in SP to persist it
	 */
	private void setStatus(PlaylistStatus status)
	{
		// The field is used by broadcastError in this process. The preference lets Activities read
		// the status through getStatus without binding.
		this.status = status;
		saveStatusPref("STATUS", status);
	}

	/*
	 * Saves status/error token to SP
	 */
	private void saveStatusPref(String key, PlaylistStatus value)
	{
		SharedPreferences sp = getSharedPreferences(
				"com.quarevio.ali.Audioplayer_1606843446_8e72d5aa82.PlaylistManager",
				MODE_PRIVATE);

		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();

			if (editor != null)
			{
				editor.putString(
						key,
						value.name()
						);

				// commit() writes synchronously on the worker thread, so a getStatus call made
				// after a broadcast sees the status that went with it.
				editor.commit();
			}
		}
    }

    /**
     *
     * PUBLIC API
     */

	/*
	 * Get status of last operation
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx)
	{
		// Just retrieve from preferences
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = ctx.getSharedPreferences(
				"com.quarevio.ali.Audioplayer_1606843446_8e72d5aa82.PlaylistManager",
				MODE_PRIVATE);

		if (sp != null)
		{
			if (sp.contains("STATUS"))
			{
				String token = sp.getString(
						"STATUS",
						PlaylistStatus.UNKNOWN.name()
						);

				// Stored tokens must stay valid constant names. valueOf throws
				// IllegalArgumentException for any other string.
				status = PlaylistStatus.valueOf(token);
			}
		}

		return status;
	}

	/*
	 * Retrieves current status and tells caller if it is expanding
	 */
	static boolean isExpanding(ContextWrapper ctx)
	{
		// Just retrieve current status
		PlaylistStatus status = getStatus(ctx);

		// Just indicates if current status is expanding
		return (status == PlaylistStatus.EXPANDING) ? true : false;
	}

	/*
	 * Checks if currently loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		// Just retrieve current status
		PlaylistStatus status = getStatus(ctx);

		// Just indicates if current status is either loading or expanding
		return (status == PlaylistStatus.LOADING)
				||
				(status == PlaylistStatus.EXPANDING);
	}

	/*
	 * Checks if currently saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{

		// Just retrieve current status
		PlaylistStatus status = getStatus(ctx);

		// Just indicates if current status is either saving or expanding
		return (status == PlaylistStatus.SAVING)
				||
				(status == PlaylistStatus.EXPANDING);
	}

	/*
	 * Load intent factory
	 */
	static Intent createLoadIntent(Context ctx, String filename)
	{
		Intent intent = new Intent(
				"com.quarevio.ali.Audioplayer_1606843446_8e72d5aa82.PlaylistManager.action.LOAD",
				null,
				ctx,
				Audioplayer_1606843446_8e72d5aa82_PlaylistManager.class);

		intent.putExtra(
				"com.quarevio.ali.PlaylistManager.extra.FILENAME",
				filename
				);

		// 0 turns off the staleness check, so any saved copy is accepted, whatever its age.
		intent.putExtra(
				"com.quarevio.ali.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L
				);

		return intent;
	}

	/*
	 * Send notice that saving finished
	 */
	private void broadcastSaved(String filename)
	{
		// Initializes a new Intent
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(
				"com.quarevio.ali.Audioplayer_1606843446_8e72d5aa82.PlaylistManager.broadcast.PLAYLIST_SAVED");

		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.quarevio.ali.PlaylistManager.extra.FILENAME", filename);

		// Broadcasts the Intent to receivers in this application.
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/*
	 * Send notice that there was an error
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// Initializes a new Intent
		Intent broadcastIntent = new Intent();

		// Sends the current status, so setStatus must be called before this.
		broadcastIntent.setAction(
				"com.quarevio.ali.Audioplayer_1606843446_8e72d5aa82.PlaylistManager.broadcast.ERROR");

		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Puts the status into the Intent
		broadcastIntent.putExtra("com.quarevio.ali.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.quarevio.ali.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra(
					"com.quarevio.ali.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);

		// Broadcasts the Intent to receivers in this application.
		broadcastManager.sendBroadcast(broadcastIntent);
	}

    /**
     *  Prefix of this service's actions
     */
    public static String getActionPrefix()
    {
    	// Every action string begins with this prefix, e.g. prefix + "action.LOAD". Extras use the
    	// separate "com.quarevio.ali.PlaylistManager.extra." prefix.
    	return "com.quarevio.ali.Audioplayer_1606843446_8e72d5aa82.PlaylistManager.";
    }
}
