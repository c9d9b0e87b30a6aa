package com.mivorio.dev455392.app986883;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Tells the kinds of links apart and prepares them for display.
 */
public final class UrlChecker
{
	public static boolean isIntentUrl(Uri uri)
	{
		return "intent".equals(uri.getScheme());
	}

	/** The URL with its escapes decoded. */
	public static String getDisplayUrl(Uri uri)
	{
		return Uri.decode(uri.toString());
	}

	/** The tel: URI of the number alone, without separators; a "#" after it stays part of the number. */
	public static Uri getTelNumber(Uri uri)
	{
		return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(Uri.decode(uri.toString().substring(4))), null);
	}

	/** True if the URL does not parse, as with spaces or line breaks (continuation characters) in it. */
	public static boolean isInvalidUrl(Uri uri)
	{
		try
		{
			new URI(uri.toString());
			return false;
		}
		catch (URISyntaxException e)
		{
			return true;
		}
	}

	/** The text on one line: each run of white space becomes one space. */
	public static String formatForDisplay(String text)
	{
		return text.replaceAll("\\s+", " ").trim();
	}
}
