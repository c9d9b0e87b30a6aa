package com.mivorio.dev455392.app986883;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the services that the app started, as Android would: each is created and started with its
 * intent; an IntentService does its work on this thread and is then destroyed. Main-looper
 * messages (local broadcasts among them) are delivered after each. Returns how many
 * IntentServices ran.
 */
final class TestServices
{
	static int runStarted() throws Exception
	{
		int intentServices = 0;
		shadowOf(Looper.getMainLooper()).idle();
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
		{
			ServiceController<? extends Service> service = Robolectric.buildService(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class), next).create();
			if (service.get() instanceof IntentService)
			{
				Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
				work.setAccessible(true);
				work.invoke(service.get(), next);
				service.destroy();
				intentServices++;
			}
			else
				service.startCommand(0, 1);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return intentServices;
	}
}
