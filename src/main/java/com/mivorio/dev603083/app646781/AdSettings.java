/*
 * Holds the placement choices that AdLoader.load accepts for a banner.
 */
package com.mivorio.dev603083.app646781;

/**
 * Where a screen puts its banner.
 */
public class AdSettings {

	public enum Placement {
		CONTENT, BOTTOM
	}
}
