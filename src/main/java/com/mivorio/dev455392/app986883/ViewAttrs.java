package com.mivorio.dev455392.app986883;

/**
 * Attribute id arrays of the custom views, in ascending id order and in the index order each view reads.
 */
public final class ViewAttrs
{
	public static final class Styleable
	{
		public static final int[] AspectRatioImageView = { R.attr.aspectMode, R.attr.heightRatio, R.attr.ratioParent, R.attr.widthRatio };
		public static final int[] SlidingPanel = { R.attr.panelDuration };
		public static final int[] TintableImageView = { R.attr.tintColor };
	}
}
