/*
 * Collects a first name, last name and mobile number, checks them, and sends an XML login request
 * to the server from a background thread. Each request runnable builds its XML from the activity's
 * fields and sends it as the "xml" parameter of an HTTP GET. It then turns the XML reply into a
 * JSON object and reads a response code from it. A login code of -1 stores the user in the
 * "UserData" preferences and opens HomeView, 24 starts a registration request, and 304 starts a
 * subscriber update whose success starts a re-registration. onCreate must set the device id, and
 * OnBtnSignIn the other fields, before any runnable reads them.
 */
package com.elrora.tuyu.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.core.app.ActivityCompat;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.elrora.tuyu.android.json.JSONObject;
import com.elrora.tuyu.android.json.XML;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;

/**
 * This activity gets the user's mobile number & verify
 */
public class SignInView extends Activity {

    /**
     * Tag for every Log.i call in this activity, including the masked requests and the raw server
     * replies.
     */
    private static String CONTEXT = "[SignInView]";

    /**
     * Copied from the text boxes by OnBtnSignIn and read later by the request threads; the mobile
     * is kept in its normalised form that starts with 27.
     */
    private String m_strFirstName;
    private String m_strLastName;
    private String m_strMobile;
    /**
     * SHA1 hash of the Android ID, set in onCreate and sent as the deviceid element; it stays null
     * if the permission was missing or the hashing threw.
     */
    private String m_strUUID;

    /**
     * Bound once in onCreate and read on every sign-in tap.
     */
    private EditText m_etFirstName;
    private EditText m_etLastName;
    private EditText m_etMobile;

