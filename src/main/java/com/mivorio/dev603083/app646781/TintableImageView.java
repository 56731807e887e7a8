package com.mivorio.dev603083.app646781;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Custom implementation of {@link ImageView} which tints the source image
 * with a color state list.
 */
public class TintableImageView extends ImageView {

	private ColorStateList tint;
	/**
	 * SRC_IN keeps the image's alpha and replaces its colors with the tint.
	 */
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	public TintableImageView(Context context) {
		super(context);
	}

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAttributes(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadAttributes(context, attrs, defStyle);
	}

	/**
	 * If the tint has been set, set the color filter on the image to match.
	 */
	private void applyTint() {
		if (tint != null) {
			// 0 is transparent, so under SRC_IN a state the list does not cover hides the image
			// entirely.
			final int color = tint.getColorForState(getDrawableState(), 0);
			setColorFilter(color, tintMode);
		}
	}

	/**
	 * Helper method to load the attributes.
	 */
	private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
		// A missing resource is swallowed, which leaves the view untinted.
		try {
			if (context != null) {
				TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
				// A tint resource id is preferred; otherwise an inline color is read from the same
				// index.
				final int tintId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
				if (tintId != 0)
					tint = android.support.v7.content.res.AppCompatResources.getColorStateList(context, tintId);
				else {
					tint = a.getColorStateList(R.styleable.TintableImageView_tint);
				}
				a.recycle();
				applyTint();
			}
		} catch (Resources.NotFoundException e) {
		}
	}

	/**
	 * Sets the image resource (0 clears the image) and the tint ({@code null} clears the tint) of the target view.
	 *
	 * @param target The view to update.
	 * @param image  The drawable image resource id, or 0.
	 * @param tint   The color tint state list for the image, or {@code null}.
	 */
	public static void setTintedImage(TintableImageView target, int image, ColorStateList tint) {
		if (target == null) {
			throw new IllegalArgumentException("target tintableImageView is null");
		}
		if (image != 0)
			target.setImageResource(image);
		else
			target.setImageDrawable(null);

		// The mode is always reset to SRC_IN, overriding any earlier mode.
		final PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

		target.tint = tint;
		target.tintMode = tintMode;
		if (tint != null) {
			final int color = tint.getColorForState(target.getDrawableState(), 0);
			target.setColorFilter(color, tintMode);
			target.invalidate();
		} else {
			// We've removed the tint, so reset the color filter
			target.clearColorFilter();
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// A non-stateful list gives one color for every state, so the filter set earlier stays
		// valid.
		if (tint != null && tint.isStateful())
			applyTint();
	}
}
