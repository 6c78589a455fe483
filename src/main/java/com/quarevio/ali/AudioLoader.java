/*
 * Runs one load at a time. load stores the item and listener and resolves them once the service is
 * bound, either finishing at once with a cached file or starting a download and waiting for a
 * broadcast naming that URL. Every outcome goes through finish, which clears the pending item
 * before calling the listener exactly once.
 */
package com.quarevio.ali;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Gets a track's local file through AudioCacheService, bound through its LocalBinder: the cached
 * file at once, else a download and the file when the service broadcasts it. Failures reach the
 * listener as onMessage(text, -1) (download error) or onMessage(text, -3) (no network), and the
 * load then ends with an empty result.
 */
final class AudioLoader implements ServiceConnection {
	interface AudioLoadListener {
		void onLoaded(AudioLoadResult result);

		void onMessage(String message, int code);
	}

	private final Context context;
	/**
	 * Null until the binding connects and again after a disconnect.
	 */
	private AudioCacheService service;
	private AudioItem item;
	private AudioLoadListener listener;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			// Broadcasts arriving with no load pending, or for another URL, are ignored.
			if (item == null) {
				return;
			}
			String action = intent.getAction();
			if (AudioCacheService.BROADCAST_ERROR.equals(action)) {
				if (item.url.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE))) {
					fail(intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE), -1);
				}
			} else if (AudioCacheService.BROADCAST_STATUS_CHANGE.equals(action)) {
				if (item.url.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE))
						&& CacheItem.Status.CANCELLED.name().equals(intent.getStringExtra(AudioCacheService.EXTRA_STATUS))) {
					finish(null);
				}
			} else if (item.url.equals(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI))) {
				finish(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
			}
		}
	};

	AudioLoader(Context context) {
		this.context = context;
		IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED);
		filter.addAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
		filter.addAction(AudioCacheService.BROADCAST_ERROR);
		filter.addAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
		// Binding is asynchronous, so a load requested before onServiceConnected waits for it.
		context.bindService(new Intent(context, AudioCacheService.class), this, Context.BIND_AUTO_CREATE);
	}

	/** Loads the item for the listener; a load still running is dropped. */
	void load(AudioItem item, AudioLoadListener listener) {
		// A pending load is replaced, and its listener never hears back.
		this.item = item;
		this.listener = listener;
		if (service != null) {
			resolve();
		}
	}

	private void resolve() {
		String path = service.getFilePath(item.url);
		// The status and the file on disk must both agree, so an entry whose file has been removed
		// leads to a fresh download.
		if (service.isCached(item.url) && new File(path).exists()) {
			finish(path);
		} else if (!NetworkUtil.isConnected()) {
			fail(context.getString(R.string.no_network), -3);
		} else if (!service.download(item.url)) {
			fail(context.getString(R.string.download_error, item.url, ""), -1);
		}
	}

	private void finish(String path) {
		AudioLoadListener done = listener;
		if (path != null) {
			item.path = path;
		}
		// Cleared before the callback, so the listener may start the next load from onLoaded.
		item = null;
		listener = null;
		done.onLoaded(new AudioLoadResult(path));
	}

	private void fail(String message, int code) {
		// onMessage comes before finish, so the adapters store the message before onLoaded reads
		// it.
		listener.onMessage(message, code);
		finish(null);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		service = ((LocalBinder<AudioCacheService>) binder).getService();
		if (item != null) {
			resolve();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		service = null;
	}

	void release() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		context.unbindService(this);
	}
}
