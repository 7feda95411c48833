package com.elrora.tuyu.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Test helper, used as a rule: an HTTP server at server_url's port that answers each request
 * element (loginrx, ...) with the replies queued for it, the last one repeating, and keeps every
 * request it got.
 */
public class TestServer extends ExternalResource {

    private HttpServer m_Server;
    private final Map<String, Deque<String>> m_mapReplies = new ConcurrentHashMap<>();
    private final List<String> m_aryRequests = new CopyOnWriteArrayList<>();
    private final AtomicInteger m_nBusy = new AtomicInteger();

    @Override
    protected void before() throws IOException
    {
        URI uri = URI.create(RuntimeEnvironment.getApplication().getString(R.string.server_url));
        m_Server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), uri.getPort()), 0);
        m_Server.createContext(uri.getPath(), exchange -> {
            m_nBusy.incrementAndGet();
            String strXML = URLDecoder.decode(exchange.getRequestURI().getRawQuery().replaceFirst("^xml=", ""), StandardCharsets.UTF_8);
            m_aryRequests.add(strXML);
            Deque<String> replies = m_mapReplies.get(strXML.replaceFirst("(?s)^<wiapp[^>]*><(\\w+)>.*", "$1"));
            String strReply = replies == null ? "" : replies.size() > 1 ? replies.poll() : replies.peek();
            byte[] body = strReply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(replies == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
            m_nBusy.decrementAndGet();
        });
        m_Server.start();
    }

    /** Queues the reply to request element rx, such as "loginrx", with code, message and more XML. */
    public TestServer reply(String rx, int code, String message, String extra)
    {
        String strResp = rx.replaceFirst("rx$", "resp");
        return replyRaw(rx, "<wiapp><" + strResp + "><responsecode>" + code + "</responsecode><message>" + message
                + "</message>" + extra + "</" + strResp + "></wiapp>");
    }

    /** Queues a reply to request element rx with this body as it is, such as a proxy's error page. */
    public TestServer replyRaw(String rx, String body)
    {
        m_mapReplies.computeIfAbsent(rx, k -> new ArrayDeque<>()).add(body);
        return this;
    }

    /** Every request sent with element rx, oldest first. */
    public List<String> sent(String rx)
    {
        List<String> list = new ArrayList<>();
        for (String strXML : m_aryRequests)
        {
            if (strXML.contains("<" + rx + ">"))
                list.add(strXML);
        }
        return list;
    }

    @Override
    protected void after()
    {
        stop();
    }

    /** Stops once the replies being sent are out, so that the app doesn't retry a cut one. */
    public void stop()
    {
        try
        {
            waitFor(() -> m_nBusy.get() == 0);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        m_Server.stop(0);
    }

    /** Stores a signed-in user in "UserData", as a successful sign-in does. */
    public static void storeUser()
    {
        RuntimeEnvironment.getApplication().getSharedPreferences("UserData", 0).edit().putString("Username", "27821234567")
                .putString("Name", "Ann Smith").putString("SessionID", "Sab12").commit();
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Runs the main looper until the latest alert dialog shows this message. */
    public static void waitForDialog(String message) throws InterruptedException
    {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().equals(message));
    }

    /** Clicks the button with this text, as a finger on the screen would. */
    public static void click(Activity activity, String text)
    {
        findButton(activity.getWindow().getDecorView(), text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View findButton(View view, String text)
    {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text))
            return view;
        if (view instanceof ViewGroup)
        {
            for (int n = 0; n < ((ViewGroup) view).getChildCount(); n++)
            {
                View found = findButton(((ViewGroup) view).getChildAt(n), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
