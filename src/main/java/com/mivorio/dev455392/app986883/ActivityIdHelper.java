package com.mivorio.dev455392.app986883;

import android.app.Activity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A screen's id is the number that ends its class name (881623 for Custompage881623), or -1.
 */
public final class ActivityIdHelper
{
	public static int getActivityId(Activity activity)
	{
		Matcher digits = Pattern.compile("\\d+$").matcher(activity.getClass().getSimpleName());
		return digits.find() ? Integer.parseInt(digits.group()) : -1;
	}
}
