package com.dorvezo.iza;

import static org.junit.Assert.assertEquals;

import android.app.Application;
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
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 300));
        FrameLayout parent = new FrameLayout(app);
        ancestor.addView(parent);
        AspectRatioImageView view = new AspectRatioImageView(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMatch, "width|height")
                .addAttribute(R.attr.parentId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.2")
                .build());
        parent.addView(view);
        view.setImageDrawable(new BitmapDrawable(app.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));

        int spec = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY);
        view.measure(spec, spec);

        assertEquals(120, view.getMeasuredWidth());
        assertEquals(60, view.getMeasuredHeight());
    }
}
