/*
 * Declares only the callback contract: onMetadata gets the parsed status, onFailure gets the raw
 * text and a code.
 */
package com.mivorio.dev603083.app646781;

/**
 * Hands on a live stream's status, or the response that could not be read with a negative status.
 */
public interface StreamMetadataFetcher {

	interface Listener {
		void onMetadata(StreamMetadata metadata);

		void onFailure(String html, int status);
	}
}
