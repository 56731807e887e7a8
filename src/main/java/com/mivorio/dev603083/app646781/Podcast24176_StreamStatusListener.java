/*
 * Passes a StreamMetadataFetcher's result to the owner screen. Metadata goes to showTrackInfo
 * together with the item it was fetched for, and a failure only records the raw response in
 * owner.lastBadHtml.
 */
package com.mivorio.dev603083.app646781;

// Receives stream metadata for the track info dialog and keeps
// the last bad response.
final class Podcast24176_StreamStatusListener implements StreamMetadataFetcher.Listener {
	final Podcast24176 owner;
	final AudioItem	item;

	Podcast24176_StreamStatusListener(Podcast24176 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		// item was captured when this listener was built, so the metadata is shown for that track
		// even if another one is playing by now.
		owner.showTrackInfo(item, metadata);
	}

	/**
	 * Only statuses -1 and -3 store the response. Any other failure leaves lastBadHtml unchanged.
	 */
	@Override
	public final void onFailure(String html, int status) {
		switch (status) {
			case -1:
			case -3:
				owner.lastBadHtml = html;
				break;
		}
	}
}
