/*
 * LinearLayout that loads a fade animation, times it from the slideDuration attribute (300 ms by
 * default), and hides itself when the animation ends. SavedState parcels one int after the base
 * view state.
 */
package com.mivorio.dev603083.app646781;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

	private int duration = 300;
	private boolean visible = false;
	private Animation fadeAnimation = null;

	public SlidingPanel(Context context, AttributeSet attr) {
		super(context, attr);
		TypedArray a = context.obtainStyledAttributes(attr, R.styleable.SlidingPanel, 0, 0);
		this.duration = a.getInt(R.styleable.SlidingPanel_slideDuration, 300);
		a.recycle();
		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
		fadeAnimation.setDuration(duration);
		// animationListener is declared below, but field initializers run before this constructor
		// body, so it is already set here.
		fadeAnimation.setAnimationListener(animationListener);
	}

	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// GONE also frees the panel's layout space, unlike INVISIBLE.
			setVisibility(View.GONE);
		}
	};

	static class SavedState extends View.BaseSavedState {
		/**
		 * Creator the framework uses to rebuild the state from a parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel parcel) {
				return new SavedState(parcel);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
		int value;

		private SavedState(Parcel parcel) {
			super(parcel);
			// Must read in the same order writeToParcel writes: base state first, then value.
			value = parcel.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(value);
		}
	}
}