    /**
     * The device-id lookup below runs only once a location permission is held; otherwise the
     * method asks for one and stops early.
     */
    @SuppressLint("HardwareIds")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin_view);

        m_etFirstName = findViewById(R.id.et_first_name);
        m_etLastName = findViewById(R.id.et_last_name);
        m_etMobile = findViewById(R.id.et_mobile);

        //check for permissions if not ready, then request permissions
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            // Only asked when neither fine nor coarse location is granted, and only fine location
            // is requested. Returning here skips the device-id step, so m_strUUID stays null until
            // a grant starts the screen again.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 199);
            return;
        }

        //UUID
        try {
            // The ANDROID_ID setting is read and passed to SHA1.encrypt; any exception is only
            // printed, which leaves m_strUUID null.
            m_strUUID = SHA1.encrypt(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When request 199 returns with its first result granted, the activity restarts so onCreate
     * runs again and now reaches the device-id step; a denial or an empty result leaves the screen
     * as it is.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 199 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            recreate();
    }

    /**
     * Click handler for the sign-in button; it checks first name, then last name, then mobile,
     * shows one dialog for the first problem found and stops there.
     */
    public void OnBtnSignIn(View view)
    {
        m_strFirstName = m_etFirstName.getText().toString();
        m_strLastName = m_etLastName.getText().toString();
        m_strMobile = m_etMobile.getText().toString();

        // Only an exact empty string is rejected, so text made only of spaces counts as a name.
        if (m_strFirstName == null || m_strFirstName.equals("")) {
            showDialog("Required value missing", "Please provide your first name.");
            return;
        }
        if (m_strLastName == null || m_strLastName.equals("")) {
            showDialog("Required value missing", "Please provide your last name.");
            return;
        }
        if (m_strMobile != null && !m_strMobile.equals(""))
        {
            // Two forms pass: ten digits that start with 0, e.g. "0821234567", or eleven digits
            // whose first digit is 2 or 7, e.g. "27821234567".
            if (m_strMobile.matches("[0][0-9]{9}") ||
                m_strMobile.matches("[27][0-9]{10}"))
            {
                if (m_strMobile.matches("[0][0-9]{9}"))
                {
                    // Drops the leading 0 and adds 27, so "0821234567" becomes "27821234567", the
                    // same eleven-digit shape as the second pattern.
                    m_strMobile = ("27" + m_strMobile.substring(1));
                }

                // The network work runs on a new thread so the click handler returns at once; the
                // runnable reads the fields set just above.
                new Thread(new LoginRunnable(SignInView.this)).start();
            }
            else
            {
                // Reached when the text is not empty but matches neither pattern, e.g. nine digits
                // or a "+" prefix.
                showDialog("Required value missing", "Please provide correct mobile number.");
            }
        }
        else
        {
            showDialog("Required value missing", "Please provide your mobile number.");
        }
    }

    /**
     * Builds an alert with a single Ok button and shows it at once; the runnables call it only
     * through runOnUiThread.
     */
    public void showDialog(String title, String message)
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(SignInView.this);

        alertDialog.setCancelable(true);
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // cancel closes the dialog, and setCancelable(true) above also lets Back dismiss
                // it.
                dialog.cancel();
            }
        });
        AlertDialog dialog = alertDialog.create();
        dialog.setTitle(title);
        dialog.setMessage(message);

        dialog.show();
    }

    // Escapes user-entered text before it is placed inside the request XML
    private static String escapeXml(String value)
    {
        // A null value is passed back as null, which string concatenation then writes as the text
        // "null".
        if (value == null)
            return null;
        // & must be replaced first, or the entities added by later replacements would be escaped
        // again; "<" gives "&lt;", not "&amp;lt;".
        return value.replace("&", "&amp;")
                    .replace("<", "&lt;")
                    .replace(">", "&gt;")
                    .replace("\"", "&quot;")
                    .replace("'", "&apos;");
    }

    // Hides the API password when a request is written to the log
    private String maskPassword(String request)
    {
        // Replaces only the exact text password="..." as the request strings build it, so the
        // logged line keeps every other attribute.
        return request.replace("password=\"" + getResources().getString(R.string.api_password) + "\"", "password=\"****\"");
    }

    /**
     * Sends the login request and chooses the next step from its response code; OnBtnSignIn starts
     * it.
     */
    private class LoginRunnable implements Runnable
    {
        private Activity baseActivity;
        /**
         * Id that ProgressHelper returns for the busy dialog; the callbacks pass it back to remove
         * that same dialog.
         */
        private int progress_dialog_id;

        public LoginRunnable(Activity activity)
        {
            baseActivity = activity;
        }

        public void run()
        {
            // Dialog creation is only queued on the UI thread; this method does not wait for it
            // and goes on to build and send the request.
            baseActivity.runOnUiThread(new Runnable() {
                public void run()
                {
                    progress_dialog_id = ProgressHelper.getInstance().createStandardProgressDialog(baseActivity, getResources().getString(R.string.default_connection_busy), "Logging in");
                }
            });
            // Only the mobile number and device id go into the login XML; after validation the
            // mobile holds digits only, so it is inserted without escaping.
            String strLoginReq = "<wiapp ver=\"2.4\" appid=\"" + getResources().getString(R.string.api_id) + "\" password=\"" + getResources().getString(R.string.api_password) + "\" reqid=\"123\">" +
                                 "<loginrx>" +
                                    "<username>" + m_strMobile + "</username>" +
                                    "<mobilenum>" + m_strMobile + "</mobilenum>" +
                                    "<subscribertype>GENERAL</subscribertype>" +
                                    "<deviceid>" + m_strUUID + "</deviceid>" +
                                 "</loginrx>" +
                                 "</wiapp>";
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            // The whole XML document travels in a single request parameter named "xml".
            params.put("xml", strLoginReq);

            // Timeout comes from an integer resource that all four requests share.
            client.setTimeout(getResources().getInteger(R.integer.socket_connection_timeout));

            // The API password is masked, but the rest of the request, including mobile number and
            // device id, is logged unchanged.
            Log.i(CONTEXT, maskPassword(strLoginReq));
            // The handler is bound to the main looper, so onSuccess and onFailure run on the main
            // thread.
            client.get(getResources().getString(R.string.server_url), params, new AsyncHttpResponseHandler(Looper.getMainLooper())
            {
                public void onSuccess(int statusCode, Header[] headers, byte[] response)
                {
                    // The body is decoded as UTF-8 and logged in full before it is parsed.
                    String strResponse = new String(response, StandardCharsets.UTF_8);
                    Log.i(CONTEXT, strResponse);
                    // The busy dialog is removed before parsing, so it is gone whichever branch
                    // follows.
                    runOnUiThread(new Runnable() {public void run() { ProgressHelper.getInstance().removeStandardProgressDialog(baseActivity, progress_dialog_id); }});

                    JSONObject respObj;
                    String strResponseCode;
                    try {
                        // optJSONObject gives null when "wiapp" or "loginresp" is absent, so a
                        // reply of another shape throws on the chained call or on getInt and ends
                        // in the catch below.
                        respObj = XML.toJSONObject(strResponse).optJSONObject("wiapp").optJSONObject("loginresp");

                        // The number becomes a string for the comparisons below; e.g. -1 becomes
                        // "-1".
                        strResponseCode = "" + respObj.getInt("responsecode");
                    } catch (Exception e) {
                        // A reply without the expected elements is handled as a failed request.
                        onFailure(statusCode, headers, response, e);
                        return;
                    }
                    // Only -1 counts as a successful login; 304 and 24 start follow-up requests,
                    // and any other code shows the server's message.
                    if (!strResponseCode.equalsIgnoreCase("-1"))
                    {
                        if (strResponseCode.equalsIgnoreCase("304"))
                        {
                            // The follow-up request gets its own new thread, as the login does in
                            // OnBtnSignIn.
                            runOnUiThread(new Runnable() {public void run() { new Thread(new UpdateRunnable(baseActivity)).start(); }});
                        }
                        else if (strResponseCode.equalsIgnoreCase("24"))
                        {
                            runOnUiThread(new Runnable() {public void run() { new Thread(new RegisterRunnable(baseActivity)).start(); }});
                        }
                        else
                        {
                            // The server's message element is shown under an Error title for any
                            // unlisted code.
                            runOnUiThread(new Runnable() {public void run() { showDialog("Error", respObj.getString("message")); }});
                        }
                    }
                    else
                    {
                        // User found
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                // Saves the account in the "UserData" file; SplashView later
                                // checks "Username" there to skip sign-in.
                                SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("UserData", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("Username", m_strMobile);
                                editor.putString("Name", m_strFirstName + " " + m_strLastName);
                                // The session id is taken from the same loginresp element as the
                                // response code.
                                editor.putString("SessionID", respObj.getString("sessionid"));
                                // apply commits to disk in the background, so starting HomeView
                                // below does not wait for the write.
                                editor.apply();

                                Intent homeView = new Intent(baseActivity, HomeView.class);
                                // IsFirst is true after a fresh sign-in, while SplashView sends
                                // false for a saved user.
                                homeView.putExtra("IsFirst", true);
                                startActivity(homeView);
                                // Finishing removes the sign-in screen, so Back from HomeView does
                                // not return to it.
                                finish();
                            }
                        });
                    }
                }

                // Handles network and HTTP errors and the parse failures passed in from onSuccess,
                // always with the same generic message.
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
                {
                    runOnUiThread(new Runnable() {
                        public void run()
                        {
                            ProgressHelper.getInstance().removeStandardProgressDialog(baseActivity, progress_dialog_id);
                            showDialog("Error", "Failed to access server");
                        }
                    });
                }
            });
        }
    }

    /**
     * Sends a registration request with the names and device id; it starts when the login returns
     * 24. Either result only shows the server's message in a dialog; nothing is stored and no
     * screen opens.
     */
    private class RegisterRunnable implements Runnable
    {
        private Activity baseActivity;
        private int progress_dialog_id;

        public RegisterRunnable(Activity activity)
        {
            baseActivity = activity;
        }

        public void run()
        {
            baseActivity.runOnUiThread(new Runnable() {
                public void run()
                {
                    // Shows the same "Logging in" busy text as the login.
                    progress_dialog_id = ProgressHelper.getInstance().createStandardProgressDialog(baseActivity, getResources().getString(R.string.default_connection_busy), "Logging in");
                }
            });
            // Unlike the login, this request adds country ZA and the first and last names, which
            // are escaped because they are free text.
            String strRegisterReq = "<wiapp ver=\"2.4\" appid=\"" + getResources().getString(R.string.api_id) + "\" password=\"" + getResources().getString(R.string.api_password) + "\" reqid=\"123\">" +
                                    "<regrx>" +
                                        "<username>" + m_strMobile + "</username>" +
                                        "<mobilenum>" + m_strMobile + "</mobilenum>" +
                                        "<countryid>ZA</countryid>" +
                                        "<name>" + escapeXml(m_strFirstName) + "</name>" +
                                        "<surname>" + escapeXml(m_strLastName) + "</surname>" +
                                        "<subscribertype>GENERAL</subscribertype>" +
                                        "<deviceid>" + m_strUUID + "</deviceid>" +
                                    "</regrx>" +
                                    "</wiapp>";

            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("xml", strRegisterReq);

            client.setTimeout(getResources().getInteger(R.integer.socket_connection_timeout));

            Log.i(CONTEXT, maskPassword(strRegisterReq));
            client.get(getResources().getString(R.string.server_url), params, new AsyncHttpResponseHandler(Looper.getMainLooper())
            {
                public void onSuccess(int statusCode, Header[] headers, byte[] response)
                {
                    String strResponse = new String(response, StandardCharsets.UTF_8);
                    Log.i(CONTEXT, strResponse);
                    runOnUiThread(new Runnable() {public void run() { ProgressHelper.getInstance().removeStandardProgressDialog(baseActivity, progress_dialog_id); }});

                    JSONObject respObj;
                    String strResponseCode;
                    try {
                        // Reads the regresp element; missing elements or a non-numeric code go to
                        // onFailure, as in the login.
                        respObj = XML.toJSONObject(strResponse).optJSONObject("wiapp").optJSONObject("regresp");

                        strResponseCode = "" + respObj.getInt("responsecode");
                    } catch (Exception e) {
                        // A reply without the expected elements is handled as a failed request.
                        onFailure(statusCode, headers, response, e);
                        return;
                    }
                    // -1 shows the server's message under a Success title, and any other code
                    // under an Error title.
                    if (!strResponseCode.equalsIgnoreCase("-1"))
                    {
                        runOnUiThread(new Runnable() {public void run() { showDialog("Error", respObj.getString("message")); }});
                    }
                    else
                    {
                        runOnUiThread(new Runnable() {public void run() { showDialog("Success", respObj.getString("message")); }});
                    }
                }

                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
                {
                    runOnUiThread(new Runnable() {
                        public void run()
                        {
                            ProgressHelper.getInstance().removeStandardProgressDialog(baseActivity, progress_dialog_id);
                            showDialog("Error", "Failed to access server");
                        }
                    });
                }
            });
        }
    }

    /**
     * Sends the same fields as RegisterRunnable under a reregrx element and reads the reregresp
     * reply; only UpdateRunnable starts it, after its update succeeds.
     */
    private class ReRegisterRunnable implements Runnable
    {
        private Activity baseActivity;
        private int progress_dialog_id;

        public ReRegisterRunnable(Activity activity)
        {
            baseActivity = activity;
        }

        public void run()
        {
            baseActivity.runOnUiThread(new Runnable() {
                public void run()
                {
                    progress_dialog_id = ProgressHelper.getInstance().createStandardProgressDialog(baseActivity, getResources().getString(R.string.default_connection_busy), "Logging in");
                }
            });
            // Its content matches the registration request; only the element names differ.
            String strReRegisterReq = "<wiapp ver=\"2.4\" appid=\"" + getResources().getString(R.string.api_id) + "\" password=\"" + getResources().getString(R.string.api_password) + "\" reqid=\"123\">" +
                                      "<reregrx>" +
                                        "<username>" + m_strMobile + "</username>" +
                                        "<mobilenum>" + m_strMobile + "</mobilenum>" +
                                        "<countryid>ZA</countryid>" +
                                        "<name>" + escapeXml(m_strFirstName) + "</name>" +
                                        "<surname>" + escapeXml(m_strLastName) + "</surname>" +
                                        "<subscribertype>GENERAL</subscribertype>" +
                                        "<deviceid>" + m_strUUID + "</deviceid>" +
                                      "</reregrx>" +
                                      "</wiapp>";

            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("xml", strReRegisterReq);

            client.setTimeout(getResources().getInteger(R.integer.socket_connection_timeout));

            Log.i(CONTEXT, maskPassword(strReRegisterReq));
            client.get(getResources().getString(R.string.server_url), params, new AsyncHttpResponseHandler(Looper.getMainLooper())
            {
                public void onSuccess(int statusCode, Header[] headers, byte[] response)
                {
                    String strResponse = new String(response, StandardCharsets.UTF_8);
                    Log.i(CONTEXT, strResponse);
                    runOnUiThread(new Runnable() {public void run() { ProgressHelper.getInstance().removeStandardProgressDialog(baseActivity, progress_dialog_id); }});

                    JSONObject respObj;
                    String strResponseCode;
                    try {
                        // A reply without reregresp or a numeric code is handled in onFailure.
                        respObj = XML.toJSONObject(strResponse).optJSONObject("wiapp").optJSONObject("reregresp");

                        strResponseCode = "" + respObj.getInt("responsecode");
                    } catch (Exception e) {
                        // A reply without the expected elements is handled as a failed request.
                        onFailure(statusCode, headers, response, e);
                        return;
                    }
                    if (!strResponseCode.equalsIgnoreCase("-1"))
                    {
                        runOnUiThread(new Runnable() {public void run() { showDialog("Error", respObj.getString("message")); }});
                    }
                    else
                    {
                        runOnUiThread(new Runnable() {public void run() { showDialog("Success", respObj.getString("message")); }});
                    }
                }

                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
                {
                    runOnUiThread(new Runnable() {
                        public void run()
                        {
                            ProgressHelper.getInstance().removeStandardProgressDialog(baseActivity, progress_dialog_id);
                            showDialog("Error", "Failed to access server");
                        }
                    });
                }
            });
        }
    }

    /**
     * Sends a subscriber update with cleardeviceid true and the escaped names but no device id; it
     * starts when the login returns 304. On -1 it starts ReRegisterRunnable, which then sends this
     * device's id.
     */
    private class UpdateRunnable implements Runnable
    {
        private Activity baseActivity;
        private int progress_dialog_id;

        public UpdateRunnable(Activity activity)
        {
            baseActivity = activity;
        }

        public void run()
        {
            baseActivity.runOnUiThread(new Runnable() {
                public void run()
                {
                    progress_dialog_id = ProgressHelper.getInstance().createStandardProgressDialog(baseActivity, getResources().getString(R.string.default_connection_busy), "Logging in");
                }
            });
            // Only the username identifies the subscriber here; the mobile number and device id
            // are not sent.
            String strUpdateReq = "<wiapp ver=\"2.4\" appid=\"" + getResources().getString(R.string.api_id) + "\" password=\"" + getResources().getString(R.string.api_password) + "\" reqid=\"123\">" +
                                  "<updatesubinforx>" +
                                    "<username>" + m_strMobile + "</username>" +
                                    "<cleardeviceid>true</cleardeviceid>" +
                                    "<name>" + escapeXml(m_strFirstName) + "</name>" +
                                    "<surname>" + escapeXml(m_strLastName) + "</surname>" +
                                  "</updatesubinforx>" +
                                  "</wiapp>";

            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("xml", strUpdateReq);

            client.setTimeout(getResources().getInteger(R.integer.socket_connection_timeout));

            Log.i(CONTEXT, maskPassword(strUpdateReq));
            client.get(getResources().getString(R.string.server_url), params, new AsyncHttpResponseHandler(Looper.getMainLooper())
            {
                public void onSuccess(int statusCode, Header[] headers, byte[] response)
                {
                    String strResponse = new String(response, StandardCharsets.UTF_8);
                    Log.i(CONTEXT, strResponse);
                    runOnUiThread(new Runnable() {public void run() { ProgressHelper.getInstance().removeStandardProgressDialog(baseActivity, progress_dialog_id); }});

                    JSONObject respObj;
                    String strResponseCode;
                    try {
                        // Reads the updatesubinforesp element of the reply.
                        respObj = XML.toJSONObject(strResponse).optJSONObject("wiapp").optJSONObject("updatesubinforesp");

                        strResponseCode = "" + respObj.getInt("responsecode");
                    } catch (Exception e) {
                        // A reply without the expected elements is handled as a failed request.
                        onFailure(statusCode, headers, response, e);
                        return;
                    }
                    if (!strResponseCode.equalsIgnoreCase("-1"))
                    {
                        runOnUiThread(new Runnable() {public void run() { showDialog("Error", respObj.getString("message")); }});
                    }
                    else
                    {
                        // This request's busy dialog is already removed, and ReRegisterRunnable
                        // opens its own.
                        runOnUiThread(new Runnable() {public void run() { new Thread(new ReRegisterRunnable(baseActivity)).start(); }});
                    }
                }

                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e)
                {
                    runOnUiThread(new Runnable() {
                        public void run()
                        {
                            ProgressHelper.getInstance().removeStandardProgressDialog(baseActivity, progress_dialog_id);
                            showDialog("Error", "Failed to access server");
                        }
                    });
                }
            });
        }
    }
}
