/*
 * Tests SignInView's form: field checks in order, sign-in storing the user and opening home,
 * registering an unknown number, clearing and re-registering a device, server error dialogs, and
 * the device id sent after location is granted. Every test starts with location granted and
 * ANDROID_ID "new-phone", whose SHA-1 is the expected device id.
 */
package com.elrora.tuyu.android;

import static com.elrora.tuyu.android.TestServer.click;
import static com.elrora.tuyu.android.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SignInViewTest {

    @Rule
    public final TestServer m_Server = new TestServer();
    /**
     * Replaced in the location test by an activity built without the grant.
     */
    private SignInView m_Activity;

    @Before
    public void setUp() throws Exception
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "new-phone");
        m_Activity = Robolectric.buildActivity(SignInView.class).setup().get();
    }

    private void signIn(String first, String last, String mobile)
    {
        ((EditText) m_Activity.findViewById(R.id.et_first_name)).setText(first);
        ((EditText) m_Activity.findViewById(R.id.et_last_name)).setText(last);
        ((EditText) m_Activity.findViewById(R.id.et_mobile)).setText(mobile);
        // Clears the last dialog so dialog() cannot return one left from an earlier attempt.
        ShadowAlertDialog.reset();
        click(m_Activity, "Sign In");
    }

    private static String dialog() throws InterruptedException
    {
        // ProgressDialog is an AlertDialog subclass, so it is skipped; the poll waits for a real
        // message dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    @Test
    public void inputIsCheckedInOrder() throws Exception
    {
        signIn("", "", "");
        assertEquals("Required value missing: Please provide your first name.", dialog());
        signIn("Ann", "", "");
        assertEquals("Required value missing: Please provide your last name.", dialog());
        signIn("Ann", "Smith", "");
        assertEquals("Required value missing: Please provide your mobile number.", dialog());
        // A nine-digit number fails the last check, and none of these attempts may reach loginrx.
        signIn("Ann", "Smith", "082123456");
        assertEquals("Required value missing: Please provide correct mobile number.", dialog());
        assertTrue(m_Server.sent("loginrx").isEmpty());
    }

    @Test
    public void signInStoresUserAndOpensHome() throws Exception
    {
        m_Server.reply("loginrx", -1, "Welcome", "<sessionid>Sab12</sessionid>");
        signIn("Ann", "Smith", "0821234567");
        waitFor(() -> shadowOf(m_Activity).peekNextStartedActivity() != null);

        // The local number 0821234567 is expected to be sent as 27821234567 for both username and
        // mobilenum.
        assertTrue(m_Server.sent("loginrx").get(0).contains("<username>27821234567</username><mobilenum>27821234567</mobilenum>"));
        SharedPreferences prefs = m_Activity.getSharedPreferences("UserData", 0);
        assertEquals("27821234567", prefs.getString("Username", null));
        assertEquals("Ann Smith", prefs.getString("Name", null));
        assertEquals("Sab12", prefs.getString("SessionID", null));
        Intent home = shadowOf(m_Activity).getNextStartedActivity();
        assertEquals(HomeView.class.getName(), home.getComponent().getClassName());
        // A fresh sign-in opens home with IsFirst true.
        assertTrue(home.getBooleanExtra("IsFirst", false));
    }

    @Test
    public void newNumberRegistersThenSignsIn() throws Exception
    {
        // Code 24 is expected to lead to regrx; the later Sign In click gets the -1 login reply.
        m_Server.reply("loginrx", 24, "Not registered", "").reply("loginrx", -1, "Welcome", "<sessionid>Sab12</sessionid>");
        m_Server.reply("regrx", -1, "Registration complete", "");
        signIn("Ann & Co", "<Smith>", "27821234567");
        assertEquals("Success: Registration complete", dialog());
        String strReg = m_Server.sent("regrx").get(0);
        assertTrue(strReg.contains("<username>27821234567</username>"));
        // The names must be XML-escaped: & becomes &amp;, and < and > become &lt; and &gt;.
        assertTrue(strReg.contains("<name>Ann &amp; Co</name><surname>&lt;Smith&gt;</surname>"));

        // The fields still hold the same input, so this click repeats the sign-in.
        click(m_Activity, "Sign In");
        waitFor(() -> shadowOf(m_Activity).peekNextStartedActivity() != null);
        assertEquals(HomeView.class.getName(), shadowOf(m_Activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newDeviceClearsOldIdAndReRegisters() throws Exception
    {
        // Code 304 is expected to send updatesubinforx with cleardeviceid, then reregrx.
        m_Server.reply("loginrx", 304, "Registered on another device", "");
        m_Server.reply("updatesubinforx", -1, "Updated", "").reply("reregrx", -1, "Device registered", "");
        signIn("Ann", "Smith", "0821234567");
        assertEquals("Success: Device registered", dialog());

        assertTrue(m_Server.sent("updatesubinforx").get(0).contains("<cleardeviceid>true</cleardeviceid>"));
        assertTrue(m_Server.sent("reregrx").get(0).contains("<deviceid>" + SHA1.encrypt("new-phone") + "</deviceid>"));
    }

    @Test
    public void serverErrorsShowDialogs() throws Exception
    {
        // Code 17 shows its own message, while a non-protocol page and a stopped server both show
        // the generic error.
        m_Server.reply("loginrx", 17, "Account blocked", "").replyRaw("loginrx", "<html>Bad gateway</html>");
        signIn("Ann", "Smith", "0821234567");
        assertEquals("Error: Account blocked", dialog());

        signIn("Ann", "Smith", "0821234567");
        assertEquals("Error: Failed to access server", dialog());

        m_Server.stop();
        signIn("Ann", "Smith", "0821234567");
        assertEquals("Error: Failed to access server", dialog());
    }

    @Test
    public void grantingLocationSendsDeviceId() throws Exception
    {
        // Denied while the activity is built, then granted and reported through the callback with
        // code 199.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<SignInView> controller = Robolectric.buildActivity(SignInView.class).setup();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller.get().onRequestPermissionsResult(199, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        m_Activity = controller.get();

        m_Server.reply("loginrx", 17, "Account blocked", "");
        signIn("Ann", "Smith", "0821234567");
        // Used only to wait until the login reply has been handled before its request is checked.
        dialog();
        assertTrue(m_Server.sent("loginrx").get(0).contains("<deviceid>" + SHA1.encrypt("new-phone") + "</deviceid>"));
    }
}
