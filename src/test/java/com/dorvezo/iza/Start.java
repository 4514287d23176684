/*
 * Runs one screen under Robolectric with native graphics and reports what it shows. The screen
 * comes from the screen system property, or is the launcher when the property is empty. start
 * prepares Host and the media player shadow as the tests do, then builds and idles the activity.
 * It prints the title and passes the decor view to print, which writes an indented line for each
 * visible text, image button and seek bar. Finally it draws the window into a bitmap and saves it
 * as a PNG under target.
 */
package com.dorvezo.iza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app under Robolectric from its launcher, or from the screen named by
 * -Dscreen=Audio583575, prints what the screen shows and writes a PNG of the window under target/.
 * Run with: mvn test -Dtest=Start [-Dscreen=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Host.reset();
        Host.serveScreens();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        // An empty property selects MainActivity; any other value must name a class in this
        // package, or Class.forName throws.
        String screen = System.getProperty("screen", "");
        Class<? extends Activity> cls = screen.isEmpty() ? MainActivity.class
                : Class.forName("com.dorvezo.iza." + screen).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls).setup().get();
        Host.idle();
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "");
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; PNG is lossless, so the quality value
        // of 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", (screen.isEmpty() ? "MainActivity" : screen) + ".png");
        // mkdirs creates target when it is missing; its result is not checked.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== window written to " + png.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // A view that is not visible hides its whole subtree, so recursion stops here.
        if (view.getVisibility() != View.VISIBLE)
            return;
        String id = "";
        try {
            if (view.getId() != View.NO_ID)
                id = view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException noName) {
            // generated ids and NO_ID have no entry name
        }
        // At most one line per view, for the first kind that matches; empty text views print
        // nothing, yet groups are still descended into whether or not they printed.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + id + " \"" + ((TextView) view).getText() + "\"");
        else if (view instanceof ImageButton)
            System.out.println(indent + "[" + id + (view.isEnabled() ? "" : " disabled") + "]");
        else if (view instanceof SeekBar)
            System.out.println(indent + id + " " + ((SeekBar) view).getProgress() + "/" + ((SeekBar) view).getMax());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
