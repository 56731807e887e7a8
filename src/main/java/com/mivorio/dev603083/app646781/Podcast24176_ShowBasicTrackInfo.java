/*
 * Fills the owner's track info fields straight from an AudioItem, with no fetched tags. The order
 * matters: the progress dialog is removed and the pending request cleared first, then the fields
 * are set, and refreshTrackInfoFields runs before showDialog(2).
 */
package com.mivorio.dev603083.app646781;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and Shoutcast are
 * left empty.
 */
final class Podcast24176_ShowBasicTrackInfo implements Runnable {
	final Podcast24176 owner;
	final AudioItem item;

	Podcast24176_ShowBasicTrackInfo(Podcast24176 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearPendingRequest();
		owner.resetTrackInfoScroll();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
