/*
 * Runs one Robolectric test method as a command-line tool: main passes the activity class name and
 * PNG path as system properties, and JUnit runs launch. launch starts that activity with the app's
 * real application, prints its visible view tree and writes a screenshot of the decor view. The
 * process exits with 0 on success and 1 on any failure, after printing each failure's trace.
 */
package com.evbelor.jahtikartta;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts an activity of the app in its host (Robolectric) with the real application class, prints the
 * view tree and saves a screenshot. Arguments: [activity class] [png file].
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    public static void main(String[] args) {
        // System properties carry the arguments because JUnit creates the test object itself;
        // missing arguments fall back to the map screen and a PNG under target/screenshots.
        System.setProperty("launch.activity", args.length > 0 ? args[0] : MapViewActivity.class.getName());
        System.setProperty("launch.png", args.length > 1 ? args[1] : "target/screenshots/launch.png");
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Request.method(AppLauncher.class, "launch"));
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        // The sticky battery broadcast has to exist before the activity starts.
        Host.battery();
        String name = System.getProperty("launch.activity", MapViewActivity.class.getName());
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().get();
        Host.idle();

        View root = activity.getWindow().getDecorView();
        print(root, "");
        // The bitmap takes the decor view's laid-out size; at xhdpi, 2 pixels per dp, the
        // configured 360 by 640 dp screen is 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("launch.png", "target/screenshots/launch.png"));
        // Uses the absolute file so that a bare file name still has a parent directory to create.
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // Invisible and gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                id = " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                // Ids with no resource entry name are printed as numbers.
                id = " #" + view.getId();
            }
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
