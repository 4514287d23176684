/*
 * Sizes an ImageView so that it keeps its drawable's width-to-height proportions. The constructor
 * reads a match mode, an ancestor id and two ratios from XML attributes. onMeasure first works out
 * the largest content box, which is the spec sizes minus padding, optionally shrunk to a fraction
 * of a matching ancestor's size. It then hands exact specs to the ImageView measure for the side
 * or sides that are matched. When the mode is neither, or the drawable has no intrinsic size, the
 * normal ImageView measure runs with the incoming specs.
 */
package com.dorvezo.iza;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An {@link ImageView} that sizes itself to keep its drawable's aspect ratio,
 * optionally limited by a fraction of an ancestor view's size.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean matchWidth;
    private final boolean matchHeight;
    /**
     * Holds -1 when no ancestor id is set, which turns off the ancestor limit.
     */
    private final int parentViewId;
    /**
     * Fractions of the ancestor's size. When both are 1.0, the ancestor limit is skipped even if
     * an id is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);

        // Bit 0x01 enables width matching and bit 0x02 enables height matching, so 3 sets both and
        // the default 0 sets neither.
        final int matchType = typedArray.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0);
        matchWidth = (matchType & 0x01) == 0x01;
        matchHeight = (matchType & 0x02) == 0x02;
        parentViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        final int paddingX = getPaddingLeft() + getPaddingRight();
        final int paddingY = getPaddingTop() + getPaddingBottom();

        // Content box from the spec, for example a spec size of 500 with 10 + 10 padding gives
        // 480. The size is used whatever the spec mode is.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;

        if(parentViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            View parentView = null;
            // Walks up the views of the hierarchy, which end at the window's root (not a View),
            // and stops at the nearest ancestor whose id matches.
            for (ViewParent p = getParent(); p instanceof View; p = p.getParent()) {
                if(((View) p).getId() == parentViewId) {
                    parentView = (View) p;
                    break;
                }
            }

            if(parentView != null) {
                ViewGroup.LayoutParams lp = parentView.getLayoutParams();

                if(lp != null) {
                    double parentMaxWidth = 0;

                    // A positive layout width is a fixed size. MATCH_PARENT and WRAP_CONTENT are
                    // negative, so they fall back to the ancestor's last measured width, which is
                    // 0 before its first measure.
                    if(lp.width > 0) {
                        // For example, lp.width 400, ratio 0.5 and padding 20 give 180.
                        parentMaxWidth = lp.width * widthRatio - paddingX;
                    } else {
                        parentMaxWidth = parentView.getMeasuredWidth() * widthRatio - paddingX;
                    }

                    double parentMaxHeight = 0;

                    if(lp.height > 0) {
                        parentMaxHeight = lp.height * heightRatio - paddingY;
                    } else {
                        parentMaxHeight = parentView.getMeasuredHeight() * heightRatio - paddingY;
                    }

                    // A non-positive limit is ignored, and the limit can only shrink the box,
                    // never grow it.
                    if(parentMaxWidth > 0 && maxWidth > parentMaxWidth) {
                        maxWidth = parentMaxWidth;
                    }
                    if(parentMaxHeight > 0 && maxHeight > parentMaxHeight) {
                        maxHeight = parentMaxHeight;
                    }
                }
            } // parentView
        } // parentViewId

        Drawable d = getDrawable();

        if (d != null) {
            if (matchWidth && matchHeight) {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();

                // Scales the drawable uniformly by the smaller factor so it fits inside the box.
                // For example, a 200x100 drawable in a 480x300 box gives scaleX 2.4 and scaleY 3,
                // so the scale is 2.4 and the content is 480x240 plus padding.
                if(w > 0 && h > 0) {
                    final double scaleX = Math.abs(maxWidth / w);
                    final double scaleY = Math.abs(maxHeight / h);
                    final double scale = Math.min(scaleX, scaleY);

                    // Adding 0.5 before the int cast rounds positive values to the nearest pixel.
                    // Padding is added back because an EXACTLY spec covers the whole view.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(
                                    (int) (scale * w + 0.5) + paddingX,
                                    MeasureSpec.EXACTLY
                            ),
                            MeasureSpec.makeMeasureSpec(
                                    (int) (scale * h + 0.5) + paddingY,
                                    MeasureSpec.EXACTLY
                            )
                    );
                } else {
                    // Drawables without an intrinsic size report -1, so they get the normal
                    // measure.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchWidth) {
                double w = d.getIntrinsicWidth();
                if (w > 0) {
                    double h = d.getIntrinsicHeight();
                    // Keeps the incoming width spec and derives the height from it. For example,
                    // maxWidth 480 with a 200x100 drawable gives 240 plus paddingY.
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) ((maxWidth * h / w) + 0.5) + paddingY, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (matchHeight) {
                double h = d.getIntrinsicHeight();

                if (h > 0) {
                    double w = d.getIntrinsicWidth();
                    // Mirror of the width case: maxHeight 240 with a 200x100 drawable gives a
                    // width of 480 plus paddingX.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((maxHeight * w / h) + 0.5) + paddingX, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    } // onMeasure
} // AspectRatioImageView
