/*
 * Tests PayView: the purchase code shown in digit groups and as a QR image, polling of
 * merchanttrxauthdetailsrx until a final answer, and the screen opened for each outcome. Native
 * graphics gives the QR bitmap real pixels, so a ZXing reader can decode it back.
 */
package com.elrora.tuyu.android;

import static com.elrora.tuyu.android.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PayViewTest {

    @Rule
    public final TestServer m_Server = new TestServer();

    @Before
    public void setUp()
    {
        TestServer.storeUser();
    }

    private static ActivityController<PayView> pay(String code)
    {
        // WiID is always 1001, which the request assertion expects as txid.
        return Robolectric.buildActivity(PayView.class, new Intent().putExtra("WiCode", code).putExtra("WiID", "1001")).setup();
    }

    private static Intent result(PayView activity) throws InterruptedException
    {
        // Waits for a started activity and then takes it off the queue, so a later
        // getNextStartedActivity returns null unless another start happens.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void showsCodeAndPollsUntilPaid() throws Exception
    {
        // Code 103 is expected to mean keep polling; the -1 reply ends it.
        m_Server.reply("merchanttrxauthdetailsrx", 103, "Waiting", "").reply("merchanttrxauthdetailsrx", -1, "Paid R 12.50", "");
        // A pause and resume cycle must not start a second polling chain; the request count of 2
        // below checks this.
        PayView activity = pay("1234567").pause().resume().get();
        // Seven digits are grouped 2-2-3; the nine digits in the refusal test are grouped 3-3-3.
        assertEquals("12 34 567", ((TextView) activity.findViewById(R.id.tv_wicode)).getText().toString());
        // Runs posted work so the QR image is set before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap qr = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv_qrcode)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        assertEquals("1234567", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());

        Intent next = result(activity);
        assertEquals(SuccessView.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("Success", false));
        assertEquals("Paid R 12.50", next.getStringExtra("Message"));
        // Waits and idles to show that success opens no second screen.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(2, m_Server.sent("merchanttrxauthdetailsrx").size());
        // The second poll carries the session, currency 2, PURCHASE and the txid from the extras.
        assertTrue(m_Server.sent("merchanttrxauthdetailsrx").get(1).contains("<sessionid>Sab12</sessionid><currencyid>2</currencyid><trxtype>PURCHASE</trxtype><txid>1001</txid>"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusalShowsFailure() throws Exception
    {
        m_Server.reply("merchanttrxauthdetailsrx", 51, "Insufficient funds", "");
        PayView activity = pay("123456789").get();
        assertEquals("123 456 789", ((TextView) activity.findViewById(R.id.tv_wicode)).getText().toString());

        Intent next = result(activity);
        assertEquals(SuccessView.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("Success", true));
        assertEquals("Insufficient funds", next.getStringExtra("Message"));
    }

    @Test
    public void badReplyPollsAgainAfterAPause() throws Exception
    {
        m_Server.replyRaw("merchanttrxauthdetailsrx", "<html>Bad gateway</html>").reply("merchanttrxauthdetailsrx", -1, "Paid R 12.50", "");
        PayView activity = pay("1234567").get();
        // Reads the activity's call counter directly and waits for the first reply to be handled.
        waitFor(() -> activity.m_nCallCount == 1);
        // After 300 ms there is still only one request, so a bad reply is not retried at once.
        Thread.sleep(300);
        assertEquals(1, m_Server.sent("merchanttrxauthdetailsrx").size());

        // Moving the clock on 1 s lets the delayed retry run and get the paid reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(result(activity).getBooleanExtra("Success", false));
    }

    @Test
    public void sessionCodeReturnsToSignInOnly() throws Exception
    {
        // Code 28 is expected to open sign-in only, with no result screen after it, and to clear
        // the stored Username.
        m_Server.reply("merchanttrxauthdetailsrx", 28, "Session ended", "");
        PayView activity = pay("1234567").get();

        assertEquals(SignInView.class.getName(), result(activity).getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(activity.getSharedPreferences("UserData", 0).getString("Username", null));
    }
}
