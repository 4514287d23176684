/*
 * Checks how AspectRatioImageView sizes a 200x100 drawable from its XML attributes: once against
 * shares of a named ancestor's size, and once with no such ancestor, when only the 1000 px measure
 * specs bound it.
 */
package com.dorvezo.iza;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * The four attributes reach the view by their styleable indices: the 200x100 drawable is
     * fitted into the box that half the ancestor's 400 px width and a fifth of its 300 px height
     * leave (200x60), keeping its 2:1 ratio.
     */
    @Test
    public void fitsDrawableInsideAncestorShare() {
        Application app = RuntimeEnvironment.getApplication();
        FrameLayout ancestor = new FrameLayout(app);
        // The id matches the parentId attribute, so this frame is the ancestor whose size the view
        // takes shares of.
        ancestor.setId(R.id.recycler);
        // The ancestor is never measured or laid out, so its 400x300 size can reach the view only
        // through these layout params.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 300));
        // An intermediate parent shows that the view looks past its direct parent.
        FrameLayout parent = new FrameLayout(app);
        ancestor.addView(parent);
        AspectRatioImageView view = view(app);
        parent.addView(view);
        measure(view);

        // In the 200x60 box the 2:1 drawable is 60 px high and so 120 px wide; the height limits.
        assertEquals(120, view.getMeasuredWidth());
        assertEquals(60, view.getMeasuredHeight());
    }

    /** In a window with no ancestor of that id, the walk stops at the window's root. */
    @Test
    public void missingAncestorLeavesOnlyTheSpecs() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = view(activity);
        activity.setContentView(view);
        measure(view);

        // Fitting 2:1 into the 1000x1000 specs gives 1000 wide and 500 high.
        assertEquals(1000, view.getMeasuredWidth());
        assertEquals(500, view.getMeasuredHeight());
    }

    /** A 200x100 drawable, half the width and a fifth of the height of ancestor R.id.recycler. */
    private static AspectRatioImageView view(Context context) {
        AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMatch, "width|height")
                .addAttribute(R.attr.parentId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.2")
                .build());
        view.setImageDrawable(new BitmapDrawable(context.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    private static void measure(AspectRatioImageView view) {
        // EXACTLY 1000 in both directions, larger than the ancestor box, so only that box or the
        // drawable's ratio shrinks the view.
        int spec = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY);
        view.measure(spec, spec);
    }
}
