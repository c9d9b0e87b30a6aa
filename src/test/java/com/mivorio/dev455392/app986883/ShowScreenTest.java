/*
 * Launches each named activity with a launcher intent, runs the services it started, prints its
 * title and visible texts, and asserts that the title equals the string resource
 * NAME_activity_title. A SoundboardService created up front answers any bind the screens make.
 */
package com.mivorio.dev455392.app986883;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts each screen (or only the one named by -Dscreen=NAME) from its launcher intent, lets the
 * services it starts run, and prints its title and the texts of its visible views.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowScreenTest
{
	/**
	 * Each name is both an activity class in the app package and the prefix of that screen's title
	 * string resource.
	 */
	private static final String[] SCREENS = { "Custompage881623", "Audio545303", "Audio545310", "Audio545363", "Audio545503", "Audio545717" };

	@Test
	public void eachScreenStartsFromTheLauncherWithItsTitle() throws Exception
	{
		final Application app = RuntimeEnvironment.getApplication();
		// The default empty value means every screen is run.
		final String only = System.getProperty("screen", "");
		// Android hands a bound client the running service's binder; Robolectric needs it named.
		SoundboardService sound = Robolectric.buildService(SoundboardService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundboardService.class), sound.onBind(null));
		for (String name : SCREENS)
		{
			if (!only.isEmpty() && !only.equals(name))
				continue;
			// The activity class is the package name joined with the screen name.
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, app.getPackageName() + "." + name);
			// setup drives the activity through create, start and resume before anything is read.
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
			Activity screen = controller.get();
			// Services the screen started are run here so their broadcasts reach the screen before
			// its texts are collected.
			TestServices.runStarted();
			StringBuilder shown = new StringBuilder();
			collectTexts(screen.getWindow().getDecorView(), shown);
			System.out.println("== " + name + ": " + screen.getTitle() + shown);
			// A missing title resource gives id 0, and getString then throws.
			int titleId = app.getResources().getIdentifier(name + "_activity_title", "string", app.getPackageName());
			assertEquals(app.getString(titleId), screen.getTitle().toString());
			// Tears the screen down so it cannot receive broadcasts meant for the next one.
			controller.pause().stop().destroy();
		}
	}

	private static void collectTexts(View view, StringBuilder shown)
	{
		// A hidden view is skipped together with its whole subtree.
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			shown.append("\n   ").append(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), shown);
	}
}
