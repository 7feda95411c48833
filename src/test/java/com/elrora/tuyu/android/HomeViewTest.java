/*
 * Exercises HomeView against canned TestServer replies: the balance fetched at start and again on
 * resume, the info overlay, the history and merchants buttons, the swipe control that asks for a
 * purchase code, and the session-expiry path. click presses a control by its label.
 */
package com.elrora.tuyu.android;

import static com.elrora.tuyu.android.TestServer.click;
import static com.elrora.tuyu.android.TestServer.waitFor;
import static com.elrora.tuyu.android.TestServer.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeViewTest {

    @Rule
    public final TestServer m_Server = new TestServer();

    @Before
    public void setUp()
    {
        TestServer.storeUser();
    }

    private static ActivityController<HomeView> home(boolean first)
    {
        // true is passed where the overlay is expected to be showing at start.
        return Robolectric.buildActivity(HomeView.class, new Intent().putExtra("IsFirst", first)).setup();
    }

    static String balance(String value)
    {
        // The balance value is wrapped in the nested currency list the screen parses.
        return "<currency><balancelist><balance><value>" + value + "</value></balance></balancelist></currency>";
    }

    @Test
    public void showsUserBalanceOverlayAndOpensLists() throws Exception
    {
        // The first reply is used by setup, the second by the later resume.
        m_Server.reply("subbalancerx", -1, "Balance", balance("12.5")).reply("subbalancerx", -1, "Balance", balance("2.25"));
        ActivityController<HomeView> controller = home(true);
        HomeView activity = controller.get();
        TextView tvBalance = activity.findViewById(R.id.tv_balance);
        // "12.5" is expected to be shown as "R 12.50".
        waitFor(() -> tvBalance.getText().toString().equals("R 12.50"));
        assertEquals("Ann Smith", ((TextView) activity.findViewById(R.id.tv_name)).getText().toString());
        // The stored username 27821234567 is expected to be shown with its leading 27 replaced by
        // 0.
        assertEquals("0821234567", ((TextView) activity.findViewById(R.id.tv_phone)).getText().toString());
        assertTrue(m_Server.sent("subbalancerx").get(0).contains("<username>27821234567</username><sessionid>Sab12</sessionid>"));

        // A pause and resume alone must fetch the balance again.
        controller.pause().resume();
        waitFor(() -> tvBalance.getText().toString().equals("R 2.25"));

        View overlay = activity.findViewById(R.id.rl_overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        click(activity, "Close");
        assertEquals(View.GONE, overlay.getVisibility());
        click(activity, "Info");
        assertEquals(View.VISIBLE, overlay.getVisibility());

        click(activity, "History");
        assertEquals(HistoryView.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(activity, "Merchants");
        assertEquals(MerchantsView.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Sends a down at x 10 and a move to 10 + dx with no up, so each call is a new gesture
     * starting from the same point.
     */
    private static void drag(View view, float dx)
    {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10 + dx, 10, 0));
    }

    @Test
    public void swipePastHalfGetsPurchaseCode() throws Exception
    {
        m_Server.reply("subbalancerx", -1, "Balance", balance("12.5"));
        // Used in order by the three swipes that cross the threshold: a non-protocol page gives
        // the generic server error, code 51 shows its own message, and the last reply carries the
        // code and id.
        m_Server.replyRaw("merchanttrxcoderx", "<html>Bad gateway</html>").reply("merchanttrxcoderx", 51, "Daily limit reached", "").reply("merchanttrxcoderx", -1, "Code", "<txcode>1234567</txcode><txid>1001</txid>");
        HomeView activity = home(false).get();
        ImageView swipe = activity.findViewById(R.id.iv_swipe);
        // Setup must have measured the icon; a width of 0 would make every drag below a drag of 0.
        assertTrue(swipe.getMeasuredWidth() > 0);

        // A drag of exactly half the width only moves the icon by that margin and sends no
        // request; with a width of 200, a 100 px drag is not enough.
        drag(swipe, swipe.getMeasuredWidth() / 2);
        assertEquals(swipe.getMeasuredWidth() / 2, ((RelativeLayout.LayoutParams) swipe.getLayoutParams()).leftMargin);
        assertTrue(m_Server.sent("merchanttrxcoderx").isEmpty());

        // One pixel past half crosses the threshold and sends the request.
        drag(swipe, swipe.getMeasuredWidth() / 2 + 1);
        waitForDialog("Failed to access server");
        assertEquals(View.VISIBLE, swipe.getVisibility());

        drag(swipe, swipe.getMeasuredWidth() / 2 + 1);
        // The icon is hidden at once while the request runs, then shown again and moved back to
        // margin 0 once the error dialog appears.
        assertEquals(View.INVISIBLE, swipe.getVisibility());
        waitForDialog("Daily limit reached");
        assertEquals(View.VISIBLE, swipe.getVisibility());
        assertEquals(0, ((RelativeLayout.LayoutParams) swipe.getLayoutParams()).leftMargin);

        // On success, txcode and txid are expected to reach PayView as WiCode and WiID.
        drag(swipe, swipe.getMeasuredWidth());
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent pay = shadowOf(activity).getNextStartedActivity();
        assertEquals(PayView.class.getName(), pay.getComponent().getClassName());
        assertEquals("1234567", pay.getStringExtra("WiCode"));
        assertEquals("1001", pay.getStringExtra("WiID"));
    }

    @Test
    public void sessionCodeReturnsToSignIn() throws Exception
    {
        // Code 42 is expected to end the session as on the other screens.
        m_Server.reply("subbalancerx", 42, "Session expired", "");
        HomeView activity = home(false).get();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(SignInView.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(activity.getSharedPreferences("UserData", 0).getString("Username", null));
    }
}
