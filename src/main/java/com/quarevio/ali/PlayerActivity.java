/*
 * Runs one player screen. onCreate asks the screen's PlaylistManager service to load
 * playlistFile() and listens for its answers: on PLAYLIST_NOT_LOADED it expands the sample
 * playlist, and on the other answers it lists the tracks. A tapped row goes through play,
 * AudioLoader and the screen's load listener to playResult, which swaps in a fresh MediaPlayer.
 * The track info button runs requestTrackInfo, which reads tags on a worker thread and posts them
 * back with runOnUiThread. The screen's callbacks then fill dialog 2 through trackInfoLines.
 */
package com.quarevio.ali;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What the seven player screens share. A screen opens its playlist through its own
 * PlaylistManager (expanding and saving the sample playlist when none is saved yet), plays a
 * tapped track through AudioLoader and its own load listener, and shows the playing track's tags
 * through its own track info callbacks: dialog 3 while they are read, dialog 2 with them.
 */
abstract class PlayerActivity extends Activity {
	/**
	 * Prefix joined to each extra name on the expand intent, so the keys read as this prefix
	 * followed by FILES_RES_ID, FILENAME and so on.
	 */
	private static final String EXTRA = "com.quarevio.ali.PlaylistManager.extra.";

	/** The track that plays, or was asked for last. */
	AudioItem playing;
	MediaPlayer player;
	AudioLoader loader;
	TextView status;
	private Thread trackInfoRequest;
	private AlertDialog trackInfoDialog;
	private ArrayAdapter<String> titles;
	private final List<AudioItem> tracks = new ArrayList<AudioItem>();

	/**
	 * Any broadcast let through by the filter in onCreate other than PLAYLIST_NOT_LOADED is
	 * PLAYLIST_LOADED or PLAYLIST_EXPANDED. Both show whatever currentPlaylist() returns at that
	 * moment; the intent's extras are not read.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
				expandSamplePlaylist();
			} else {
				showPlaylist(currentPlaylist());
			}
		}
	};

	// The screen's own PlaylistManager.
	abstract Class<?> playlistManager();

	/**
	 * Start of the manager's action names: onCreate listens for this prefix plus
	 * "broadcast.PLAYLIST_LOADED" and the like, and expandSamplePlaylist sends this prefix plus
	 * "action.EXPAND".
	 */
	abstract String playlistActionPrefix();

	/**
	 * The intent asking the manager to load the named file; onCreate starts it as a service.
	 */
	abstract Intent createPlaylistLoadIntent(String filename);

	abstract void setCurrentPlaylist(Playlist playlist);

	abstract Playlist currentPlaylist();

	// The screen's own callbacks.
	abstract AudioLoader.AudioLoadListener loadListener(AudioItem item);

	abstract TrackInfoListener trackInfoListener(AudioItem item);

	/** Shows dialog 2 with what the item itself knows, when there is no local file to read. */
	abstract Runnable noTrackInfo(AudioItem item);

	abstract Runnable trackInfoFailed();

	/** The lines of dialog 2, from the screen's own track info fields. */
	abstract String[] trackInfoLines();

