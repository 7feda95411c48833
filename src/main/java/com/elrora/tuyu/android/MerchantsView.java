/*
 * Shows merchants from the server in a list that can be filtered by typing and grows in pages.
 * Each load goes through MerchantsRunnable, which picks a page size from how many merchants are
 * already held, sends the current GPS position and that size as an XML request, and handles the
 * XML reply on the main looper. A good reply replaces the whole list and hands it to the adapter.
 * The adapter's LoadMore callback and each location update both start a load. Some response codes
 * clear the stored user data and send the user to sign-in.
 */
package com.elrora.tuyu.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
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

import androidx.core.app.ActivityCompat;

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

public class MerchantsView extends BaseActivity implements MerchantsAdapter.LoadMoreListener 
{
	private static String CONTEXT="[MerchantsView]";
	LocationManager m_LocationManager;
	Location m_Location;
	LocationListener m_LocationListener;
	
	private ListView m_lvMerchants;
	private MerchantsAdapter m_Adapter;
	/**
	 * Replaced by a fresh list on each good reply, not appended to, because every request asks for
	 * the whole list up to the page size.
	 */
	private List<JSONObject> m_aryMerchants;
	private EditText m_etSearch;
	/**
	 * Page size sent with the last paging request. It is raised before the request goes out, so
	 * comparing it with the list size tells whether the last reply came back full.
	 */
	private int m_nTotalCount = 0;
	private LinearLayout ll_fail;
	
	private TextWatcher filterTextWatcher = new TextWatcher() 
	{

	public void afterTextChanged(Editable s) 
	{
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) 
	{
		// Filters the adapter on every keystroke, so the search action below only needs to hide
		// the keyboard.
		m_Adapter.getFilter().filter(s);
	}

	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_merchants_view);
		 
		m_lvMerchants = findViewById(R.id.lv_merchants); 
		ll_fail = findViewById(R.id.ll_show_fail_trans);
		m_Adapter = new MerchantsAdapter(this, m_aryMerchants, this);
		m_lvMerchants.setAdapter(m_Adapter);

