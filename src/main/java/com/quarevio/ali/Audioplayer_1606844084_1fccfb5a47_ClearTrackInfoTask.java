/*
 * Runnable for an item whose metadata was not fetched. It closes dialog 3, ends the info request
 * and shows dialog 2, filled only from the item.
 */
package com.quarevio.ali;

	final class Audioplayer_1606844084_1fccfb5a47_ClearTrackInfoTask implements Runnable {
		final AudioItem item;
		final Audioplayer_1606844084_1fccfb5a47 player;

		Audioplayer_1606844084_1fccfb5a47_ClearTrackInfoTask(Audioplayer_1606844084_1fccfb5a47 audioplayer, AudioItem audioItem) {
			player = audioplayer;
			item = audioItem;
		}

		@Override
		public final void run() {
			player.removeDialog(3);
			player.onTrackInfoRequestDone();
			// prepareTrackInfoDialog runs before any info field is set, whereas the listener path
			// calls it after.
			player.prepareTrackInfoDialog();
			player.infoTitle = item.title;
			player.infoArtist = "";
			player.infoAlbum = "";
			player.infoYear = "";
			player.infoComment = "";
			player.infoPath = item.path;
			player.refreshTrackInfo();
			player.showingTrackInfo = true;
			player.showDialog(2);
		}
	}