	/**
	 * Named after the concrete screen class, so each screen keeps its own file; a class
	 * FooActivity, for example, uses "FooActivity.playlist".
	 */
	String playlistFile() {
		return getClass().getSimpleName() + ".playlist";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);
		status = findViewById(R.id.status);
		titles = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = findViewById(R.id.tracks);
		list.setAdapter(titles);
		// A row's position is an index into tracks, because showPlaylist fills tracks and titles
		// in the same order.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				play(tracks.get(position));
			}
		});
		findViewById(R.id.track_info).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				requestTrackInfo();
			}
		});
		loader = new AudioLoader(this);

		// The filter takes the three playlist answers; with CATEGORY_DEFAULT added, broadcasts
		// that carry that category still match.
		String prefix = playlistActionPrefix() + "broadcast.";
		IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
		filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load is started, so the answer to that load always finds a
		// receiver.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(createPlaylistLoadIntent(playlistFile()));
	}

	@Override
	protected void onDestroy() {
		// Unregistered first, so no playlist broadcast reaches the screen while the loader and the
		// player are being released.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		loader.release();
		if (player != null) {
			player.release();
		}
		super.onDestroy();
	}

	/** No playlist saved yet: the compact sample playlist is expanded, and saved for next time. */
	private void expandSamplePlaylist() {
		// The compact sample playlist becomes current at once, keyed by the class name just as
		// playlistFile() is.
		setCurrentPlaylist(new Playlist(getClass().getSimpleName(), getString(R.string.sample_playlist)));
		// The four resource ids name the string arrays for files, titles, descriptions and track
		// types. FILENAME with SAVE_AFTER_EXPANDING asks for the result under playlistFile(),
		// which is the file the next onCreate asks to load.
		startService(new Intent(playlistActionPrefix() + "action.EXPAND", null, this, playlistManager())
			.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
			.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
			.putExtra(EXTRA + "FILENAME", playlistFile())
			.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
	}

	private void showPlaylist(Playlist playlist) {
		status.setText(playlist.title);
		// Both lists are rebuilt from scratch, so a second broadcast replaces the rows instead of
		// adding to them. Because tracks is a copy, later changes to playlist.tracks don't shift
		// the row positions.
		tracks.clear();
		tracks.addAll(playlist.tracks);
		titles.clear();
		for (AudioItem item : tracks) {
			titles.add(item.title);
		}
	}

	void play(AudioItem item) {
		// Set before the load starts, so a track info request made during the load already refers
		// to this item, even if the load then fails.
		playing = item;
		status.setText(getString(R.string.loading_track, item.title));
		loader.load(item, loadListener(item));
	}

	/** Plays the loaded file; an empty result shows the message that the load listener kept. */
	void playResult(AudioItem item, AudioLoadResult result, String message) {
		// A null message leaves the status empty and skips the toast.
		if (result == null || result.isEmpty()) {
			status.setText(message);
			if (message != null) {
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
			return;
		}
		try {
			// Only one player exists at a time: the old one is released before its replacement is
			// made, and onDestroy releases the last one.
			if (player != null) {
				player.release();
			}
			player = new MediaPlayer();
			player.setDataSource(result.path);
			// prepare() is synchronous, so start() runs only once the data source is ready.
			player.prepare();
			player.start();
			status.setText(getString(R.string.playing_track, item.title));
		} catch (IOException | RuntimeException e) {
			status.setText(getString(R.string.unable_to_play, item.title));
		}
	}

	/** Reads the playing track's tags on a worker thread; the screen's callbacks show them. */
	void requestTrackInfo() {
		// Taken once, so the worker reads the item asked for even if play() changes playing
		// meanwhile.
		final AudioItem item = playing;
		// Ignored when nothing has been played yet, or while an earlier read's thread is alive. A
		// finished thread no longer blocks a request, even before onTrackInfoRequestDone clears
		// the field.
		if (item == null || (trackInfoRequest != null && trackInfoRequest.isAlive())) {
			return;
		}
		// Dialog 3 is shown on both paths, and nothing in this class dismisses it.
		showDialog(3);
		if (item.path == null) {
			// Runs at once on the UI thread, and no worker is started.
			noTrackInfo(item).run();
			return;
		}
		trackInfoRequest = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Read off the UI thread; each outcome is posted back with runOnUiThread, so
					// the screen's callbacks run on the UI thread.
					final TrackInfo info = TrackInfo.read(item.path);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							trackInfoListener(item).onTrackInfo(info);
						}
					});
				} catch (IOException e) {
					// TrackInfo.read turns runtime errors into IOException, so every read failure
					// arrives here.
					runOnUiThread(trackInfoFailed());
				}
			}
		});
		trackInfoRequest.start();
	}

	void onTrackInfoRequestDone() {
		trackInfoRequest = null;
	}

	/** Puts the screen's track info fields into dialog 2 when it is there. */
	void refreshTrackInfo() {
		// Before dialog 2 is first made, or after prepareTrackInfoDialog, there is nothing to
		// update; onCreateDialog then reads the fields itself.
		if (trackInfoDialog != null) {
			trackInfoDialog.setMessage(trackInfoText());
		}
	}

	/** The fields that are set, a line each. */
	private String trackInfoText() {
		// Null and empty entries are skipped: {"a", "", null, "b"} gives "a\nb".
		List<String> lines = new ArrayList<String>();
		for (String line : trackInfoLines()) {
			if (!TextUtils.isEmpty(line)) {
				lines.add(line);
			}
		}
		return TextUtils.join("\n", lines);
	}

	/** Drops dialog 2, so that the next showDialog(2) builds it from the fields anew. */
	void prepareTrackInfoDialog() {
		// removeDialog discards the dialog the activity keeps for id 2, so the next showDialog(2)
		// calls onCreateDialog again.
		removeDialog(2);
		trackInfoDialog = null;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 3) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			return progress;
		}
		if (id == 2) {
			// Kept in trackInfoDialog so that refreshTrackInfo can change its message later.
			trackInfoDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info)
				.setMessage(trackInfoText())
				.setPositiveButton(android.R.string.ok, null)
				.create();
			return trackInfoDialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// The activity reuses dialog 2 on each showDialog(2), so its message is refreshed here
		// from the current fields.
		if (id == 2) {
			refreshTrackInfo();
		}
	}
}