		m_etSearch = findViewById(R.id.et_search);
		m_etSearch.addTextChangedListener(filterTextWatcher);
		m_etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
		    {
		        if (actionId == EditorInfo.IME_ACTION_SEARCH)
		        {
                	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		            // Returning true consumes the search action. Other actions get false and keep
		            // their default handling.
		            return true;
		        }
		        return false;
		    }
		});

		m_LocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		m_LocationListener = new LocationListener()
		{
			public void onLocationChanged(Location location)
			{
				m_Location = location;
				// Location reloads pass true, which keeps the current page size instead of
				// stepping it up.
				LoadMerchants(true);
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {}
			public void onProviderEnabled(String provider) {}
			public void onProviderDisabled(String provider) {}
		};

		// Without fine or coarse location permission, this asks for fine location and returns
		// before registering updates or starting the first load; a grant starts the screen again.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 199);
			return;
		}
		// Updates come at most every 5000 ms and only after the device moves at least 10 metres.
		m_LocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, m_LocationListener);
		// Can be null when GPS has no fix yet. The request then sends 0.0 for both coordinates.
		m_Location = m_LocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		m_aryMerchants = new ArrayList<JSONObject>();
		
 	    LoadMerchants(false);
	}
	
	public void LoadMerchants(boolean bGPS)
	{
		// A new thread runs each load. It only builds and sends the request; the reply is handled
		// on the main looper.
		Thread thread = new Thread(new MerchantsRunnable(this, bGPS));
		thread.start();
	}	
	
	@Override
	protected void onDestroy() 
	{
	    super.onDestroy();
	    m_etSearch.removeTextChangedListener(filterTextWatcher);
	    // Stops location callbacks after the screen is gone, so no reload starts for a destroyed
	    // activity.
	    m_LocationManager.removeUpdates(m_LocationListener);
	}	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// 199 matches the request made in onCreate. Recreating runs onCreate again, which now
		// passes the permission check and starts location updates and the first load.
		if(requestCode == 199 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			recreate();
	}
	
	/**
	 * Shows a cancelable dialog whose Ok button just closes it. It is used for server and network
	 * errors.
	 */
	public void showDialog(String title, String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setPositiveButton("Ok",new DialogInterface.OnClickListener() 
		{
		    public void onClick(DialogInterface dialog, int i) 
		    {
		    	dialog.cancel();
		    }
		});
		AlertDialog dialog = builder.create();
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.show();		
	}
	
	@Override
	public void LoadMore() 
	{
		// Called by the adapter when more rows are wanted. Passing false makes the runnable step
		// the page size up.
		LoadMerchants(false);
	}	
	
	private class MerchantsRunnable implements Runnable
	{
		private Activity baseActivity;
		private int progress_dialog_id;
		
		boolean bGPS;
		
		public MerchantsRunnable(Activity baseActivity, boolean bGPS)
		{
			this.baseActivity = baseActivity;
			this.bGPS = bGPS;
		}
		
		public void run()
		{
			// Skips a load-more request while fewer merchants are held than the last requested page
			// size, so loading stops once a response came back short. Because the size is raised
			// before the request, a second one started before the first response arrives is also
			// dropped. A location update always reloads.
			if(!bGPS && m_aryMerchants.size() < m_nTotalCount)
				return;
			
			// Steps the page size by how many merchants are held. With 0 held it asks for 30, with
			// 30 held it asks for 100, with 150 it asks for 2000, and from 2000 on it asks for
			// 100000. A short reply of 25 after asking for 30 leaves 25 < 30, so later load-more
			// calls stop.
			if(bGPS == false)
			{
				if(m_aryMerchants.size() < 30)
					m_nTotalCount = 30;
				else if(m_aryMerchants.size() < 100)
					m_nTotalCount = 100;
				else if(m_aryMerchants.size() < 2000)
					m_nTotalCount = 2000;
				else
					m_nTotalCount = 100000;
			}
			SharedPreferences settings = getApplicationContext().getSharedPreferences("UserData", Context.MODE_PRIVATE);
			String strUserName = settings.getString("Username", "");
			String strSessionID = settings.getString("SessionID", "");
			String strXML = "";
			
			// Coordinates come from Location's double values, written as Java prints doubles.
			if(m_Location == null)
				strXML = "<wiapp ver=\"2.4\" appid=\"" + getResources().getString(R.string.api_id) + "\" password=\"" + getResources().getString(R.string.api_password) + "\" reqid=\"123\"><getmerchantlistrx><gps><longitude>0.0</longitude><latitude>0.0</latitude></gps><pagesize>"+m_nTotalCount+"</pagesize></getmerchantlistrx></wiapp>";
			else
				strXML = "<wiapp ver=\"2.4\" appid=\"" + getResources().getString(R.string.api_id) + "\" password=\"" + getResources().getString(R.string.api_password) + "\" reqid=\"123\"><getmerchantlistrx><gps><longitude>" + m_Location.getLongitude() + "</longitude><latitude>" + m_Location.getLatitude() + "</latitude></gps><pagesize>"+m_nTotalCount+"</pagesize></getmerchantlistrx></wiapp>";
				
			AsyncHttpClient client = new AsyncHttpClient();
 
			RequestParams params = new RequestParams();
			params.put("xml", strXML);
			
			// Timeout comes from a resource value, unlike the fixed one in PayView.
			client.setTimeout(getResources().getInteger(R.integer.socket_connection_timeout));
			client.get(getResources().getString(R.string.server_url), params, new AsyncHttpResponseHandler(Looper.getMainLooper()) 
			{
			    @Override
			    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) 
			    {
			    	String strMsg = new String(responseBody, StandardCharsets.UTF_8);
			    	Log.i(CONTEXT, strMsg);
					// Closes the progress dialog before the reply is parsed, so every success
					// branch below has already closed it.
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							ProgressHelper.getInstance().removeStandardProgressDialog(baseActivity, progress_dialog_id);
						}
					});	
					
			    	final JSONObject respObj;
			    	String code;
			    	try
			    	{
			    		// Asks the parser to keep merchant elements as a list, so optJSONArray
			    		// below gets an array even when only one merchant is returned.
			    		respObj = XML.toJSONObject(strMsg, new XMLParserConfiguration().withForceList(Collections.singleton("merchant"))).optJSONObject("wiapp").optJSONObject("getmerchantlistresp");
			    		// getInt throws when responsecode is missing or not a number, which sends
			    		// the reply to onFailure. The number is turned into text for the
			    		// comparisons below.
			    		code = respObj.getInt("responsecode") + "";
			    	}
			    	catch (Exception e)
			    	{
			    		// A reply without the expected elements is handled as a failed request.
			    		onFailure(statusCode, headers, responseBody, e);
			    		return;
			    	}
		    		
		    		if(code.equalsIgnoreCase("-1"))
		    		{
		    			m_aryMerchants = new ArrayList<JSONObject>();
		    			
		    			try
		    			{
		    				JSONObject merchantlist = respObj.optJSONObject("merchantlist");
					    	JSONArray stores = merchantlist == null ? null : merchantlist.optJSONArray("merchant");
					    	// No merchants at all leaves the list empty.
					    	for(int nIndex = 0; stores != null && nIndex < stores.length(); nIndex++)
					    	{
					    		m_aryMerchants.add(stores.getJSONObject(nIndex));
					    	}
				    		runOnUiThread(new Runnable()
				    		{
				    			public void run()
				    			{
				    				// The adapter gets the new list and the requested page size
				    				// together, so it can judge whether more rows may follow.
				    				m_Adapter.SetData(m_aryMerchants, m_nTotalCount);
				    				m_Adapter.notifyDataSetChanged();
				    			}
				    		});	
		    			}
		    			catch(Exception e)
		    			{
		    				// If a merchant entry fails to read, the fail layout is shown.
		    				// m_aryMerchants may already hold the entries read before the error,
		    				// while the adapter keeps its earlier data.
		    				ll_fail.setVisibility(View.VISIBLE);
		    			}
		    		}
		    		else if(code.equalsIgnoreCase("304") || code.equalsIgnoreCase("42") || code.equalsIgnoreCase("28"))
		    		{
		    			runOnUiThread(new Runnable()
		    			{
		    				public void run()
		    				{
		    					// These codes wipe all stored user data, including the session,
		    					// then open sign-in.
		    					SharedPreferences settings = getApplicationContext().getSharedPreferences("UserData", Context.MODE_PRIVATE);
		    					SharedPreferences.Editor editor = settings.edit();
		    					editor.clear();
		    					editor.apply();
		    					
								Intent intent = new Intent(baseActivity, SignInView.class);
								// Clearing the task together with NEW_TASK leaves sign-in as the
								// only screen, so Back cannot return here.
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
		    				}
		    			});	
		    		}
		    		else
		    		{
		    			runOnUiThread(new Runnable()
		    			{
		    				public void run()
		    				{
		    					// Any other code shows the server's own message text.
		    					showDialog("Error", respObj.getString("message"));
		    				}
		    			});	
		    		}
			    }

			    @Override
			    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
			    {
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							ProgressHelper.getInstance().removeStandardProgressDialog(baseActivity, progress_dialog_id);
			    			// Reached for network errors and also for replies that could not be
			    			// parsed.
			    			showDialog("Error", "Failed to access server");
						}
					});	
			    }
			});	
		}
		
	}
	
}
