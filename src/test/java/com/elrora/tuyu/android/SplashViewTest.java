/*
 * Checks, under Robolectric, where the splash screen sends the user and when. With nothing stored
 * it must start SignInView only after two seconds of main-looper time. With a username already
 * saved in "UserData" it must start HomeView with IsFirst false. Each test moves the clock by
 * idling the paused main looper rather than by sleeping.
 */
package com.elrora.tuyu.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashViewTest {

    @Test
    public void newUserGoesToSignInAfterTwoSeconds()
    {
        Activity splash = Robolectric.buildActivity(SplashView.class).setup().get();
        // At 1900 ms the launch must not have happened yet. The next 100 ms, which reaches exactly
        // 2000 ms, is what has to start it, so together the two checks pin the delay down to that
        // 100 ms window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(SignInView.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storedUserGoesHomeWithoutOverlay()
    {
        // commit() writes synchronously before the activity is built, so the splash screen already
        // sees the stored username when it starts up.
        RuntimeEnvironment.getApplication().getSharedPreferences("UserData", Context.MODE_PRIVATE).edit().putString("Username", "27821234567").commit();
        Activity splash = Robolectric.buildActivity(SplashView.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));

        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeView.class.getName(), home.getComponent().getClassName());
        // The default of true makes this assertion fail if the extra is missing, so it proves that
        // HomeView was passed IsFirst explicitly as false.
        assertFalse(home.getBooleanExtra("IsFirst", true));
    }
}
