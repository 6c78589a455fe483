/*
 * Applies a track-info result for one item to the player activity: it dismisses dialog 3, records
 * history, and sets the title, URL and artist details, then marks the activity ready and shows
 * dialog 2.
 */
package com.quarevio.ali;

final class TrackInfoListenerAdapter implements TrackInfoListener
{
	@SuppressWarnings("hiding")
	final Audioplayer_1606844300_a1a4e82951 activity;
	final AudioItem item;
	
	TrackInfoListenerAdapter(Audioplayer_1606844300_a1a4e82951 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		activity.removeDialog(3);
        activity.addHistoryEntry();
        activity.title = item.title;
        
        // A null info still completes the update, emptying artist, album and cover instead of
        // keeping the previous track's values.
        if(info != null)
        {
	        activity.artist = info.artist;
	       	activity.album = info.album;
	       	activity.cover = info.cover;
        }
        else
        {
        	activity.artist = "";
        	activity.album = "";
        	activity.cover = "";
        }
       	activity.description = "";
       	activity.url = item.url;
       	activity.updateStateButtons();
        activity.ready = true;
        activity.setAppStateCaption();
        activity.showDialog(2);
	}	
}
