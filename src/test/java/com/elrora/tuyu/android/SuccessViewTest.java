/*
 * Builds SuccessView from a launch intent that carries a Success flag and a Message. It checks
 * that exactly one of the success and fail layouts is visible, that the fail layout shows the
 * message as its reason, and that the Done button starts HomeView.
 */
package com.elrora.tuyu.android;

import static com.elrora.tuyu.android.TestServer.click;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SuccessViewTest {

    /**
     * Both outcomes get the same message extra, but only the failure case asserts on it.
     */
    private static SuccessView result(boolean success)
    {
        return Robolectric.buildActivity(SuccessView.class, new Intent().putExtra("Success", success).putExtra("Message", "Insufficient funds")).setup().get();
    }

    @Test
    public void showsResultLayoutAndDoneGoesHome()
    {
        SuccessView success = result(true);
        assertEquals(View.VISIBLE, success.findViewById(R.id.ll_success).getVisibility());
        assertEquals(View.GONE, success.findViewById(R.id.ll_fail).getVisibility());

        SuccessView failure = result(false);
        assertEquals(View.GONE, failure.findViewById(R.id.ll_success).getVisibility());
        assertEquals(View.VISIBLE, failure.findViewById(R.id.ll_fail).getVisibility());
        assertEquals("Insufficient funds", ((TextView) failure.findViewById(R.id.tv_reason)).getText().toString());

        // TestServer.click finds the button by its visible text and then idles the main looper, so
        // the intent started by the click is recorded before it is read.
        click(failure, "Done");
        assertEquals(HomeView.class.getName(), shadowOf(failure).getNextStartedActivity().getComponent().getClassName());
    }
}
