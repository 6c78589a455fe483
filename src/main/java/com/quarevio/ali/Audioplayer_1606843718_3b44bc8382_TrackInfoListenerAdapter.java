/*
 * Receives one info lookup's result for the item it was created for and fills the screen's fields,
 * then shows dialog 2. Album, artist and year come from the result, and the title and path come
 * from the item.
 */
package com.quarevio.ali;

// A listener to capture the results of a fetch of info about the
// audio playing and to show them.
final class Audioplayer_1606843718_3b44bc8382_TrackInfoListenerAdapter implements TrackInfoListener
{
	final Audioplayer_1606843718_3b44bc8382 owner;
	final AudioItem item;

	Audioplayer_1606843718_3b44bc8382_TrackInfoListenerAdapter(Audioplayer_1606843718_3b44bc8382 owner,
		AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result)
	{
		// Dialog 3 is removed before dialog 2 is shown, so the two are never open at once.
		this.owner.removeDialog(3);
		this.owner.onTrackInfoRequestDone();
		this.owner.trackTitle = this.item.title;

		if (result != null)
		{
			this.owner.trackAlbum = result.album;
			this.owner.trackArtist = result.artist;
			this.owner.trackYear = result.year;
		}
		else
		{
			// A null result leaves empty strings rather than nulls, so the dialog always has text
			// to show.
			this.owner.trackAlbum = "";
			this.owner.trackArtist = "";
			this.owner.trackYear = "";
		}

		// The comment is always cleared, so nothing from an earlier track is left in it.
		this.owner.trackComment = "";
		// item.path is null until AudioLoader records a loaded file.
		this.owner.trackPath = this.item.path;

		this.owner.refreshTrackInfo();
		// The flag is set before the dialog is prepared and shown.
		this.owner.trackInfoRequested = true;
		this.owner.prepareTrackInfoDialog();

		this.owner.showDialog(2);
	}
}
