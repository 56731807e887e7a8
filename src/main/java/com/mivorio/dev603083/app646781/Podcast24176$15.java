package com.mivorio.dev603083.app646781;

// Receives stream metadata for the track info dialog and keeps
// the last bad response.
final class Podcast24176$15 implements StreamMetadataFetcher.Listener {
	final Podcast24176 owner;
	final AudioItem	item;

	Podcast24176$15(Podcast24176 _owner, AudioItem _item) {
		owner = _owner;
		item = _item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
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
