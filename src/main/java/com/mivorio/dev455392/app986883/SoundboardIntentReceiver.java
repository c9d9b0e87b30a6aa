/*
 * Declares a broadcast receiver whose onReceive returns without reading its context or intent.
 */
package com.mivorio.dev455392.app986883;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
