/*
 * An ImageView that sizes itself to keep its drawable's aspect ratio, optionally capped by a
 * chosen ancestor's size scaled by set fractions. The constructor reads the styled attributes once
 * into final fields. onMeasure first narrows the available content width and height using that
 * ancestor. It then picks one of four sizing modes from the type bits and hands exact measure
 * specs to ImageView's own onMeasure.
 */
package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	private final int targetViewId;
	/**
	 * Fractions of the target ancestor's width and height, both defaulting to 1.0; when both are
	 * exactly 1.0 the ancestor is never searched, even if an id is set.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray styles = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// The type is a bit mask: bit 1 derives height from width, bit 2 derives width from
		// height, and 3 fits both limits.
		int type = styles.getInt(R.styleable.AspectRatioImageView_aspectRatioType, 0);
		this.useWidthRatio = ((type & 0x1) == 1);
		this.useHeightRatio = ((type & 0x2) == 2);
		// NO_ID means no ancestor caps the size.
		this.targetViewId = styles.getResourceId(R.styleable.AspectRatioImageView_aspectTargetView, View.NO_ID);
		this.widthRatio = styles.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0F);
		this.heightRatio = styles.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0F);
		styles.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		// Limits are content sizes: padding is taken off here and added back when the exact specs
		// are built, so it counts once.
		double maxWidth = widthSize - horizontalPadding;
		double maxHeight = heightSize - verticalPadding;

		if ((this.targetViewId != View.NO_ID) && ((this.widthRatio != 1.0D) || (this.heightRatio != 1.0D))) {
			ViewParent parent = getParent();

			// The window's root has no View above it, so the search ends there.
			while (parent instanceof View) {
				View v = (View)parent;
				if (v.getId() == this.targetViewId) {
					ViewGroup.LayoutParams lp = v.getLayoutParams();
					if (lp != null) {
						double targetWidth;
						double targetViewWidth;
						// MATCH_PARENT and WRAP_CONTENT are negative and zero is not positive, so
						// all three fall back to the measured width, which comes from the
						// ancestor's latest measure pass.
						if (lp.width > 0)
							targetViewWidth = lp.width;
						else {
							targetViewWidth = v.getMeasuredWidth();
						}

						targetWidth = targetViewWidth * this.widthRatio - horizontalPadding;

						double targetHeight;
						if (lp.height > 0)
							targetHeight = lp.height * this.heightRatio - verticalPadding;
						else {
							targetHeight = v.getMeasuredHeight() * this.heightRatio - verticalPadding;
						}

						// Only a positive target that is smaller tightens the limit, e.g. an
						// ancestor 300 wide with ratio 0.5 and 16 padding gives 134, which
						// replaces a max of 400.
						if ((targetWidth > 0.0D) && (maxWidth > targetWidth)) {
							maxWidth = targetWidth;
						}

						if ((targetHeight > 0.0D) && (maxHeight > targetHeight)) {
							maxHeight = targetHeight;
						}
					}
					// The search stops at the first ancestor with the id, even when that ancestor
					// has no layout params.
					break;
				}

				parent = v.getParent();
			}

		}

		Drawable d = getDrawable();
		if (d != null) {
			double intrinsicWidth;
			if ((this.useWidthRatio) && (this.useHeightRatio)) {
				intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				if ((intrinsicWidth > 0.0D) && (intrinsicHeight > 0.0D)) {
					// The smaller scale keeps both limits: a 200x100 drawable in a 400x100 space
					// gives min(2, 1) = 1, so the content is 200x100 plus padding; adding 0.5
					// before the int cast rounds to nearest.
					double sf = Math.min(Math.abs(maxWidth / intrinsicWidth), Math.abs(maxHeight / intrinsicHeight));

					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)(0.5D + intrinsicWidth * sf) + horizontalPadding, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)(0.5D + intrinsicHeight * sf) + verticalPadding, MeasureSpec.EXACTLY));
				}
				else {
					// A non-positive intrinsic size, as a drawable without one reports, leaves the
					// default measuring.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.useWidthRatio) {
				intrinsicWidth = d.getIntrinsicWidth();
				// Height follows the width limit: maxWidth 300 and a 400x200 drawable give 150
				// plus vertical padding, while the width spec passes through unchanged.
				if (intrinsicWidth > 0.0D)
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int)(0.5D + maxWidth * d.getIntrinsicHeight() / intrinsicWidth) + verticalPadding, MeasureSpec.EXACTLY));
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.useHeightRatio) {
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0.0D)
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(0.5D + maxHeight * d.getIntrinsicWidth() / intrinsicHeight) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
