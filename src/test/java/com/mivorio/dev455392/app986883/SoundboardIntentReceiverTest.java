/*
 * Checks that a media-button intent resolves first to SoundboardIntentReceiver, and that sending
 * it as an ordered broadcast leaves the initial result untouched and starts no service.
 */
package com.mivorio.dev455392.app986883;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SoundboardIntentReceiverTest
{
	@Test
	public void mediaButtonReachesReceiverAndChangesNothing()
	{
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		// The app's first receiver for ACTION_MEDIA_BUTTON must be SoundboardIntentReceiver.
		assertTrue(shadowOf(app).getReceiversForIntent(intent).get(0) instanceof SoundboardIntentReceiver);
		final String[] result = new String[1];
		app.sendOrderedBroadcast(intent, null, new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent i)
			{
				result[0] = getResultCode() + getResultData();
			}
		}, null, Activity.RESULT_OK, "data", null);
		// Ordered broadcasts are delivered through the main looper, so it must be idled before
		// reading the result.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_OK + "data", result[0]);
		assertNull(shadowOf(app).getNextStartedService());
	}
}
