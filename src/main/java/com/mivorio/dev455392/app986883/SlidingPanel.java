/*
 * A LinearLayout that reads an animation duration from its styled attributes, loads a fade
 * animation, and hides itself through a listener once an animation ends. SavedState carries one
 * int across a Parcel, after the state that the base view class saves.
 */
package com.mivorio.dev455392.app986883;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
	private int duration = 300;
	private boolean animating = false;
	private Animation fadeAnimation = null;

	public SlidingPanel(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// Index 0 of the SlidingPanel styleable gives the duration, and 300 is used when the
		// attribute is absent. The array is recycled right after the read, so it must not be
		// touched later.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		duration = a.getInt(0, 300);
		a.recycle();

		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	Animation.AnimationListener animationListener = new Animation.AnimationListener()
	{
		@Override
		public final void onAnimationStart(Animation animation)
		{
		}

		@Override
		public final void onAnimationRepeat(Animation animation)
		{
		}

		@Override
		public final void onAnimationEnd(Animation animation)
		{
			// Takes the panel out of the layout only when the animation has finished, so the fade
			// stays visible while it runs.
			setVisibility(View.GONE);
		}
	};

	/**
	 * The constructor reads in the same order that writeToParcel writes: the superclass state
	 * first, then the int. Changing one order without the other corrupts the restored value.
	 */
	static class SavedState extends BaseSavedState
	{
		int value;

		SavedState(Parcel source)
		{
			super(source);
			value = source.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags)
		{
			super.writeToParcel(out, flags);
			out.writeInt(value);
		}

		public static final Creator<SavedState> CREATOR = new Creator<SavedState>()
		{
			@Override
			public final SavedState createFromParcel(Parcel source)
			{
				return new SavedState(source);
			}

			@Override
			public final SavedState[] newArray(int size)
			{
				return new SavedState[size];
			}
		};
	}
}
