/*
 * Holds one process-wide CacheContainer, created when Holder is first used.
 */
package com.mivorio.dev603083.app646781;

/**
 * Process-wide singleton created at application start.
 */
public class CacheContainer {

	public static class Holder {
		public static final CacheContainer INSTANCE = new CacheContainer();
	}
}
