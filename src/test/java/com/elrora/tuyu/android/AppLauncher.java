/*
 * Registers Picasso's provider, builds the splash activity and advances the main looper's clock so
 * its delayed hand-off fires. It then builds whatever activity the splash started, using that same
 * intent, and renders its decor view to a PNG. Native graphics mode makes the drawing produce real
 * pixels.
 */
package com.elrora.tuyu.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as the phone would: the manifest's providers, then the launcher activity, then
 * the screen it routes to. Prints that screen and saves its picture as target/screen.png.
 * Run with: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception
    {
        // The authority is the application id followed by ".com.squareup.picasso", which gives
        // Picasso a context before any screen loads images.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.elrora.tuyu.android.com.squareup.picasso");
        Activity splash = Robolectric.buildActivity(SplashView.class).setup().get();
        // The splash must start its next screen within these 2000 ms. Otherwise next is null and
        // the lookup below throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));

        Intent next = shadowOf(splash).getNextStartedActivity();
        // The class is resolved at run time, so the test follows whichever screen the splash
        // chooses.
        Class<? extends Activity> screenClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        // Passing the started intent carries its extras to the new screen.
        Activity screen = Robolectric.buildActivity(screenClass, next).setup().get();
        // Runs posted work such as layout passes before the view is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen: " + screen.getClass().getSimpleName());

        View decor = screen.getWindow().getDecorView();
        // Uses the decor size after setup; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png"))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }
}
