package com.mivorio.dev455392.app986883;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of every screen: sets the screen's layout through the setContentView() hook, sets up the
 * action bar with its up arrow, and calls onDelayedAdLoad once the window is up.
 */
public class MivorioActivity extends AppCompatActivity
{
	protected boolean isParentReachable()
	{
		return false;
	}

	/** Class names of the parent screen; Up opens the first one the app declares. */
	public String[] getParentClassNamesArray()
	{
		return new String[0];
	}

	protected String getActivityTypeForAnalytics()
	{
		return getClass().getSimpleName();
	}

	protected String getActivityTitleForAnalytics()
	{
		return String.valueOf(getTitle());
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/** Sets the screen's layout; called by onCreate before the action bar is set up. */
	protected void setContentView()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (!isToolbarEnabled())
			actionBar.hide();
		actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		// Runs once the window is attached, after the screen has started.
		getWindow().getDecorView().post(this::onDelayedAdLoad);
	}

	public void setToolbarTitle(int resId)
	{
		setTitle(resId);
	}

	public void onDelayedAdLoad()
	{
	}

	/** Up opens the first declared parent screen, or, with none, goes back to the one below. */
	@Override
	public boolean onSupportNavigateUp()
	{
		for (String name : getParentClassNamesArray())
		{
			Intent parent = new Intent().setClassName(this, name);
			if (parent.resolveActivity(getPackageManager()) != null)
			{
				startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
				break;
			}
		}
		finish();
		return true;
	}
}
