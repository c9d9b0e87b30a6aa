package com.mivorio.dev455392.app986883;

import android.content.Context;
import android.os.Build;

/**
 * Tells whether the device supports a named theme family; "material" needs Lollipop or later.
 */
public class ThemeHelper
{
	public boolean isThemeSupported(Context context, String theme)
	{
		return !"material".equals(theme) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}
}
