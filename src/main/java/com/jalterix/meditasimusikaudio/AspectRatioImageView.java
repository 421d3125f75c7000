/*
 * An ImageView that can size itself to its drawable's aspect ratio. The constructor reads the
 * custom attributes once into final fields. onMeasure takes the offered size minus padding and may
 * cap it to a fraction of a chosen ancestor's size. It then hands ImageView's own measuring
 * EXACTLY specs for whichever dimensions the adjust mode derives from the drawable.
 */
package com.jalterix.meditasimusikaudio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectAdjust is a bit mask: bit 1 sets adjustWidth and bit 2 sets adjustHeight. A value
        // of 3 sets both, and 0 keeps plain ImageView measuring.
        int adjustMode = typedArray.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0);
        adjustWidth = ((adjustMode & 0x00000001) == 0x00000001);
        adjustHeight = ((adjustMode & 0x00000002) == 0x00000002);
        // The default of -1 means no ancestor cap is applied.
        parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_aspectParent, -1);
        // Both ratios default to 1. If both stay 1, the ancestor search below is skipped even when
        // a parent id is set.
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        double width = widthSpecSize;
        double height = heightSpecSize;

        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        width -= horizontalPadding;
        height -= verticalPadding;

        // Walks up the view tree to the first ancestor with the matching id. It stops there even
        // if that ancestor has no layout params, so the cap is then silently not applied.
        if (this.parentId != -1 && (this.widthRatio != 1F || this.heightRatio != 1F)) {
            View parent = (View) getParent();
            while (parent != null) {
                if (parent.getId() == this.parentId) {
                    ViewGroup.LayoutParams parentLayoutParams = parent.getLayoutParams();
                    if (parentLayoutParams != null) {
                        double wRatio = width;
                        // A positive layout width is a fixed pixel size. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so they fall back to the ancestor's measured
                        // width, which may come from an earlier pass. Example: measured width 600,
                        // ratio 0.5, padding 20 gives a cap of 280.
                        if (parentLayoutParams.width > 0) {
                            wRatio = (parentLayoutParams.width * this.widthRatio) - horizontalPadding;
                        } else {
                            wRatio = (parent.getMeasuredWidth() * this.widthRatio) - horizontalPadding;
                        }
                        double hRatio = height;
                        if (parentLayoutParams.height > 0) {
                            hRatio = (parentLayoutParams.height * this.heightRatio) - verticalPadding;
                        } else {
                            hRatio = (parent.getMeasuredHeight() * this.heightRatio) - verticalPadding;
                        }
                        // The cap only shrinks the available size and never grows it. A
                        // non-positive cap, for example from an unmeasured ancestor, is ignored.
                        if (hRatio > 0 && height > hRatio) {
                            height = hRatio;
                        }
                        if (wRatio > 0 && width > wRatio) {
                            width = wRatio;
                        }
                    }
                    break;
                }
                parent = (View) parent.getParent();
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            if (this.adjustWidth && this.adjustHeight) {
                double dW = d.getIntrinsicWidth();
                double dH = d.getIntrinsicHeight();
                if (dW > 0 && dH > 0) {
                    // Fits the drawable inside the box while keeping its ratio. Example: box
                    // 300x300 and drawable 200x100 give scale min(1.5, 3) = 1.5, so the result is
                    // 300x150 plus padding. Adding 0.5 before the int cast rounds to the nearest
                    // pixel.
                    double scale = Math.min(Math.abs(width / dW), Math.abs(height / dH));
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(horizontalPadding + (int) (dW * scale + 0.5f), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(verticalPadding + (int) (dH * scale + 0.5f), MeasureSpec.EXACTLY)
                    );
                } else {
                    // Drawables without an intrinsic size report a non-positive value and fall
                    // back to normal measuring.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.adjustWidth) {
                double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    // The width spec is kept and the height is derived from the padded-off width.
                    // Example: width 300 and drawable 200x100 give an exact height of 150 plus
                    // vertical padding.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(verticalPadding + (int) (width * d.getIntrinsicHeight() / intrinsicWidth + 0.5f), MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (this.adjustHeight) {
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    // The height spec is kept and the width is derived from the height. Example:
                    // height 150 and drawable 200x100 give an exact width of 300 plus horizontal
                    // padding.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(horizontalPadding + (int) (height * d.getIntrinsicWidth() / intrinsicHeight + 0.5f), MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
