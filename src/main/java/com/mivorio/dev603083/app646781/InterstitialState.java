/*
 * Plain int codes for an interstitial's states, compared with == by whoever reads getState().
 */
package com.mivorio.dev603083.app646781;

/**
 * States an interstitial reports through InterstitialHelperBase.getState().
 */
public final class InterstitialState {
	public static final int CLOSED = 0;
	public static final int SHOWN = 1;
	public static final int FAILED = 2;
	public static final int LOADING = 3;
}
