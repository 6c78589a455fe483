/*
 * The screen hands out this runnable for the no-info case; it closes dialog 3 and opens dialog 2,
 * filled from the item alone.
 */
package com.quarevio.ali;

// Shows the track info dialog with empty info when no info could be fetched.
final class Audioplayer_1606843718_3b44bc8382_ClearTrackInfoTask implements Runnable
{
	final Audioplayer_1606843718_3b44bc8382 owner;
	final AudioItem item;

	Audioplayer_1606843718_3b44bc8382_ClearTrackInfoTask(Audioplayer_1606843718_3b44bc8382 owner,
		AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// This matches the null-result path of the TrackInfoListener: the title and path come from
		// the item, and the other fields are empty.
		this.owner.removeDialog(3);
		this.owner.onTrackInfoRequestDone();
		// The dialog is prepared before the fields are set here, whereas the listener adapter
		// prepares it after refreshTrackInfo.
		this.owner.prepareTrackInfoDialog();
		this.owner.trackTitle = this.item.title;
		this.owner.trackAlbum = "";
		this.owner.trackArtist = "";
		this.owner.trackYear = "";
		this.owner.trackComment = "";
		// AudioLoader sets item.path only after a successful load, so it can still be null here.
		this.owner.trackPath = this.item.path;

		this.owner.refreshTrackInfo();
		this.owner.trackInfoRequested = true;
		this.owner.showDialog(2);
	}
}
