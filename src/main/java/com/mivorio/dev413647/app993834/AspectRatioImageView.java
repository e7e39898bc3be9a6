package com.mivorio.dev413647.app993834;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Use this class instead of the normal ImageView to show differently sized images within your design. To set the image
 * use ImageView.setImageDrawable.
 * <p>
 *     The adjust attribute selects how the size of the view is computed:
 *
 *     - 0x01: The height is computed from the available width to maintain the aspect ratio of the image
 *     - 0x02: The width is computed from the available height to maintain the aspect ratio of the image
 *     - 0x03: Both the width and height are scaled so the whole image fits the available space
 *
 *     The optional ratio parent id identifies an ancestor view to use when constraining the size of this
 *     view. The available width is limited to the ancestor's width times the width ratio, and the available height
 *     to the ancestor's height times the height ratio, less this view's padding. If the ancestor is not found, or
 *     both ratios are 1, the ratios are ignored.
 * </p>
 */
public class AspectRatioImageView extends ImageView
{
  /**
   * @see android.view.View#View(android.content.Context, android.util.AttributeSet)
   */
  public AspectRatioImageView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  /**
   * @see android.view.View#View(android.content.Context, AttributeSet, int)
   */
  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    // Unset attributes keep plain ImageView sizing: adjust 0 turns both flags off, both ratios
    // default to 1, and parent id -1 skips the ancestor lookup.
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    // Attribute indexes: 0 adjust flags, 1 height ratio, 2 ratio parent id, 3 width ratio.
    int adjust = a.getInt(0, 0);
    // Adjust is a bit set, so 3 turns on both the width and the height flag.
    mAdjustWidth = (adjust & 0x01) == 0x01;
    mAdjustHeight = (adjust & 0x02) == 0x02;
    mRatioParentId = a.getResourceId(2, -1);
    mWidthRatio = a.getFloat(3, 1.0f);
    mHeightRatio = a.getFloat(1, 1.0f);
    a.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    int viewPadding = getPaddingLeft() + getPaddingRight();
    int hPadding = getPaddingTop() + getPaddingBottom();
    // Available space excludes padding; the padding is added back when the exact measure spec is
    // built.
    double availableWidth = (double) MeasureSpec.getSize(widthMeasureSpec) - viewPadding;
    double availableHeight = (double) MeasureSpec.getSize(heightMeasureSpec) - hPadding;
    // The ancestor is searched for only when an id is set and at least one ratio differs from 1.
    if (mRatioParentId != -1 && (mWidthRatio != 1.0 || mHeightRatio != 1.0))
    {
      ViewParent view = getParent();
      View ancestor = null;
      while (view instanceof View && (ancestor = (View) view) != null)
      {
        if (ancestor.getId() == mRatioParentId)
        {
          ViewGroup.LayoutParams params = ancestor.getLayoutParams();
          if (params != null)
          {
            // If the ancestor has set up real values we'll use them, otherwise we'll use what the view currently has.
            double ancestorWidth = (params.width > 0) ? params.width : ancestor.getMeasuredWidth();
            double ancestorHeight = (params.height > 0) ? params.height : ancestor.getMeasuredHeight();
            // For example, an ancestor 400 wide with a width ratio of 0.5 and 20 of horizontal
            // padding gives w = 180.
            double w = ancestorWidth * mWidthRatio - viewPadding;
            double h = ancestorHeight * mHeightRatio - hPadding;
            // The ancestor can only shrink the available space, never grow it, and a non-positive
            // result is ignored.
            if (w > 0 && availableWidth > w) availableWidth = w;
            if (h > 0 && availableHeight > h) availableHeight = h;
          }
          // The search stops at the first ancestor with a matching id, even when that ancestor has
          // no layout params.
          break;
        }
        view = ancestor.getParent();
      }
    }
    Drawable d = getDrawable();
    if (d != null)
    {
      if (mAdjustWidth && mAdjustHeight)
      {
        double drawableWidth = (double) d.getIntrinsicWidth();
        double drawableHeight = (double) d.getIntrinsicHeight();
        // A drawable without an intrinsic size reports -1, so it falls back to the normal
        // ImageView measure.
        if (drawableWidth > 0 && drawableHeight > 0)
        {
          // The smaller factor makes the image fit both dimensions. For example, 300x200 available
          // and a 600x200 image give factors 0.5 and 1.0, so the view is 300x100.
          double dw = Math.abs(availableWidth / drawableWidth); /*first scale factor*/
          double dh = Math.abs(availableHeight / drawableHeight); /*second scale factor*/
          double scaleFactor = Math.min(dw, dh);
          // Adding 0.5 before truncating rounds to the nearest pixel.
          int w = (int) (drawableWidth * scaleFactor + 0.5);
          int h = (int) (drawableHeight * scaleFactor + 0.5);
          int width = width = MeasureSpec.makeMeasureSpec(w + viewPadding, MeasureSpec.EXACTLY);
          int height = height = MeasureSpec.makeMeasureSpec(h + hPadding, MeasureSpec.EXACTLY);
          super.onMeasure(width, height);
        }
        else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
      else if (mAdjustWidth)
      {
        double drawableWidth = (double) d.getIntrinsicWidth();
        if (drawableWidth > 0)
        {
          // This computes the height from the width. For example, 300 available and a 600x400
          // image give 200. Only the height spec becomes exact; the width spec is passed on
          // unchanged.
          int w = (int) (0.5 + availableWidth * d.getIntrinsicHeight() / drawableWidth);
          int width = MeasureSpec.makeMeasureSpec(w + hPadding, MeasureSpec.EXACTLY);
          super.onMeasure(widthMeasureSpec, width);
        }
        else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
      else if (mAdjustHeight)
      {
        double drawableHeight = (double) d.getIntrinsicHeight();
        if (drawableHeight > 0)
        {
          // This computes the width from the height. For example, 200 available and a 600x400
          // image give 300.
          int w = (int) (0.5 + availableHeight * d.getIntrinsicWidth() / drawableHeight);
          int width = MeasureSpec.makeMeasureSpec(w + viewPadding, MeasureSpec.EXACTLY);
          super.onMeasure(width, heightMeasureSpec);
        }
        else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
      else
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    
  }

  private final boolean mAdjustWidth;
  private final boolean mAdjustHeight;
  private final int mRatioParentId;
  private final double mWidthRatio;
  private final double mHeightRatio;
}
