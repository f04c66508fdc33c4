/*
 * Measures AspectRatioImageView with bitmaps of known size and checks the measured size against
 * the drawable's ratio, first with only the measure specs bounding it, then with an ancestor named
 * by id setting the bound.
 */
package com.elravia.super_music_touer_el_jana;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
  private static final int EXACT = View.MeasureSpec.EXACTLY;

  /**
   * The bitmap's w by h gives the ratio the view keeps; attrs carry constrain and the other
   * options.
   */
  private AspectRatioImageView build(Activity activity, AttributeSet attrs, int w, int h) {
    AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
    view.setImageBitmap(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
    return view;
  }

  @Test
  public void fitsTheDrawableRatioInsideTheSpaceGiven() {
    Activity activity = Robolectric.setupActivity(Activity.class);
    AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.constrain, "width|height").build();
    AspectRatioImageView view = build(activity, attrs, 100, 50);
    // The 100 by 50 bitmap is 2:1; in an exact 300 by 300 space the width binds, giving 300 by
    // 150, which fits under the 300 height.
    view.measure(View.MeasureSpec.makeMeasureSpec(300, EXACT), View.MeasureSpec.makeMeasureSpec(300, EXACT));
    assertEquals(300, view.getMeasuredWidth());
    assertEquals(150, view.getMeasuredHeight());
    // inside a ScrollView the height is unspecified and only the width bounds the fit
    view.measure(View.MeasureSpec.makeMeasureSpec(300, EXACT), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    assertEquals(300, view.getMeasuredWidth());
    assertEquals(150, view.getMeasuredHeight());
  }

  @Test
  public void aReferenceAncestorBoundsTheSize() {
    Activity activity = Robolectric.setupActivity(Activity.class);
    FrameLayout outer = new FrameLayout(activity);
    outer.setLayoutParams(new ViewGroup.LayoutParams(200, 400));
    FrameLayout inner = new FrameLayout(activity);
    outer.addView(inner);
    // The reference names the toolbar id, which outer receives only after the view is built but
    // before it is attached and measured.
    AttributeSet attrs = Robolectric.buildAttributeSet()
        .addAttribute(R.attr.constrain, "width|height")
        .addAttribute(R.attr.widthRatio, "0.5")
        .addAttribute(R.attr.referenceView, "@+id/toolbar")
        .build();
    AspectRatioImageView view = build(activity, attrs, 100, 100);
    outer.setId(R.id.toolbar);
    inner.addView(view);
    // The specs offer 300 by 300, but the expected 100 by 100 follows from outer's 200 width times
    // widthRatio 0.5, and the square bitmap makes the height equal.
    view.measure(View.MeasureSpec.makeMeasureSpec(300, EXACT), View.MeasureSpec.makeMeasureSpec(300, EXACT));
    assertEquals(100, view.getMeasuredWidth());
    assertEquals(100, view.getMeasuredHeight());
  }
}
