/*
 * Drives HistoryView against the TestServer rule. Replies queued for a request name are used in
 * order, and each request body sent is recorded. Every test stores a signed-in user, builds the
 * activity, polls the list adapter and then checks the request, the rows, filtering, paging or the
 * session-expiry path.
 */
package com.elrora.tuyu.android;

import static com.elrora.tuyu.android.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryViewTest {

    /**
     * A new server for each test, so queued replies and recorded requests never carry over between
     * tests.
     */
    @Rule
    public final TestServer m_Server = new TestServer();

    @Before
    public void setUp()
    {
        // Supplies the username 27821234567 and session Sab12 that the request assertions look
        // for.
        TestServer.storeUser();
    }

    private static String trx(String name, String amount)
    {
        // A fixed date lets the date row be compared with a literal; the amount is text so "5" can
        // test formatting.
        return "<trxinfo><date>2026-12-16 10:15:00</date><name>" + name + "</name><amount>" + amount + "</amount></trxinfo>";
    }

    private static String row(ListView list, int position, int id)
    {
        // Builds a fresh row through the adapter each time, with no view to reuse.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void listsTransactionsAndFiltersAsYouType() throws Exception
    {
        m_Server.reply("trxhistorystmtrx", -1, "History", "<trxlist>" + trx("Corner Cafe", "12.50") + trx("Braam Books", "5") + "</trxlist>");
        HistoryView activity = Robolectric.buildActivity(HistoryView.class).setup().get();
        ListView list = activity.findViewById(R.id.lv_history);
        // The count is polled until the reply has been applied to the list.
        waitFor(() -> list.getAdapter().getCount() == 2);
        // The first load asks for a page of 30.
        assertTrue(m_Server.sent("trxhistorystmtrx").get(0).contains("<username>27821234567</username><sessionid>Sab12</sessionid><numperpage>30</numperpage>"));
        assertEquals("Corner Cafe", row(list, 0, R.id.tv_name));
        assertEquals("2026-12-16 10:15:00", row(list, 0, R.id.tv_date));
        assertEquals("R 12.50", row(list, 0, R.id.tv_amount));

        ((EditText) activity.findViewById(R.id.et_search)).setText("books");
        // Lower-case "books" is expected to match "Braam Books", so the filter ignores case.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Braam Books", row(list, 0, R.id.tv_name));
    }

    @Test
    public void loneTransactionListsAndMissingListFails() throws Exception
    {
        // The two activities built below use these replies in order: the first gets one
        // transaction, the second an empty list.
        m_Server.reply("trxhistorystmtrx", -1, "History", "<trxlist>" + trx("Corner Cafe", "12.50") + "</trxlist>")
                .reply("trxhistorystmtrx", -1, "History", "<trxlist></trxlist>");
        ListView list = Robolectric.buildActivity(HistoryView.class).setup().get().findViewById(R.id.lv_history);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Corner Cafe", row(list, 0, R.id.tv_name));

        // An empty trxlist is expected to show the failure layout rather than an empty list.
        View fail = Robolectric.buildActivity(HistoryView.class).setup().get().findViewById(R.id.ll_show_fail_trans);
        waitFor(() -> fail.getVisibility() == View.VISIBLE);
    }

    @Test
    public void loadMoreRowAsksForBiggerPage() throws Exception
    {
        StringBuilder page = new StringBuilder("<trxlist>");
        // Builds 40 rows whose names cycle a to z and then a to n, so names repeat.
        for (int n = 0; n < 40; n++)
        {
            page.append(trx("Shop " + (char) ('a' + n % 26), "1"));
            // After the 30th row, queues a first reply of exactly 30 rows; the full 40 become the
            // second reply.
            if (n == 29)
                m_Server.reply("trxhistorystmtrx", -1, "History", page + "</trxlist>");
        }
        m_Server.reply("trxhistorystmtrx", -1, "History", page + "</trxlist>");
        ListView list = Robolectric.buildActivity(HistoryView.class).setup().get().findViewById(R.id.lv_history);
        // 31 is the 30 rows plus the extra row that the adapter's parent draws.
        waitFor(() -> list.getAdapter().getCount() == 31);

        // Selecting that extra row should send a second request for 100 rows; a count of 40 shows
        // that no extra row follows this reply.
        list.setSelection(30);
        waitFor(() -> list.getAdapter().getCount() == 40);
        assertTrue(m_Server.sent("trxhistorystmtrx").get(1).contains("<numperpage>100</numperpage>"));
    }

    @Test
    public void sessionCodeReturnsToSignIn() throws Exception
    {
        // Code 42 is expected to end the session: the screen opens sign-in and the stored Username
        // is cleared.
        m_Server.reply("trxhistorystmtrx", 42, "Session expired", "");
        HistoryView activity = Robolectric.buildActivity(HistoryView.class).setup().get();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(SignInView.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(activity.getSharedPreferences("UserData", 0).getString("Username", null));
    }
}
