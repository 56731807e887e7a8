/*
 * ImageView that sizes itself from its drawable's aspect ratio, based on fitMode flags read from
 * XML attributes. onMeasure starts from the spec sizes minus padding. It may cap them at a
 * fraction of a chosen ancestor's size. It then scales the drawable to fit width, height or both,
 * and passes EXACTLY specs to ImageView's own measuring. With no drawable, no fit flag or no
 * positive intrinsic size, it measures as a plain ImageView.
 */
package com.mivorio.dev603083.app646781;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
  /**
   * fitMode is a bit field: bit 1 sets fitWidth and bit 2 sets fitHeight, so 3 enables both and
   * the default 0 enables neither.
   */
  private final boolean fitWidth;
  private final boolean fitHeight;
  /**
   * Id of an ancestor whose size caps this view; -1 means no ancestor cap.
   */
  private final int ratioParentId;
  /**
   * Fractions of the ancestor's width and height used for the cap; both default to 1, which turns
   * the cap off.
   */
  private final double widthRatio;
  private final double heightRatio;

  public AspectRatioImageView(final Context context, final AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);

    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    fitWidth = ((a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 1) == 1);
    fitHeight = ((a.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 2) == 2);
    ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
    widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
    a.recycle();
  }

  @Override
  protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);

    int targetWidth = MeasureSpec.getSize(widthMeasureSpec);
    int targetHeight = MeasureSpec.getSize(heightMeasureSpec);

    int hPadding = (getPaddingLeft() + getPaddingRight());
    int vPadding = (getPaddingTop() + getPaddingBottom());

    // Content space available inside the padding, before any ancestor cap.
    double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
    double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

    // The ancestor cap applies only when an ancestor id is set and at least one ratio differs from
    // 1.
    if (ratioParentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
      View parent = (View) (getParent());
      // Walks up until an id matches; a non-View parent ends the walk with null, and then no cap
      // applies.
      while (parent != null) {
        if (parent.getId() == ratioParentId) {
          break;
        }
        parent = parent.getParent() instanceof View ? (View) (parent.getParent()) : null;
      }
      if (parent != null) {
        ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
        double ratioMaxWidth;
        double ratioMaxHeight;
        if (layoutParams != null) {
          // A fixed positive layout size is preferred, while MATCH_PARENT and WRAP_CONTENT are
          // negative and fall back to the ancestor's measured size.
          if (layoutParams.width > 0) {
            ratioMaxWidth = layoutParams.width * widthRatio - hPadding;
          } else {
            ratioMaxWidth = parent.getMeasuredWidth() * widthRatio - hPadding;
          }

          if (layoutParams.height > 0) {
            ratioMaxHeight = layoutParams.height * heightRatio - vPadding;
          } else {
            ratioMaxHeight = parent.getMeasuredHeight() * heightRatio - vPadding;
          }

          // Caps only shrink the space and non-positive caps are ignored: ancestor height 800,
          // heightRatio 0.5 and vPadding 20 give 380, which replaces a maxHeight of 980.
          if (ratioMaxHeight > 0 && maxHeight > ratioMaxHeight) {
            maxHeight = ratioMaxHeight;
          }
          if (ratioMaxWidth > 0 && maxWidth > ratioMaxWidth) {
            maxWidth = ratioMaxWidth;
          }
        }
      }
    }

    Drawable drawable = getDrawable();
    if (drawable != null) {
      if (fitWidth && fitHeight) {
        double w = drawable.getIntrinsicWidth();
        double h = drawable.getIntrinsicHeight();
        if (w > 0 && h > 0) {
          // Uses one uniform scale, the smaller of the two: a 200x100 drawable in 600x400 gives
          // scales 3 and 4, so 3, measuring 600x300 plus padding.
          double widthScale = Math.abs(maxWidth / w);
          double heightScale = Math.abs(maxHeight / h);
          double scale = Math.min(widthScale, heightScale);
          // Adding 0.5 before the int cast rounds to the nearest pixel.
          int height = (int) (h * scale + 0.5);
          int width = (int) (w * scale + 0.5);
          super.onMeasure(MeasureSpec.makeMeasureSpec(width + hPadding, MeasureSpec.EXACTLY),
                  MeasureSpec.makeMeasureSpec(height + vPadding, MeasureSpec.EXACTLY));
        } else {
          // A drawable without an intrinsic size, such as a color drawable reporting -1, cannot
          // give a ratio, so it falls back to normal measuring.
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }

      else if (fitWidth) {
        double w = drawable.getIntrinsicWidth();
        if (w > 0) {
          double h = drawable.getIntrinsicHeight();
          // Height follows the width: a 200x100 drawable with maxWidth 600 gets height 300, while
          // the width spec passes through unchanged.
          int height = (int) (maxWidth * h / w + 0.5);
          super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height + vPadding, MeasureSpec.EXACTLY));
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }

      else if (fitHeight) {
        double h = drawable.getIntrinsicHeight();
        if (h > 0) {
          double w = drawable.getIntrinsicWidth();
          int width = (int) (w * maxHeight / h + 0.5);
          super.onMeasure(MeasureSpec.makeMeasureSpec(width + hPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }

      else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
