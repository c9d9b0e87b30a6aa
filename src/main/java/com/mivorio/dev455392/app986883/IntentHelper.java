package com.mivorio.dev455392.app986883;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Hands links to other apps.
 */
public final class IntentHelper
{
	/** Opens the URL in another app, in its own task; throws ActivityNotFoundException if none takes it. */
	public static void openExternal(Context context, String url)
	{
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/** A view intent for the URI, limited to the given package. */
	public static Intent createIntent(Uri uri, String packageName)
	{
		return new Intent(Intent.ACTION_VIEW, uri).setPackage(packageName);
	}

	/** Starts the intent an intent: URI describes; false if it cannot be parsed or no app takes it. */
	public static boolean openIntentUri(Activity activity, Uri uri)
	{
		try
		{
			activity.startActivity(Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME));
			return true;
		}
		catch (URISyntaxException | ActivityNotFoundException e)
		{
			return false;
		}
	}
}
