/*
 * Runnable that dismisses dialog 3, records a history entry and caption, resets the activity's
 * track fields to the item's title and URL with the rest emptied, then marks it ready and shows
 * dialog 2.
 */
package com.quarevio.ali;

final class ClearTrackInfoTask implements Runnable
{
	@SuppressWarnings("hiding")
	final Audioplayer_1606844300_a1a4e82951 activity;
	final AudioItem item;
	
	ClearTrackInfoTask(Audioplayer_1606844300_a1a4e82951 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.addHistoryEntry();
		activity.setAppStateCaption();
		
		activity.title = item.title;
        activity.artist = "";
       	activity.album = "";
       	activity.cover = "";
       	activity.description = "";
       	activity.url = item.url;
       	activity.updateStateButtons();
        activity.ready = true;
        activity.showDialog(2);
	}	
}
