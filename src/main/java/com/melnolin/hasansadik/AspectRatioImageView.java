/*
 * Sizes an ImageView to its drawable's aspect ratio during measurement. The constructor reads the
 * styled attributes once into final fields. onMeasure first works out the space available inside
 * the padding, optionally shrunk to a fraction of a chosen ancestor. It then derives the exact
 * width and/or height from the drawable's intrinsic size. Whenever a dimension cannot be derived,
 * it defers to the plain ImageView measurement.
 */
package com.melnolin.hasansadik;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to the aspect ratio of its drawable, optionally limited
 * to a fraction of the size of an ancestor view.
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Bit 1 of the drivenBy attribute sets widthDriven and bit 2 sets heightDriven, so a value of
     * 3 makes both true and the image is fitted inside the available box.
     */
    private final boolean widthDriven;
    private final boolean heightDriven;
    /**
     * Defaults to -1, meaning no ancestor is consulted.
     */
    private final int parentId;
    /**
     * Both ratios default to 1, and an ancestor is only consulted when at least one of them
     * differs from 1.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        widthDriven = (a.getInt(R.styleable.AspectRatioImageView_drivenBy, 0) & 1) == 1;
        heightDriven = (a.getInt(R.styleable.AspectRatioImageView_drivenBy, 0) & 2) == 2;
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        @SuppressWarnings("unused")
		final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        @SuppressWarnings("unused")
		final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        @SuppressWarnings("unused")
		final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        int padH = getPaddingLeft() + getPaddingRight();
        int padV = getPaddingTop() + getPaddingBottom();

        // The ancestor limit applies only when an id was given and a ratio other than 1 makes the
        // limit differ from the ancestor's full size.
        boolean usingParentIds = parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0);
        // These are the content-area limits from the incoming specs, before any ancestor limit.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - padH;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - padV;

        if (usingParentIds) {
            // Limit the available size to a fraction of the ancestor with the configured id
            View parent = getParent() instanceof View ? (View) getParent() : null;
            // Walks up the view hierarchy until it finds the first ancestor with the configured
            // id; if none matches, the limits stay as the specs gave them.
            while (parent != null) {
                if (parent.getId() == parentId) {
                    ViewGroup.LayoutParams pLp = parent.getLayoutParams();
                    if (pLp != null) {
                        // A positive layout width is an explicit pixel size; MATCH_PARENT,
                        // WRAP_CONTENT or 0 fall back to the ancestor's measured width from an
                        // earlier pass.
                        double parentWidth = pLp.width > 0 ? pLp.width : parent.getMeasuredWidth();
                        // Example: an ancestor 1000 px wide, a widthRatio of 0.5 and 20 px of
                        // horizontal padding give maxW = 480.
                        double maxW = parentWidth * widthRatio - padH;
                        double maxH = pLp.height > 0 ? pLp.height * heightRatio - padV : parent.getMeasuredHeight() * heightRatio - padV;
                        // A non-positive limit, as from an ancestor not yet measured, is ignored,
                        // and a limit only ever shrinks the spec's size, never grows it.
                        if (maxW > 0 && maxWidth > maxW) maxWidth = maxW;
                        if (maxH > 0 && maxHeight > maxH) maxHeight = maxH;
                    }
                    break;
                }
                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }
        }

        Drawable image = getDrawable();
        if (image != null) {
            // The image is fitted inside both limits by a single scale factor. Example: a 200x100
            // drawable in a 480x800 box gives factors 2.4 and 8, so the scale is 2.4 and the
            // content becomes 480x240. Padding is then added and both sizes are made EXACTLY.
            if (widthDriven && heightDriven) {
                double intrinsicWidth = image.getIntrinsicWidth();
                double intrinsicHeight = image.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1, so the aspect ratio can only be
                // used when both sizes are positive.
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    double adjWidth = Math.abs(maxWidth / intrinsicWidth);
                    double adjHeight = Math.abs(maxHeight / intrinsicHeight);
                    double scale = Math.min(adjWidth, adjHeight);
                    // Adding 0.5 before the int cast rounds the positive product to the nearest
                    // pixel.
                    int targetWidth = (int) (intrinsicWidth * scale + 0.5);
                    int targetHeight = (int) (intrinsicHeight * scale + 0.5);
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(targetWidth + padH, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(targetHeight + padV, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthDriven) {
                double intrinsicWidth = image.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    double intrinsicHeight = image.getIntrinsicHeight();
                    // The height is derived from the (possibly ancestor-limited) content width.
                    // Example: maxWidth 480 and a 200x100 drawable give 240, plus vertical
                    // padding. The incoming width spec is passed through unchanged.
                    int targetHeight = (int) (maxWidth * intrinsicHeight / intrinsicWidth + 0.5);
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(targetHeight + padV, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightDriven) {
                double intrinsicHeight = image.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    double intrinsicWidth = image.getIntrinsicWidth();
                    // This mirrors the width-driven case: the width is derived from maxHeight, and
                    // the height spec passes through as given.
                    int targetWidth = (int) (maxHeight * intrinsicWidth / intrinsicHeight + 0.5);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(targetWidth + padH, MeasureSpec.EXACTLY), heightMeasureSpec);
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
