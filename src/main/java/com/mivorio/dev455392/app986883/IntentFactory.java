package com.mivorio.dev455392.app986883;

import android.net.Uri;

/**
 * Builds the URIs handed to other apps.
 */
public final class IntentFactory
{
	/** The reserved characters that Uri.encode escapes; bit i of encodeUri's flags keeps KEPT.charAt(i) as it is. */
	private static final String KEPT = ":@;,/&#$?[=]+";

	/**
	 * Escapes the scheme-specific part of the URI, leaving its escapes and the reserved characters
	 * its flags name: 5432 keeps , / & ? = + (tel, sms, market), 5418 keeps @ , & ? = + (mailto,
	 * geo), 5383 keeps : @ ; ? = + (vnd.youtube).
	 */
	public static Uri encodeUri(Uri uri, int flags)
	{
		StringBuilder allow = new StringBuilder("%");
		for (int i = 0; i < KEPT.length(); i++)
		{
			if ((flags & (1 << i)) != 0)
				allow.append(KEPT.charAt(i));
		}
		return Uri.parse(uri.getScheme() + ":" + Uri.encode(uri.getEncodedSchemeSpecificPart(), allow.toString()));
	}

	/** The URI with its scheme in lower case, as intent filters match it. */
	public static Uri buildLaunchUri(Uri uri)
	{
		return uri.normalizeScheme();
	}
}
