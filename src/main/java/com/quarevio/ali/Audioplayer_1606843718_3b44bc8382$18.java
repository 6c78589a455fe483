package com.quarevio.ali;

// Shows the track info dialog with empty info when no info could be fetched.
final class Audioplayer_1606843718_3b44bc8382$18 implements Runnable
{
	final Audioplayer_1606843718_3b44bc8382 owner;
	final AudioItem item;

	Audioplayer_1606843718_3b44bc8382$18(Audioplayer_1606843718_3b44bc8382 owner,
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
		Audioplayer_1606843718_3b44bc8382.access$4500(this.owner);
		Audioplayer_1606843718_3b44bc8382.access$4700(this.owner);
		this.owner.trackTitle = this.item.title;
		this.owner.trackAlbum = "";
		this.owner.trackArtist = "";
		this.owner.trackYear = "";
		this.owner.trackComment = "";
		this.owner.trackPath = this.item.path;

		Audioplayer_1606843718_3b44bc8382.access$4300(this.owner);
		this.owner.trackInfoRequested = true;
		this.owner.showDialog(2);
	}
}
