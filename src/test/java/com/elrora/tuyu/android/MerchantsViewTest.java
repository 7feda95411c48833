/*
 * Tests MerchantsView's location-driven list. With fine location granted and a last-known GPS fix
 * seeded, the screen is expected to request merchants near that fix and show each row's name,
 * retailer name, distance and logo. It must request again on later location updates and stop once
 * destroyed. Without the permission it is expected to ask for it first and load only after the
 * grant.
 */
package com.elrora.tuyu.android;

import static com.elrora.tuyu.android.TestServer.waitFor;
import static com.elrora.tuyu.android.TestServer.waitForDialog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MerchantsViewTest {

    @Rule
    public final TestServer m_Server = new TestServer();

    @Before
    public void setUp() throws Exception
    {
        // Gives Picasso a context before the rows load their logos.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.elrora.tuyu.android.com.squareup.picasso");
    }

    private static Location fix(double latitude, double longitude)
    {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Stamps each fix with the current elapsed-realtime clock, so fixes built later carry
        // later times.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private static String merchant(String name, String image, String distance)
    {
        // The retailer name is the name plus " Ltd", which the tv_des assertion expects.
        return "<merchant><name>" + name + "</name><retailername>" + name + " Ltd</retailername><imageurl>" + image
                + "</imageurl><distance>" + distance + "</distance></merchant>";
    }

    @Test
    public void listsMerchantsNearLastFixAndReloadsOnUpdate() throws Exception
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(-26.25, 28.5));
        // Used in order by the first load, the first location update and the update after the 5 s
        // wait.
        m_Server.reply("getmerchantlistrx", -1, "Merchants", "<merchantlist>" + merchant("Corner Cafe", "", "850")
                + merchant("Fresh Market", "http://localhost:1/logo.png", "2500") + "</merchantlist>")
                .reply("getmerchantlistrx", -1, "Merchants", "<merchantlist>" + merchant("Fresh Market", "", "120") + "</merchantlist>")
                .reply("getmerchantlistrx", -1, "Merchants", "<merchantlist/>");
        ActivityController<MerchantsView> controller = Robolectric.buildActivity(MerchantsView.class).setup();
        MerchantsView activity = controller.get();
        ListView list = activity.findViewById(R.id.lv_merchants);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Longitude comes before latitude in the request, with a page size of 30.
        assertTrue(m_Server.sent("getmerchantlistrx").get(0).contains("<gps><longitude>28.5</longitude><latitude>-26.25</latitude></gps><pagesize>30</pagesize>"));

        View near = list.getAdapter().getView(0, null, list);
        assertEquals("Corner Cafe", ((TextView) near.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("Corner Cafe Ltd", ((TextView) near.findViewById(R.id.tv_des)).getText().toString());
        // 850 stays in metres as "850.00m"; 2500 is shown divided by 1000 as "2.50km".
        assertEquals("850.00m", ((TextView) near.findViewById(R.id.tv_distance)).getText().toString());
        // An empty imageurl leaves the logo empty, while the row with a URL is expected to show
        // img_merchant_no_logo.
        assertNull(((ImageView) near.findViewById(R.id.iv_store)).getDrawable());
        View far = list.getAdapter().getView(1, null, list);
        assertEquals("2.50km", ((TextView) far.findViewById(R.id.tv_distance)).getText().toString());
        assertEquals(R.drawable.img_merchant_no_logo, shadowOf(((ImageView) far.findViewById(R.id.iv_store)).getDrawable()).getCreatedFromResId());

        // A location update must trigger a new request with the new coordinates.
        shadowOf(manager).simulateLocation(fix(-26.5, 28.25));
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertTrue(m_Server.sent("getmerchantlistrx").get(1).contains("<gps><longitude>28.25</longitude><latitude>-26.5</latitude></gps><pagesize>30</pagesize>"));
        assertEquals("120.00m", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_distance)).getText().toString());

        // The clock is moved on 5 s before the next update, which then gets the empty list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        shadowOf(manager).simulateLocation(fix(-27, 28));
        waitFor(() -> list.getAdapter().getCount() == 0);
        // Unlike history, an empty merchant list does not show the failure layout.
        assertEquals(View.GONE, activity.findViewById(R.id.ll_show_fail_trans).getVisibility());

        // After destroy, a further update must not send a request.
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        shadowOf(manager).simulateLocation(fix(-26, 28));
        shadowOf(Looper.getMainLooper()).idle();
        // Gives any request that was started time to reach the server before the count is checked;
        // it must still be 3.
        Thread.sleep(300);
        assertEquals(3, m_Server.sent("getmerchantlistrx").size());
    }

    @Test
    public void withoutPermissionAsksForFineLocationThenLoadsOnGrant() throws Exception
    {
        ActivityController<MerchantsView> controller = Robolectric.buildActivity(MerchantsView.class).setup();
        // Without the grant, setup must ask for fine location and send nothing.
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions);
        assertTrue(m_Server.sent("getmerchantlistrx").isEmpty());

        m_Server.replyRaw("getmerchantlistrx", "<html>Bad gateway</html>");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Request code 199 is passed to the callback after granting; the load that follows gets
        // the raw page and shows the generic error.
        controller.get().onRequestPermissionsResult(199, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        waitForDialog("Failed to access server");
    }
}
