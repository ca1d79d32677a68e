/*
 * Measures AspectRatioImageView under Robolectric with a 200x100 drawable in a space that is
 * exactly 400 wide and at most 1000 high, and checks the measured sizes for the width and both
 * ratio types. The cases also show that a ratio below 1.0 caps the view by the ancestor whose id
 * matches aspectTargetView. Ratios of 1.0, or ancestors without that id, leave the drawable's own
 * ratio in force.
 */
package com.telsaria.ayanakamura.ladot.musicfrench.ayanakamura.mp3.newsong.ayanakamura;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * The activity is built but never created; it serves only as the views' Context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    /** A view with a 200x100 drawable, measured in a 400 wide, at most 1000 high space. */
    private AspectRatioImageView measure(String type, String widthRatio, String heightRatio, ViewGroup ancestor) {
        // Attribute values are passed as strings, as an XML layout gives them, and every view
        // names @id/recycler as its target.
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioType, type).addAttribute(R.attr.aspectWidthRatio, widthRatio)
                .addAttribute(R.attr.aspectHeightRatio, heightRatio).addAttribute(R.attr.aspectTargetView, "@id/recycler").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        // The view is attached before it is measured, so the ancestor walk that the cap cases rely
        // on has a parent to start from.
        ancestor.addView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        return view;
    }

    private FrameLayout ancestor(int id, int width, int height) {
        FrameLayout layout = new FrameLayout(activity);
        layout.setId(id);
        // Only these params carry the ancestor's size, because the ancestor is never measured or
        // laid out here.
        layout.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        return layout;
    }

    @Test
    public void followsTheDrawablesAspectRatio() {
        // Width given, height derived: 400 * 100 / 200.
        assertEquals(200, measure("width", "1.0", "1.0", ancestor(View.NO_ID, 600, 600)).getMeasuredHeight());
        // Both: the drawable scaled to fit 400x1000, so 400x200.
        AspectRatioImageView both = measure("both", "1.0", "1.0", ancestor(View.NO_ID, 600, 600));
        assertEquals(400, both.getMeasuredWidth());
        assertEquals(200, both.getMeasuredHeight());
    }

    @Test
    public void isCappedByTheTargetAncestorOnlyWithARatio() {
        // Half of the 600 wide target caps the width at 300, so the height is 150.
        assertEquals(150, measure("width", "0.5", "1.0", ancestor(R.id.recycler, 600, 600)).getMeasuredHeight());
        // Ratios of 1.0 skip the cap, even with the target present.
        assertEquals(200, measure("width", "1.0", "1.0", ancestor(R.id.recycler, 300, 300)).getMeasuredHeight());
        // Ancestors without the target id, up to the window's root, cap nothing.
        FrameLayout content = ancestor(View.NO_ID, 600, 600);
        // setContentView places content under the activity's window, so the walk up from the view
        // reaches the window's root without meeting the target id.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(content);
        assertEquals(200, measure("width", "0.5", "1.0", content).getMeasuredHeight());
    }
}
