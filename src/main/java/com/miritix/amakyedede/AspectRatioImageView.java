/*
 * Sizes an ImageView so its drawable keeps its own aspect ratio. The constructor reads a fit mode,
 * two ratios and an ancestor id from XML attributes once. onMeasure can cap the available space by
 * a fraction of the named ancestor's size, then derives the free dimension or dimensions from the
 * drawable's intrinsic size and passes EXACTLY specs to super.onMeasure. With no drawable, no
 * intrinsic size or fit mode 0, it measures like a plain ImageView.
 */
package com.miritix.amakyedede;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
  private final boolean matchWidth;
  private final boolean matchHeight;
  
  /**
   * Fractions of the ancestor's size used as caps; both default to 1, and with both at 1 the
   * ancestor is never looked up.
   */
  private final double widthRatio;
  private final double heightRatio;
  /**
   * Resource id of the ancestor to measure against, or -1 when the attribute is absent, which
   * turns the cap off.
   */
  private final int parentId;
  
  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }
  
  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    // Bit 1 of fitMode sets matchWidth and bit 2 sets matchHeight. A value of 3
    // sets both, which fits the drawable inside both dimensions.
    matchWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 1) == 1;
    matchHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_fitMode, 0) & 2) == 2;
    parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
    widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1F);
    heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1F);
    // The styled attributes must be recycled, so every value is copied into final fields first.
    typedArray.recycle();
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    int horizontalPadding = getPaddingLeft() + getPaddingRight();
    int verticalPadding = getPaddingTop() + getPaddingBottom();
    // The limits start as the spec sizes less padding, whatever the mode; for example a 400 px
    // width with 8 px padding on each side gives 384.
    double desiredWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
    double desiredHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
    
    if (parentId != -1) {
      if (widthRatio != 1.0 || heightRatio != 1.0) {
        ViewParent p = getParent();
        // Walks up the view hierarchy to the first ancestor whose id is parentId, stopping when a
        // parent is not a View.
        while (p instanceof View) {
          View parentView = (View) p;
          if (parentView.getId() == parentId) {
            ViewGroup.LayoutParams lp = parentView.getLayoutParams();
            if (lp != null) {
              // A fixed layout size is preferred; MATCH_PARENT and WRAP_CONTENT are negative, so
              // the ancestor's measured size from its last pass is used instead. E.g. width 1000,
              // widthRatio 0.5 and 16 px padding cap the width at 484.
              int width = lp.width > 0 ? lp.width : parentView.getMeasuredWidth();
              double parentMaxWidth = width * widthRatio - horizontalPadding;
              double parentMaxHeight = (lp.height > 0 ? lp.height : parentView.getMeasuredHeight()) * heightRatio - verticalPadding;
              // A cap of zero or less, as before the ancestor is measured, is ignored, and a cap
              // only ever shrinks the limit.
              if (parentMaxWidth > 0.0 && desiredWidth > parentMaxWidth) {
                desiredWidth = parentMaxWidth;
              }
              if (parentMaxHeight > 0.0 && desiredHeight > parentMaxHeight) {
                desiredHeight = parentMaxHeight;
              }
            }
            break;
          }
          p = parentView.getParent();
        }
      }
    }
    
    Drawable drawable = getDrawable();
    if (drawable != null) {
      if (matchWidth && matchHeight) {
        double drawableWidth = drawable.getIntrinsicWidth();
        double drawableHeight = drawable.getIntrinsicHeight();
        // Drawables without an intrinsic size report -1, so they fall back to plain measuring.
        if (drawableWidth > 0.0 && drawableHeight > 0.0) {
          double widthFit = desiredWidth / drawableWidth;
          double heightFit = desiredHeight / drawableHeight;
          // An UNSPECIFIED size, as in a scrolling container, sets no limit.
          if (widthMode == MeasureSpec.UNSPECIFIED) {
            widthFit = heightFit;
          }
          if (heightMode == MeasureSpec.UNSPECIFIED) {
            heightFit = widthFit;
          }
          // The smaller scale fits both limits: 384 by 600 with a 200 by 100 drawable gives fits
          // 1.92 and 6, so 1.92 and a 384 by 192 image.
          double fitRatio = Math.min(Math.abs(widthFit), Math.abs(heightFit));
          double finalWidth = drawableWidth * fitRatio;
          double finalHeight = drawableHeight * fitRatio;
          
          // Adding 0.5 before the cast rounds to the nearest pixel, and the padding is added back
          // around the content.
          widthSize = (int) (finalWidth + 0.5) + horizontalPadding;
          heightSize = (int) (finalHeight + 0.5) + verticalPadding;
          widthSize = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
          heightSize = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
          super.onMeasure(widthSize, heightSize);
        }
        else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      else if (matchWidth) {
        double drawableWidth = drawable.getIntrinsicWidth();
        if (drawableWidth > 0.0) {
          // The width spec is kept; height scales with the limited width, so a 200 by 100 drawable
          // at 384 px wide is 192 px tall plus padding.
          double scaledHeight = drawable.getIntrinsicHeight() * desiredWidth / drawableWidth;
          heightSize = (int) (scaledHeight + 0.5) + verticalPadding;
          heightSize = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
          
          super.onMeasure(widthMeasureSpec, heightSize);
        }
        else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      else if (matchHeight) {
        double drawableHeight = drawable.getIntrinsicHeight();
        if (drawableHeight > 0.0) {
          // Mirror of the width case: width is scaled from the limited height and the height spec
          // is kept.
          double scaledWidth = drawable.getIntrinsicWidth() * desiredHeight / drawableHeight;
          widthSize = (int) (scaledWidth + 0.5) + horizontalPadding;
          widthSize = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
          
          super.onMeasure(widthSize, heightMeasureSpec);
        }
        else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    }
    else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
