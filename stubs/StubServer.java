/*
 * Stand-in for the app's payment server, which can't be had here: a small working replacement
 * written from the app's own requests and the replies its code reads. JDK only, state in memory.
 *
 *   java [-Dport=8089] [-Dbalance=500.00] stubs/StubServer.java
 *
 * GET /wiapp?xml=<wiapp ...><REQUEST>...</REQUEST></wiapp> answers
 * <wiapp><RESPONSE><responsecode>..</responsecode><message>..</message>...</RESPONSE></wiapp>,
 * where RESPONSE is the request's name with "rx" replaced by "resp"; -1 is success.
 * GET /redeem?code=1234567&amount=12.50&merchant=Corner%20Cafe is the merchant's side: it pays a
 * pending purchase code from the payer's balance. GET /logo.png serves a placeholder logo.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StubServer
{
    static final long POLL_WAIT_MS = 3000;

    static class Subscriber
    {
        String m_strName, m_strSurname, m_strDeviceID, m_strSessionID;
        BigDecimal m_bdBalance;
        List<Transaction> m_aryPaid = new ArrayList<>();
    }

    static class Transaction
    {
        int m_nID, m_nCode;
        String m_strUsername, m_strMerchant, m_strDate, m_strMessage;
        BigDecimal m_bdAmount;
        /** 103 while pending, -1 once paid, else the refusal code. */
        int m_nStatus = 103;
    }

    static class Merchant
    {
        String m_strName, m_strRetailer;
        double m_dLatitude, m_dLongitude;
        boolean m_bLogo;
    }

    private final int m_nPort;
    private final BigDecimal m_bdOpeningBalance;
    private final List<Merchant> m_aryMerchants = new ArrayList<>();
    private final Map<String, Subscriber> m_mapSubscribers = new HashMap<>();
    private final Map<Integer, Transaction> m_mapTransactions = new HashMap<>();
    private final SecureRandom m_Random = new SecureRandom();
    private int m_nNextTxID = 1001;

    StubServer(int port, BigDecimal openingBalance, Path merchantsFile) throws IOException
    {
        m_nPort = port;
        m_bdOpeningBalance = openingBalance;
        for (String strLine : Files.readAllLines(merchantsFile))
        {
            if (strLine.isBlank() || strLine.startsWith("#"))
                continue;
            String[] fields = strLine.split(";");
            Merchant merchant = new Merchant();
            merchant.m_strName = fields[0];
            merchant.m_strRetailer = fields[1];
            merchant.m_dLatitude = Double.parseDouble(fields[2]);
            merchant.m_dLongitude = Double.parseDouble(fields[3]);
            merchant.m_bLogo = fields[4].equals("yes");
            m_aryMerchants.add(merchant);
        }
    }

    public static void main(String[] args) throws Exception
    {
        // Started from the project's root, as the README does.
        Path dir = Path.of("stubs");
        int port = Integer.getInteger("port", 8089);
        StubServer stub = new StubServer(port, new BigDecimal(System.getProperty("balance", "500.00")), dir.resolve("merchants.csv"));
        byte[] logo = Files.readAllBytes(dir.resolve("logo.png"));

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Long polls hold their thread, so every request gets one.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/wiapp", exchange -> {
            String strXML = query(exchange).get("xml");
            String strReply;
            try
            {
                strReply = strXML == null ? null : stub.handle(strXML);
            }
            catch (Exception e)
            {
                strReply = null;
            }
            if (strReply == null)
                send(exchange, 400, "text/plain", "Expected xml=<wiapp><...rx>...</...rx></wiapp>".getBytes(StandardCharsets.UTF_8));
            else
                send(exchange, 200, "text/xml; charset=utf-8", strReply.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/redeem", exchange -> {
            Map<String, String> params = query(exchange);
            String strResult;
            try
            {
                strResult = stub.redeem(Integer.parseInt(params.get("code")), new BigDecimal(params.get("amount")), params.getOrDefault("merchant", "Merchant"));
            }
            catch (RuntimeException e)
            {
                strResult = "Expected /redeem?code=CODE&amount=12.50&merchant=NAME";
            }
            send(exchange, 200, "text/plain; charset=utf-8", (strResult + "\n").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/logo.png", exchange -> send(exchange, 200, "image/png", logo));
        server.start();
        System.out.println("Stub server on http://localhost:" + port + "/wiapp (opening balance " + stub.m_bdOpeningBalance + ")");
    }

    static Map<String, String> query(HttpExchange exchange)
    {
        Map<String, String> params = new HashMap<>();
        String strQuery = exchange.getRequestURI().getRawQuery();
        if (strQuery != null)
        {
            for (String strPair : strQuery.split("&"))
            {
                int n = strPair.indexOf('=');
                if (n > 0)
                    params.put(URLDecoder.decode(strPair.substring(0, n), StandardCharsets.UTF_8), URLDecoder.decode(strPair.substring(n + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    static String escape(String value)
    {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String text(Element parent, String name)
    {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
        {
            if (node instanceof Element && node.getNodeName().equals(name))
                return node.getTextContent().trim();
        }
        return null;
    }

    static String amount(BigDecimal value)
    {
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** Answers one request; null when it isn't one of the app's requests. */
    synchronized String handle(String strXML) throws Exception
    {
        Element wiapp = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(strXML.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        Element req = null;
        for (Node node = wiapp.getFirstChild(); node != null && req == null; node = node.getNextSibling())
        {
            if (node instanceof Element)
                req = (Element) node;
        }
        if (req == null || !req.getNodeName().endsWith("rx"))
            return null;
        String strName = req.getNodeName();
        StringBuilder body = new StringBuilder();
        String strUsername = text(req, "username");
        Subscriber sub = strUsername == null ? null : m_mapSubscribers.get(strUsername);
        String strSessionID = text(req, "sessionid");

        String[] result;
        if (strSessionID != null && (sub == null || !strSessionID.equals(sub.m_strSessionID)))
            result = new String[] {"42", "Your session has expired. Please sign in again."};
        else
        {
            switch (strName)
            {
                case "loginrx": result = login(sub, req, body); break;
                case "regrx": result = register(strUsername, sub, req); break;
                case "updatesubinforx": result = update(sub, req); break;
                case "reregrx": result = reregister(sub, req); break;
                case "subbalancerx": result = balance(sub, body); break;
                case "merchanttrxcoderx": result = purchaseCode(strUsername, body); break;
                case "merchanttrxauthdetailsrx": result = authDetails(strUsername, req); break;
                case "trxhistorystmtrx": result = history(sub, req, body); break;
                case "getmerchantlistrx": result = merchants(req, body); break;
                default: return null;
            }
        }
        String strResp = strName.substring(0, strName.length() - 2) + "resp";
        return "<wiapp><" + strResp + "><responsecode>" + result[0] + "</responsecode><message>" + escape(result[1]) + "</message>"
                + body + "</" + strResp + "></wiapp>";
    }

    String[] login(Subscriber sub, Element req, StringBuilder body)
    {
        if (sub == null)
            return new String[] {"24", "This number is not registered yet."};
        if (!Objects.equals(sub.m_strDeviceID, text(req, "deviceid")))
            return new String[] {"304", "This number is registered on another device."};
        byte[] bytes = new byte[12];
        m_Random.nextBytes(bytes);
        StringBuilder session = new StringBuilder("S");
        for (byte b : bytes)
            session.append(String.format("%02x", b));
        sub.m_strSessionID = session.toString();
        body.append("<sessionid>").append(sub.m_strSessionID).append("</sessionid>");
        return new String[] {"-1", "Welcome, " + sub.m_strName + "."};
    }

    String[] register(String strUsername, Subscriber sub, Element req)
    {
        if (sub != null)
            return new String[] {"25", "This number is already registered."};
        if (strUsername == null || strUsername.isEmpty())
            return new String[] {"20", "A mobile number is required."};
        sub = new Subscriber();
        sub.m_strName = text(req, "name");
        sub.m_strSurname = text(req, "surname");
        sub.m_strDeviceID = text(req, "deviceid");
        sub.m_bdBalance = m_bdOpeningBalance;
        m_mapSubscribers.put(strUsername, sub);
        return new String[] {"-1", "Registration complete. Please sign in."};
    }

    String[] update(Subscriber sub, Element req)
    {
        if (sub == null)
            return new String[] {"24", "This number is not registered yet."};
        if ("true".equals(text(req, "cleardeviceid")))
        {
            sub.m_strDeviceID = null;
            sub.m_strSessionID = null;
        }
        sub.m_strName = text(req, "name");
        sub.m_strSurname = text(req, "surname");
        return new String[] {"-1", "Your details were updated."};
    }

    String[] reregister(Subscriber sub, Element req)
    {
        if (sub == null)
            return new String[] {"24", "This number is not registered yet."};
        if (sub.m_strDeviceID != null)
            return new String[] {"304", "This number is still registered on another device."};
        sub.m_strDeviceID = text(req, "deviceid");
        sub.m_strName = text(req, "name");
        sub.m_strSurname = text(req, "surname");
        return new String[] {"-1", "This device is now registered. Please sign in."};
    }

    String[] balance(Subscriber sub, StringBuilder body)
    {
        if (sub == null)
            return new String[] {"24", "This number is not registered yet."};
        body.append("<currency><balancelist><balance><value>").append(amount(sub.m_bdBalance)).append("</value></balance></balancelist></currency>");
        return new String[] {"-1", "Balance"};
    }

    String[] purchaseCode(String strUsername, StringBuilder body)
    {
        if (strUsername == null || !m_mapSubscribers.containsKey(strUsername))
            return new String[] {"24", "This number is not registered yet."};
        Transaction trx = new Transaction();
        do
        {
            trx.m_nCode = 1000000 + m_Random.nextInt(9000000);
        }
        while (findPending(trx.m_nCode) != null);
        trx.m_nID = m_nNextTxID++;
        trx.m_strUsername = strUsername;
        m_mapTransactions.put(trx.m_nID, trx);
        body.append("<txcode>").append(trx.m_nCode).append("</txcode><txid>").append(trx.m_nID).append("</txid>");
        return new String[] {"-1", "Show this code to the merchant."};
    }

    Transaction findPending(int nCode)
    {
        for (Transaction trx : m_mapTransactions.values())
        {
            if (trx.m_nCode == nCode && trx.m_nStatus == 103)
                return trx;
        }
        return null;
    }

    /** Long poll: waits up to POLL_WAIT_MS for the purchase to be settled. */
    String[] authDetails(String strUsername, Element req) throws InterruptedException
    {
        Transaction trx;
        try
        {
            trx = m_mapTransactions.get(Integer.parseInt(text(req, "txid")));
        }
        catch (RuntimeException e)
        {
            trx = null;
        }
        if (trx == null || !trx.m_strUsername.equals(strUsername))
            return new String[] {"30", "Unknown transaction."};
        long end = System.currentTimeMillis() + POLL_WAIT_MS;
        while (trx.m_nStatus == 103 && System.currentTimeMillis() < end)
            wait(Math.max(1, end - System.currentTimeMillis()));
        if (trx.m_nStatus == 103)
            return new String[] {"103", "Waiting for the merchant."};
        return new String[] {"" + trx.m_nStatus, trx.m_strMessage};
    }

    /** The merchant's side: pays a pending code from the payer's balance, or refuses it. */
    synchronized String redeem(int nCode, BigDecimal bdAmount, String strMerchant)
    {
        Transaction trx = findPending(nCode);
        if (trx == null)
            return "No pending purchase has code " + nCode + ".";
        Subscriber sub = m_mapSubscribers.get(trx.m_strUsername);
        trx.m_bdAmount = bdAmount;
        trx.m_strMerchant = strMerchant;
        trx.m_strDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        if (sub.m_bdBalance.compareTo(bdAmount) < 0)
        {
            trx.m_nStatus = 51;
            trx.m_strMessage = "Insufficient funds for R " + amount(bdAmount) + " at " + strMerchant + ".";
        }
        else
        {
            sub.m_bdBalance = sub.m_bdBalance.subtract(bdAmount);
            sub.m_aryPaid.add(0, trx);
            trx.m_nStatus = -1;
            trx.m_strMessage = "Paid R " + amount(bdAmount) + " to " + strMerchant + ".";
        }
        notifyAll();
        return trx.m_strMessage;
    }

    String[] history(Subscriber sub, Element req, StringBuilder body)
    {
        if (sub == null)
            return new String[] {"24", "This number is not registered yet."};
        int nMax = Integer.parseInt(text(req, "numperpage"));
        body.append("<trxlist>");
        for (int n = 0; n < sub.m_aryPaid.size() && n < nMax; n++)
        {
            Transaction trx = sub.m_aryPaid.get(n);
            body.append("<trxinfo><date>").append(trx.m_strDate).append("</date><name>").append(escape(trx.m_strMerchant))
                .append("</name><amount>").append(amount(trx.m_bdAmount)).append("</amount></trxinfo>");
        }
        body.append("</trxlist>");
        return new String[] {"-1", "Transaction history"};
    }

    String[] merchants(Element req, StringBuilder body)
    {
        Element gps = (Element) req.getElementsByTagName("gps").item(0);
        double dLatitude = Double.parseDouble(text(gps, "latitude"));
        double dLongitude = Double.parseDouble(text(gps, "longitude"));
        int nMax = Integer.parseInt(text(req, "pagesize"));
        List<double[]> aryOrder = new ArrayList<>();
        for (int n = 0; n < m_aryMerchants.size(); n++)
        {
            Merchant merchant = m_aryMerchants.get(n);
            aryOrder.add(new double[] {distance(dLatitude, dLongitude, merchant.m_dLatitude, merchant.m_dLongitude), n});
        }
        aryOrder.sort((a, b) -> Double.compare(a[0], b[0]));
        body.append("<merchantlist>");
        for (int n = 0; n < aryOrder.size() && n < nMax; n++)
        {
            Merchant merchant = m_aryMerchants.get((int) aryOrder.get(n)[1]);
            body.append("<merchant><name>").append(escape(merchant.m_strName)).append("</name><retailername>").append(escape(merchant.m_strRetailer))
                .append("</retailername><imageurl>").append(merchant.m_bLogo ? "http://localhost:" + m_nPort + "/logo.png" : "")
                .append("</imageurl><distance>").append(String.format(Locale.ROOT, "%.2f", aryOrder.get(n)[0])).append("</distance></merchant>");
        }
        body.append("</merchantlist>");
        return new String[] {"-1", "Merchants near you"};
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2)
    {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
