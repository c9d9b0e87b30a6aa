package com.mivorio.dev455392.app986883;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that scales its image to keep the drawable's aspect ratio,
 * basing its height on its width, its width on its height, or both, as set
 * by attributes in the layout XML file. The size available to the image may
 * be limited to a ratio of the size of an ancestor view with a given id.
 */

public class AspectRatioImageView extends ImageView
{
  /**
   * Should the height of this view be based on the width?
   */
  private final boolean heightFromWidth;

  /**
   * Should the width of this view be based on the height?
   */
  private final boolean widthFromHeight;

  /**
   * The id of the ancestor view whose size the ratios are applied to.
   */
  private final int ratioParentId;

  /**
   * The ratio applied to the ancestor view's width.
   */
  private final double widthRatio;

  /**
   * The ratio applied to the ancestor view's height.
   */
  private final double heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    // Attributes are read by index, so the order of R.styleable.AspectRatioImageView must
    // match: 0 mode flags, 1 height ratio, 2 ancestor id, 3 width ratio.
    TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    // Attribute 0 is a bit set. Bit 1 means height from width and bit 2 means width from height,
    // so 3 sets both. The default 0 leaves plain ImageView sizing.
    heightFromWidth = (typedArray.getInt(0, 0) & 1) == 1;
    widthFromHeight = (typedArray.getInt(0, 0) & 2) == 2;
    // -1 means no ancestor, which turns off the ratio limit below.
    ratioParentId = typedArray.getResourceId(2, View.NO_ID);
    // Both ratios default to 1. When both are 1, the ancestor search is skipped even if an id is
    // set.
    widthRatio = typedArray.getFloat(3, 1);
    heightRatio = typedArray.getFloat(1, 1);
    typedArray.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);

    // The total horizontal and vertical padding
    final int totalHorizontalPadding = getPaddingLeft() + getPaddingRight();
    final int totalVerticalPadding = getPaddingTop() + getPaddingBottom();

    // The width and height that are available for the image content,
    // that is, the width and height after subtracting padding.
    double contentWidth = MeasureSpec.getSize(widthMeasureSpec) - totalHorizontalPadding;
    // These values go below zero when padding exceeds the spec size, and the spec size may be 0 in
    // UNSPECIFIED mode.
    double contentHeight = MeasureSpec.getSize(heightMeasureSpec) - totalVerticalPadding;

    // If desired, adjust the available height and width according
    // to the specified ratio
    if (this.ratioParentId != View.NO_ID && (this.widthRatio != 1 || this.heightRatio != 1))
    {
      // Find the ancestor view with the given id
      View v = (View)this.getParent();
      // The search starts at the direct parent and goes upward. v ends up null if no ancestor has
      // the id.
      while (v != null)
      {
        if (v.getId() == this.ratioParentId)
          break;
        v = (View)v.getParent();
      }

      if (v != null)
      {
        // Work out the available width and height according to
        // the calculated and specified ratios.

        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp != null)
        {
          double newWidth = -1;
          double newHeight = -1;

          // A fixed pixel size in the layout params wins. MATCH_PARENT and WRAP_CONTENT are not
          // positive, so they fall back to the ancestor's last measured size. Example: lp.width
          // 400, widthRatio 0.5, padding 20 gives newWidth 180.
          if (lp.width > 0)
            newWidth = lp.width * this.widthRatio - totalHorizontalPadding;
          else
            newWidth = v.getMeasuredWidth() * this.widthRatio - totalHorizontalPadding;

          if (lp.height > 0)
            newHeight = lp.height * this.heightRatio - totalVerticalPadding;
          else
            newHeight = v.getMeasuredHeight() * this.heightRatio - totalVerticalPadding;

          // Don't increase either the height or the width beyond that
          // which would normally be allocated.
          if (newWidth > 0 && contentWidth > newWidth)
            contentWidth = newWidth;

          // The ratio can only shrink the content box, and a non-positive result is ignored.
          if (newHeight > 0 && contentHeight > newHeight)
            contentHeight = newHeight;
        }
      }
    }

    Drawable d = getDrawable();

    if (d != null)
    {
      // We want to scale according to both the width and the height
      if (heightFromWidth && widthFromHeight)
      {
        double w = d.getIntrinsicWidth();
        double h = d.getIntrinsicHeight();

        // A drawable with no intrinsic size reports -1. Such drawables, and a missing drawable,
        // use the default ImageView measuring.
        if (w > 0 && h > 0)
        {
          // The smaller scale makes the image fit both sides. Example: content 300x300 and
          // drawable 100x50 give min(3, 6) = 3, so 300x150. Math.abs keeps the factor positive
          // when padding made the content size negative.
          final double factor = Math.min(Math.abs(contentWidth / w), Math.abs(contentHeight / h));
          w *= factor;
          h *= factor;

          // Adding 0.5 before the int cast rounds to the nearest pixel. Padding is added back
          // after scaling.
          widthSize = (int)(w + 0.5) + totalHorizontalPadding;
          heightSize = (int)(h + 0.5) + totalVerticalPadding;

          widthMode = MeasureSpec.EXACTLY;
          heightMode = MeasureSpec.EXACTLY;

          super.onMeasure(
            MeasureSpec.makeMeasureSpec(widthSize, widthMode),
            MeasureSpec.makeMeasureSpec(heightSize, heightMode));
        }
        else
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }

      // We only want to scale according to the width.
      else if (heightFromWidth)
      {
        final double intrinicWidth = d.getIntrinsicWidth();
        if (intrinicWidth > 0)
        {
          // Only the height is forced. The width spec passes through unchanged. Example: content
          // width 300 and a 200x100 drawable give 150 plus vertical padding.
          int h = (int)(contentWidth * d.getIntrinsicHeight() / intrinicWidth + 0.5);
          h += totalVerticalPadding;
          heightMode = MeasureSpec.EXACTLY;
          heightSize = h;

          super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(heightSize, heightMode));
        }
        else
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }

      // We only want to scale according to the height.
      else if (widthFromHeight)
      {
        final double intrinicHeight = d.getIntrinsicHeight();
        if (intrinicHeight > 0)
        {
          // Mirror of the width case. Example: content height 150 and a 200x100 drawable give 300
          // plus horizontal padding.
          int w = (int)(contentHeight * d.getIntrinsicWidth() / intrinicHeight + 0.5);
          w += totalHorizontalPadding;
          widthMode = MeasureSpec.EXACTLY;
          widthSize = w;

          super.onMeasure(
            MeasureSpec.makeMeasureSpec(widthSize, widthMode),
            heightMeasureSpec);
        }
        else
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }

      // Base sizing on the underlying Android behaviour.
      else
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    else
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
}
