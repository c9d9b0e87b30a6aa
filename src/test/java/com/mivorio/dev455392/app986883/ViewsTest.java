/*
 * Builds four custom views from Robolectric attribute sets inside a plain set-up Activity and
 * checks what each derives from its attributes: AspectRatioImageView's measured size,
 * TintableImageView's colour filter across enabled states, SlidingPanel's duration and fade
 * animation, and DetachingRecyclerView's adapter once it leaves its parent. Private fields are
 * read through ReflectionHelpers.
 */
package com.mivorio.dev455392.app986883;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The custom views built from layout attributes. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest
{
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** Measures a 200x100 image with the given mode, inside a parent of a fixed size with id 1. */
	private int[] measure(String mode, String widthRatio, int wSpec, int hSpec)
	{
		// ratioParent names android:id/list, which is the id given to the parent below, so
		// widthRatio is applied to that parent's width.
		AspectRatioImageView v = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
			.addAttribute(R.attr.aspectMode, mode).addAttribute(R.attr.ratioParent, "@android:id/list")
			.addAttribute(R.attr.widthRatio, widthRatio).build());
		v.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		FrameLayout parent = new FrameLayout(activity);
		parent.setId(android.R.id.list);
		// Layout params fix the parent at 400 by 400 without any layout pass, so the image can
		// read that width while it is measured.
		parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		parent.addView(v);
		// Measured directly with the given specs; nothing is laid out.
		v.measure(wSpec, hSpec);
		return new int[] { v.getMeasuredWidth(), v.getMeasuredHeight() };
	}

	@Test
	public void aspectRatioImageViewSizesFromDrawable()
	{
		int exact300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
		int exact150 = MeasureSpec.makeMeasureSpec(150, MeasureSpec.EXACTLY);
		int free = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		// Mode 1 keeps the exact width and derives the height from the 200x100 drawable: 300 * 100
		// / 200 = 150.
		assertArrayEquals(new int[] { 300, 150 }, measure("1", "1", exact300, free));
		// Mode 2 keeps the exact height and derives the width: 150 * 200 / 100 = 300.
		assertArrayEquals(new int[] { 300, 150 }, measure("2", "1", free, exact150));
		// With both sides fixed at 300, mode 3 is expected to give 150 high, derived from the
		// width.
		assertArrayEquals(new int[] { 300, 150 }, measure("3", "1", exact300, exact300));
		// Width limited to 0.5 of the 400 wide ancestor: 200 wide content gives 100 high.
		assertArrayEquals(new int[] { 300, 100 }, measure("1", "0.5", exact300, free));
	}

	@Test
	public void tintableImageViewTintsAndFollowsState()
	{
		TintableImageView v = new TintableImageView(activity, Robolectric.buildAttributeSet()
			.addAttribute(R.attr.tintColor, "@android:color/primary_text_dark").build());
		// The same colour list the attribute names, so the expected colours can be looked up for
		// each state.
		ColorStateList list = activity.getResources().getColorStateList(android.R.color.primary_text_dark, null);
		// The colour for the view's current, enabled drawable state.
		int enabled = list.getColorForState(v.getDrawableState(), 0);
		assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), v.getColorFilter());
		v.setEnabled(false);
		int disabled = list.getColorForState(v.getDrawableState(), 0);
		// The two states must give different colours, or the second check could not show that the
		// tint follows the state.
		assertNotEquals(enabled, disabled);
		assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), v.getColorFilter());
	}

	@Test
	public void slidingPanelReadsDurationAndFade()
	{
		SlidingPanel p = new SlidingPanel(activity, Robolectric.buildAttributeSet()
			.addAttribute(R.attr.panelDuration, "500").build());
		// The attribute string "500" is stored as the int duration.
		assertEquals(500, (int) ReflectionHelpers.getField(p, "duration"));
		assertTrue(ReflectionHelpers.getField(p, "fadeAnimation") instanceof AlphaAnimation);
	}

	@Test
	public void detachingRecyclerViewDropsAdapterOnDetach()
	{
		DetachingRecyclerView rv = new DetachingRecyclerView(activity, Robolectric.buildAttributeSet().build());
		// Attaching the view first means removing it below detaches it from a window.
		activity.setContentView(rv);
		rv.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>()
		{
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int t) { return new RecyclerView.ViewHolder(new View(activity)) {}; }
			public void onBindViewHolder(RecyclerView.ViewHolder h, int i) {}
			public int getItemCount() { return 1; }
		});
		((ViewGroup) rv.getParent()).removeView(rv);
		assertNull(rv.getAdapter());
	}
}
