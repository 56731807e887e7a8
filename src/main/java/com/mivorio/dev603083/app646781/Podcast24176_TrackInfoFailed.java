/*
 * Unlike the success paths, it leaves the pending request and the track info fields as they were
 * and does not open dialog 2.
 */
package com.mivorio.dev603083.app646781;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Podcast24176_TrackInfoFailed implements Runnable {
	final Podcast24176 owner;

	Podcast24176_TrackInfoFailed(Podcast24176 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
