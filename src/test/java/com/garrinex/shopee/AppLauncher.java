/*
 * Drives the app from its launcher intent through up to ten screens and writes a PNG of each. For
 * every screen it builds the activity named by the current intent, then pumps the main looper
 * until that activity starts another one or about three seconds pass. The started intent, or null,
 * becomes the input for the next screen, so the chain ends at the first screen that starts
 * nothing. Each screen is drawn offscreen at a fixed 480 by 800 size.
 */
package com.garrinex.shopee;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of a start: launches SplashActivity as Android would, runs its looper and timers, follows each
 * activity it starts and saves a picture of each screen under target/screens. Run: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        File dir = new File("target/screens");
        dir.mkdirs();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.garrinex.shopee", SplashActivity.class.getName());
        // intent is also the loop's state: it becomes null once a screen times out without
        // starting anything, and the cap of ten stops a cycle of screens from running forever.
        for (int screen = 1; intent != null && screen <= 10; screen++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start and resume, so its views exist
            // before the looper is pumped.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // The condition stores the next started activity in intent. 150 rounds of 20 ms give a
            // screen about three seconds, and the sleep lets real time pass as well as idling the
            // looper.
            for (int i = 0; i < 150 && (intent = shadowOf(activity).getNextStartedActivity()) == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            File png = new File(dir, screen + "-" + type.getSimpleName() + ".png");
            save(activity.getWindow().getDecorView(), png);
            System.out.println("screen " + screen + ": " + png.getAbsolutePath());
        }
    }

    private static void save(View root, File png) throws Exception {
        // Measuring and laying out by hand is needed because no real window sizes the decor view
        // here; EXACTLY forces 480 by 800 whatever the content asks for.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
