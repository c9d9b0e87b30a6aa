/*
 * An ImageView that takes a tint from its styled attributes and applies it as a color filter
 * chosen by the current drawable state. The filter is reapplied whenever that state changes, so
 * pressed or selected colors track the view.
 */
package com.mivorio.dev455392.app986883;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView
{
	private ColorStateList tintList;
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	public TintableImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initTint(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initTint(context, attrs, defStyleAttr);
	}

	private void initTint(Context context, AttributeSet attrs, int defStyleAttr)
	{
		if (context == null)
			return;

		TintTypedArray ta = null;
		try
		{
			// Index 0 is read first as a resource id so that a color-state-list resource resolves
			// through AppCompatResources. When the id is 0, the attribute is read directly as a
			// color. If neither resolves, tintList stays null and applyTint does nothing.
			ta = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);

			int tintResId = ta.getResourceId(0, 0);

			if (tintResId != 0)
			{
				tintList = AppCompatResources.getColorStateList(context, tintResId);
			}
			else
			{
				tintList = ta.getColorStateList(0);
			}

			applyTint();
		}
		catch (Resources.NotFoundException ignored)
		{
		}
		finally
		{
			// Returned to the pool also when the tint could not be read.
			if (ta != null)
				ta.recycle();
		}
	}

	@Override
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();

		// Reapply the tint color for the new drawable state
		if (tintList != null && tintList.isStateful())
			applyTint();
	}

	public final void setTintList(ColorStateList tint, PorterDuff.Mode tintMode)
	{
		tintList = tint;
		this.tintMode = tintMode;

		if (tintList != null)
		{
			// Uses the color for the current drawable state, with 0 when no state matches. Passing
			// a null tint clears the filter instead.
			super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
			invalidate();
		}
		else
		{
			super.clearColorFilter();
		}
	}

	private void applyTint()
	{
		if (tintList != null)
			setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
	}
}
