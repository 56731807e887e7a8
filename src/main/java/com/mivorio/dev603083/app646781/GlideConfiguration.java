package com.mivorio.dev603083.app646781;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Configures Glide to decode images as 32-bit bitmaps.
 */
public class GlideConfiguration implements GlideModule {
	/**
	 * ARGB_8888 uses 4 bytes per pixel, twice RGB_565, and keeps the alpha channel.
	 */
	@Override
	public final void applyOptions(Context context, GlideBuilder builder) {
		// Decode with ARGB_8888 for full transparency support
		builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public void registerComponents(Context context, Glide glide) {
	}
}
