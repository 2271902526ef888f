/*
 * Checks how AspectRatioImageView sizes itself from a 100x50 drawable and its fitMode, widthRatio,
 * heightRatio and parentId attributes. The view is built from a Robolectric attribute set rather
 * than layout XML, and measured with 300x300 EXACTLY specs. The expected sizes show which
 * dimension the drawable's 2:1 ratio drives and when the named ancestor's size caps it.
 */
package com.miritix.amakyedede;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private static final int PARENT_ID = android.R.id.list;

    /** The view as a layout element with these attributes, its drawable 100x50. */
    private AspectRatioImageView inflate(Activity activity, String fitMode, String widthRatio, String heightRatio) {
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitMode, fitMode)
                .addAttribute(R.attr.parentId, "@android:id/list")
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.heightRatio, heightRatio)
                .build());
        // A 100x50 bitmap gives the 2:1 width-to-height ratio that every expected size below
        // follows.
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        return view;
    }

    private static void measure(AspectRatioImageView view) {
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
    }

    @Test
    public void measuresToItsDrawablesAspectRatio() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Fitting both ways inside 300x300, the width limits: 300 wide and 300 / 2 = 150 high.
        AspectRatioImageView both = inflate(activity, "width|height", "1.0", "1.0");
        measure(both);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        // Fitting height only takes the full 300 height and widens to 300 x 2 = 600, beyond the
        // 300 width spec.
        AspectRatioImageView height = inflate(activity, "height", "1.0", "1.0");
        measure(height);
        assertEquals(600, height.getMeasuredWidth());
        assertEquals(300, height.getMeasuredHeight());

        // In a vertical scroll the height is UNSPECIFIED with size 0: the width alone limits it.
        AspectRatioImageView scrolled = inflate(activity, "width|height", "1.0", "1.0");
        scrolled.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, scrolled.getMeasuredWidth());
        assertEquals(150, scrolled.getMeasuredHeight());
    }

    @Test
    public void theRatiosCapItByTheNamedAncestor() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout parent = new FrameLayout(activity);
        parent.setId(PARENT_ID);
        // A 400x1000 ancestor, so widthRatio 0.5 allows 200 wide and heightRatio 0.9 allows 900
        // high.
        parent.setLayoutParams(new ViewGroup.LayoutParams(400, 1000));
        AspectRatioImageView view = inflate(activity, "width", "0.5", "0.9");
        parent.addView(view);
        measure(view);
        // 400 x 0.5 caps the width at 200, and the height follows the drawable.
        assertEquals(100, view.getMeasuredHeight());

        // In a window with no such ancestor the search ends at the root, and no cap applies.
        AspectRatioImageView unmatched = inflate(activity, "width", "0.5", "0.9");
        activity.setContentView(unmatched);
        // Here the 300 width spec stands, so the height is 300 / 2 = 150.
        measure(unmatched);
        assertEquals(150, unmatched.getMeasuredHeight());
    }
}
