/*
 * Turns a TrackInfo result into the owner's track info fields for one item and opens dialog 2.
 * Title and description always come from the item; only artist, album and year come from the tags.
 */
package com.mivorio.dev603083.app646781;

// Receives track info and shows it in the track info dialog.
final class Podcast24176_TrackTagsListener implements TrackInfoListener {
	final	Podcast24176 owner;
	final AudioItem	item;

	Podcast24176_TrackTagsListener(Podcast24176 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo metadata) {
		// Dialog 3 is removed and the pending request cleared before the fields change. Dialog 2
		// is shown only after they are refreshed.
		owner.removeDialog(3);
		owner.clearPendingRequest();
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			// Tag texts are copied as given and may themselves be null.
			owner.trackInfoYear = metadata.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Tags have no Shoutcast line. It is cleared so that a value left over from a stream's
		// earlier display does not remain.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoFields();
		owner.showingTrackInfo = true;
		// Here the scroll is reset after the fields are set; Podcast24176_ShowBasicTrackInfo
		// resets it before them.
		owner.resetTrackInfoScroll();
		owner.showDialog(2);
	}
}
