/*
 * Displays the signed-in user's transaction history in a searchable list and loads it from the
 * server on a background thread. Each load sends an XML request built from the stored username and
 * session ID, asking for a page size that grows with every load. The XML reply is converted to
 * JSON, and the handler then does one of three things depending on the response code: it replaces
 * the list, sends the user back to sign-in, or shows an error dialog. The adapter calls back
 * through LoadMore to ask for the next, larger load, while typing in the search box filters the
 * rows already loaded.
 */
package com.elrora.tuyu.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.elrora.tuyu.android.json.JSONArray;
import com.elrora.tuyu.android.json.JSONObject;
import com.elrora.tuyu.android.json.XML;
import com.elrora.tuyu.android.json.XMLParserConfiguration;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers itself as the adapter's LoadMoreListener so the list can ask for more rows through
 * LoadMore.
 */
public class HistoryView extends BaseActivity implements HistoryAdapter.LoadMoreListener {

    private ListView m_lvHistory;
    private HistoryAdapter m_Adapter;
    private EditText m_etSearch;
    private List<JSONObject> m_aryHistory;
    private LinearLayout ll_fail;
    private static String CONTEXT = "[HistoryView]";
    private LinearLayout ll_show_trans;
    /**
     * Holds the page size of the last request; the next fetch is skipped while fewer rows than
     * this are loaded.
     */
    private int m_nTotalCount = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_view);
        m_lvHistory = findViewById(R.id.lv_history);
        ll_fail = findViewById(R.id.ll_show_fail_trans);
        ll_show_trans = findViewById(R.id.ll_show_trans);
        // The activity is passed twice, as the context and as the listener that receives load-more
        // requests.
        m_Adapter = new HistoryAdapter(this,m_aryHistory,this);
        m_lvHistory.setAdapter(m_Adapter);
        m_etSearch = findViewById(R.id.et_search);
        // Each keystroke goes straight to the adapter's filter, so search only narrows rows that
        // are already loaded and never queries the server.
        m_etSearch.addTextChangedListener(filterTextWatcher);
        m_etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search key only hides the keyboard and consumes the event, because filtering
                // has already happened on each keystroke.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });
        // The list starts empty, so on the first run its size of 0 is not below the starting count
        // of 0 and a request goes out.
        m_aryHistory = new ArrayList<>();
        LoadHistory();

    }

    /**
     * Starts a new thread on every call, so several loads can be in flight if LoadMore fires
     * repeatedly.
     */
    public void LoadHistory() {
        HistoryRunnable historyRunnable = new HistoryRunnable(this);
        new Thread(historyRunnable).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the same watcher instance that onCreate attached.
        m_etSearch.removeTextChangedListener(filterTextWatcher);
    }

    private TextWatcher filterTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            m_Adapter.getFilter().filter(s);
        }

    };

    /**
     * Builds a cancelable dialog whose single Ok button just cancels it; it is used for server
     * error messages and connection failures.
     */
    public void showDialog(String sTitle, String sMessage)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setTitle(sTitle);
        alertDialog.setMessage(sMessage);
        alertDialog.show();
    }

    @Override
    public void LoadMore() {
        LoadHistory();
    }

    /**
     * Runs one history request, reading and updating the activity's list and page size directly.
     */
    private class HistoryRunnable implements Runnable {

        private Activity baseActivity;
        private int progress_dialog_id;
        public HistoryRunnable(Activity baseActivity) {
            this.baseActivity = baseActivity;
        }

        @Override
        public void run() {
            // Only fetch again once the previous page was filled; then step up the page size
            if(m_aryHistory.size() < m_nTotalCount){
                return;
            }else {
                // Example: after a first load that returned 30 rows, size 30 is not below 30, so
                // the count steps to 100 and the request asks for 100 rows; if it had returned
                // only 12, size 12 is below 30 and no further fetch is made.
                if(m_aryHistory.size() < 30){
                    m_nTotalCount = 30;
                }else if(m_aryHistory.size() < 100){
                    m_nTotalCount = 100;
                }else if(m_aryHistory.size() < 2000){
                    m_nTotalCount = 2000;
                }else {
                    m_nTotalCount = 100000;
                }
            }
            // Missing credentials fall back to empty strings, which are still sent in the request.
            SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("UserData", Context.MODE_PRIVATE);
            String sUserName = sharedPref.getString("Username","");
            String sSessionID = sharedPref.getString("SessionID","");

            // Every request asks for the whole history up to the new page size rather than only
            // the next slice, so the reply replaces the list.
            final String xml_body = "<wiapp ver=\"2.4\" appid=\"" +getResources().getString(R.string.api_id)+"\" password=\"" +getResources().getString(R.string.api_password)+"\" reqid=\"123\">" +
                    "<trxhistorystmtrx>" +
                    "<username>"+sUserName+"</username>" +
                    "<sessionid>"+sSessionID+"</sessionid>" +
                    "<numperpage>"+m_nTotalCount+"</numperpage>" +
                    "<type>ACCOUNT</type>" +
                    "</trxhistorystmtrx>" +
                    "</wiapp>";
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams param = new RequestParams();
            param.put("xml", xml_body);
            client.setTimeout(getResources().getInteger(R.integer.socket_connection_timeout));

            // Passing the main looper makes the handler's callbacks run on the UI thread.
            client.get(getResources().getString(R.string.server_url), param, new AsyncHttpResponseHandler(Looper.getMainLooper()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String sXMLResponseBody = new String(responseBody, StandardCharsets.UTF_8);

                    Log.i(CONTEXT, sXMLResponseBody);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Clears the progress dialog before the reply is parsed, so it
                            // disappears whatever the outcome.
                            ProgressHelper.getInstance().removeStandardProgressDialog(baseActivity,progress_dialog_id);
                        }
                    });

                    final JSONObject respObj;
                    String trxresp;
                    try {
                        // Forcing trxinfo into a list keeps a reply with a single transaction as
                        // an array, so optJSONArray below still finds it.
                        final JSONObject payload = XML.toJSONObject(sXMLResponseBody, new XMLParserConfiguration().withForceList(Collections.singleton("trxinfo")));
                        respObj = payload.optJSONObject("wiapp").optJSONObject("trxhistorystmtresp");

                        // getInt throws when responsecode is missing or not a number, and the
                        // catch below turns that into the failure path.
                        trxresp = respObj.getInt("responsecode")+"";
                    } catch (Exception e) {
                        // A reply without the expected elements is handled as a failed request.
                        onFailure(statusCode, headers, responseBody, e);
                        return;
                    }
                    if(trxresp.equalsIgnoreCase("-1")){
                      // The old rows are discarded and rebuilt from this reply, which is
                      // consistent with each request asking for the full history.
                      m_aryHistory = new ArrayList<>();
                      try{
                          JSONObject trxList = respObj.optJSONObject("trxlist");
                          JSONArray jArray = trxList.optJSONArray("trxinfo");

                          // A reply with no trxinfo elements reveals the failure panel instead of
                          // clearing the list.
                          if(jArray != null){
                              for (int i=0;i<jArray.length();i++){
                                  m_aryHistory.add(jArray.getJSONObject(i));
                              }

                              runOnUiThread(new Runnable() {
                                  @Override
                                  public void run() {
                                      // The adapter is given the requested page size along with
                                      // the rows, then told to redraw.
                                      m_Adapter.SetData(m_aryHistory, m_nTotalCount);
                                      m_Adapter.notifyDataSetChanged();
                                  }
                              });
                          }else {
                              ll_fail.setVisibility(View.VISIBLE);
                          }
                      }catch (Exception e){
                          ll_fail.setVisibility(View.VISIBLE);
                      }

                    }else if(trxresp.equalsIgnoreCase("304") || trxresp.equalsIgnoreCase("42")|| trxresp.equalsIgnoreCase("28")){
                        // These three response codes end the session: stored user data is wiped
                        // and the user is sent to sign-in.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("UserData", Context.MODE_PRIVATE);
                                SharedPreferences.Editor ed = sharedPref.edit();
                                ed.clear();
                                ed.apply();

                                final Intent signInIntent = new Intent(baseActivity, SignInView.class);
                                // Clearing the task with a new task removes this screen and
                                // everything under it, so back cannot return here.
                                signInIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                signInIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(signInIntent);
                            }
                        });
                    }
                    else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Any other response code shows the server's own message text in
                                // the error dialog.
                                showDialog("Error", respObj.getString("message"));
                            }
                        });
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ProgressHelper.getInstance().removeStandardProgressDialog(baseActivity,progress_dialog_id);
                            showDialog("Error", "Failed to access server");
                        }
                    });
                }
            });
        }
    }
}
