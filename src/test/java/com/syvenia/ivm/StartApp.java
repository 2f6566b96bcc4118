/*
 * Launches Prepare with the launcher intent, then follows each activity the current screen starts,
 * building it with setup. It stops once no screen starts within Host.waitFor's 15 seconds. The
 * last screen's decor view is drawn into a bitmap, saved as target/screen.png, and its class name
 * is printed.
 */
package com.syvenia.ivm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.syvenia.ivm.host.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): launches the launcher activity as a phone would, follows the screens the app
 * itself opens, and tells and shows where it ends. It types and clicks nothing. Not part of the
 * test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {
    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, Prepare.class.getName());
        Activity screen = Robolectric.buildActivity(Prepare.class, launch).setup().get();
        while (true) {
            // The screen is copied into from because the lambda needs an effectively final
            // variable, while screen keeps changing.
            Activity from = screen;
            try {
                Host.waitFor("next screen", () -> shadowOf(from).peekNextStartedActivity() != null);
            } catch (AssertionError noneWithinTheWait) {
                // The timeout's AssertionError is the only way out of the loop, and it marks the
                // last screen.
                break;
            }
            Intent next = shadowOf(from).getNextStartedActivity();
            // The started intent names its class, so that class is loaded to build the same
            // activity the app asked for.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, next).setup().get();
        }
        View root = screen.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The app ends on screen " + screen.getClass().getSimpleName() + "; picture: " + png.getAbsolutePath());
    }
}
