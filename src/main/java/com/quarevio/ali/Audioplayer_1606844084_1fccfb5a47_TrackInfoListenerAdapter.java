/*
 * Receives the fetched metadata for one item and moves the player from dialog 3 to dialog 2.
 * Artist, album and year are copied into the player's info fields, and showingTrackInfo is raised
 * before the dialog appears.
 */
package com.quarevio.ali;

	final class Audioplayer_1606844084_1fccfb5a47_TrackInfoListenerAdapter implements TrackInfoListener {
		final AudioItem item;
		final Audioplayer_1606844084_1fccfb5a47 player;

		Audioplayer_1606844084_1fccfb5a47_TrackInfoListenerAdapter(Audioplayer_1606844084_1fccfb5a47 audioplayer, AudioItem audioItem) {
			player = audioplayer;
			item = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// Dialog 3 is closed before dialog 2 is shown.
			player.removeDialog(3);
			this.player.onTrackInfoRequestDone();
			this.player.infoTitle = this.item.title;
			// A null result gives empty strings, so the dialog never receives null fields. Title
			// and path always come from the item.
			if (trackInfo != null) {
				this.player.infoArtist = trackInfo.artist;
				this.player.infoAlbum = trackInfo.album;
				this.player.infoYear = trackInfo.year;
			} else {
				this.player.infoArtist = "";
				this.player.infoAlbum = "";
				this.player.infoYear = "";
			}
			// The comment field is not taken from the result and is emptied on every call.
			this.player.infoComment = "";
			this.player.infoPath = this.item.path;
			// All info fields are set before the refresh and before the dialog is prepared and
			// shown.
			this.player.refreshTrackInfo();
			// showingTrackInfo is raised before prepareTrackInfoDialog here, whereas
			// ClearTrackInfoTask calls prepareTrackInfoDialog before it fills any field.
			this.player.showingTrackInfo = true;
			this.player.prepareTrackInfoDialog();
			this.player.showDialog(2);
		}
	}
