package com.cyvinia.gururandhawa;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/** A view as a layout inflates it, with a 120x60 drawable and 10px padding all round. */
	private static AspectRatioImageView view(String adjust, String widthRatio) {
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
				Robolectric.buildAttributeSet()
						.addAttribute(R.attr.adjust, adjust)
						.addAttribute(R.attr.referenceView, "@android:id/content")
						.addAttribute(R.attr.widthRatio, widthRatio)
						.build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(120);
		drawable.setIntrinsicHeight(60);
		view.setImageDrawable(drawable);
		view.setPadding(10, 10, 10, 10);
		return view;
	}

	private static String measure(AspectRatioImageView view, int width, int height) {
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	@Test
	public void sizesToTheDrawablesAspectRatio() {
		assertEquals("200x110", measure(view("adjustWidth", "1.0"), 200, 500));
		assertEquals("200x110", measure(view("adjustHeight", "1.0"), 500, 110));
		assertEquals("180x100", measure(view("adjustWidth|adjustHeight", "1.0"), 400, 100));

		AspectRatioImageView plain = view("adjustWidth", "1.0");
		plain.setImageDrawable(new ColorDrawable(0xff000000));
		assertEquals("200x500", measure(plain, 200, 500));
		plain.setImageDrawable(null);
		assertEquals("200x500", measure(plain, 200, 500));
	}

	@Test
	public void aReferenceAncestorBoundsTheSize() {
		FrameLayout frame = new FrameLayout(RuntimeEnvironment.getApplication());
		frame.setId(android.R.id.content);
		frame.setLayoutParams(new FrameLayout.LayoutParams(400, 300));
		FrameLayout inner = new FrameLayout(RuntimeEnvironment.getApplication());
		frame.addView(inner);
		AspectRatioImageView view = view("adjustWidth|adjustHeight", "0.5");
		inner.addView(view);
		// 400 * 0.5 less the padding leaves 180 of width: 180x90 plus the padding.
		assertEquals("200x110", measure(view, 400, 300));

		// A window's root view has no reference ancestor; its parent is no view.
		AspectRatioImageView root = view("adjustWidth", "0.5");
		((WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))
				.addView(root, new WindowManager.LayoutParams());
		assertEquals("200x110", measure(root, 200, 500));
	}
}
