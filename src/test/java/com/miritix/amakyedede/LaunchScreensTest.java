/*
 * Uses ScreenHost to find the manifest's launcher activities and start each in turn, with native
 * graphics on a fixed 360x640 dp xhdpi screen so the saved pictures keep a stable size. Each
 * screen is drawn and saved before its checks run, so a picture is kept even when an assertion
 * then fails.
 */
package com.miritix.amakyedede;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts each launcher activity of the manifest as the launcher would, draws the screen to
 * <screens.out>/<Activity>.png (default target/screens), and checks that its list and controls
 * show.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchScreensTest {

    @Test
    public void eachLauncherScreenStartsAndShowsItsListAndControls() throws Exception {
        ScreenHost host = new ScreenHost();
        // The screens.out system property picks the output directory. It is created when missing,
        // and the test fails if that cannot be done.
        File dir = new File(System.getProperty("screens.out", "target/screens"));
        assertTrue(dir.isDirectory() || dir.mkdirs());
        // Without this check, an empty list would let the loop below pass while checking nothing.
        assertFalse(host.launcherScreens().isEmpty());
        try {
            for (ComponentName screen : host.launcherScreens()) {
                Class<? extends Activity> type = Class.forName(screen.getClassName()).asSubclass(Activity.class);
                Activity activity = host.launch(type).get();

                View decor = activity.getWindow().getDecorView();
                // Uses the decor view's laid-out size; a zero width or height would make
                // createBitmap throw.
                Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                decor.draw(new Canvas(picture));
                try (FileOutputStream out = new FileOutputStream(new File(dir, type.getSimpleName() + ".png"))) {
                    assertTrue(picture.compress(Bitmap.CompressFormat.PNG, 100, out));
                }

                RecyclerView list = activity.findViewById(R.id.recycler);
                // A RecyclerView has child views only after layout with items in its adapter, so
                // this shows the list was filled.
                assertTrue(screen + " shows no track", list.getChildCount() > 0);
                assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
                // isShown also requires every ancestor to be visible, which the plain visibility
                // check on play does not.
                assertTrue(activity.findViewById(R.id.music_controls).isShown());
            }
        } finally {
            // close runs even when a screen fails.
            host.close();
        }
    }
}
