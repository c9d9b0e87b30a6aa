package com.mivorio.dev455392.app986883;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: it loads no ads, so the ad
 * layout stays empty.
 */
public final class AdLoader
{
	public static void loadAd(Activity activity, LinearLayout layout, AdPlacement placement)
	{
	}
}
