/*
 * Shows a payment code as a QR image and as grouped text, then polls the server until the
 * transaction with the given id reaches a final state. CheckTransRunnable sends one status request
 * per run, and its reply callbacks start the next poll. An empty reply, the pending code and
 * network failures all count toward a shared limit of 30 attempts. A final code opens SuccessView
 * with a success flag and the server message and closes this screen. Some codes clear the session
 * and go to sign-in. The static stop flag, set in onDestroy, makes late replies return without
 * doing anything.
 */
package com.elrora.tuyu.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.elrora.tuyu.android.json.JSONObject;
import com.elrora.tuyu.android.json.XML;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;

public class PayView extends BaseActivity
{
	private static String CONTEXT="[PayView]";
	
	private ImageView m_ivQRCode;
	private TextView m_tvWiCode;
	
	private String m_strCode;
	private String m_strID;
	Thread m_Thread;
	
	/**
	 * Shared by every retry path. Empty replies, pending replies and failures all add to it.
	 */
	int m_nCallCount = 0;
	
	/**
	 * Static, so it is shared by all PayView instances. onCreate resets it, which means a new
	 * PayView also lets replies meant for an older one through.
	 */
	private static boolean m_bStopped = false;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_view);
		 
		m_ivQRCode = findViewById(R.id.iv_qrcode); 
		m_tvWiCode = findViewById(R.id.tv_wicode); 		
		m_bStopped = false;
		Bundle extras = getIntent().getExtras();
 		if(extras != null)
 		{
 			m_strCode = extras.getString("WiCode");
 			m_strID = extras.getString("WiID");
 		}
 		
 		m_ivQRCode.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
		{
			// Runs before every draw and encodes the QR again at the smaller side of the view, so
			// the image stays square. On an encoding error the image is left unchanged. Returning
			// true lets the draw go on.
			public boolean onPreDraw()
			{
				int width = m_ivQRCode.getWidth();
				int height = m_ivQRCode.getHeight();
				int smallerDimension = Math.min(width, height);
				QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(m_strCode, null, "TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), smallerDimension);
			    try 
			    {
			        Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
			        m_ivQRCode.setImageBitmap(bitmap);
			    } 
			    catch (WriterException e) { }
				return true;
			}
		});
 		
 		// Groups the code for reading. A 7-character code 1234567 shows as "12 34 567" and a
 		// 9-character code 123456789 shows as "123 456 789". Any other length leaves the text view
 		// as it is.
 		if(m_strCode.length() == 7)
 			m_tvWiCode.setText(m_strCode.substring(0, 2) + " " + m_strCode.substring(2, 4) + " " + m_strCode.substring(4, 7));
 		else if(m_strCode.length() == 9)
 			m_tvWiCode.setText(m_strCode.substring(0, 3) + " " + m_strCode.substring(3, 6) + " " + m_strCode.substring(6, 9));
	}

	@Override
	public void onResume()
	{
	    super.onResume();
	    // Polling starts on the first resume and goes on by itself, so a later resume starts no
	    // second chain.
	    if(m_Thread != null)
	    	return;
	    m_Thread = new Thread(new CheckTransRunnable(this));
	    m_Thread.start();
	}	
	
	@Override
	public void onDestroy()
	{
	    super.onDestroy();
	    // The thread ends once its request is sent, so this flag is what actually stops the reply
	    // callbacks from going on.
	    m_Thread.interrupt();
	    m_bStopped = true;
	}	
	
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
	
	private class CheckTransRunnable implements Runnable
	{
		private Activity baseActivity;
		
		public CheckTransRunnable(Activity baseActivity)
		{
			this.baseActivity = baseActivity;
		}
		
		public void run()
		{
			SharedPreferences settings = getApplicationContext().getSharedPreferences("UserData", Context.MODE_PRIVATE);
			String strUserName = settings.getString("Username", "");
			String strSessionID = settings.getString("SessionID", "");
			// The session values read above are sent with the transaction id, so the server can
			// check the session.
			String strXML = "<wiapp ver=\"2.4\" appid=\"" + getResources().getString(R.string.api_id) + "\" password=\"" + getResources().getString(R.string.api_password) + "\" reqid=\"123\"><merchanttrxauthdetailsrx><username>" + strUserName + "</username><sessionid>" + strSessionID + "</sessionid><currencyid>2</currencyid><trxtype>PURCHASE</trxtype><txid>" + m_strID + "</txid></merchanttrxauthdetailsrx></wiapp>";
			AsyncHttpClient client = new AsyncHttpClient();
 
			RequestParams params = new RequestParams();
			params.put("xml", strXML);
			
			// Fixed 10-second timeout for each status request.
			client.setTimeout(10000);
			client.get(getResources().getString(R.string.server_url), params, new AsyncHttpResponseHandler(Looper.getMainLooper()) 
			{
			    @Override
			    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) 
			    {
			    	String strMsg = new String(responseBody, StandardCharsets.UTF_8);
			    	// Checked first, so a reply that arrives after onDestroy starts no new poll
			    	// and no screen change.
			    	if(m_bStopped)
			    		return;
			    	
		    		// An empty reply counts as a pending attempt and polls again at once, with no
		    		// delay. The reply that takes the count to 31 closes the screen instead.
		    		if(strMsg.equals(""))
		    		{
		    			m_nCallCount++;
				    	if(m_nCallCount > 30)
				    	{
				    		baseActivity.finish();
				    	}
				    	else
				    		CheckTransRunnable.this.run();
		    			return;	
		    		}
		    		
			    	final JSONObject respObj;
			    	String code;
			    	try
			    	{
			    		respObj = XML.toJSONObject(strMsg).optJSONObject("wiapp").optJSONObject("merchanttrxauthdetailsresp");
			    		code = respObj.getInt("responsecode") + "";
			    	}
			    	catch (Exception e)
			    	{
			    		// A reply without the expected elements is handled as a failed request.
			    		onFailure(statusCode, headers, responseBody, e);
			    		return;
			    	}
		    		final boolean bResult;
		    		
			    	// Only this code marks the payment as successful for SuccessView.
			    	if(code.equalsIgnoreCase("-1"))
			    	{
			    		bResult = true;
			    	}
			    	else if(code.equalsIgnoreCase("304") || code.equalsIgnoreCase("42") || code.equalsIgnoreCase("28"))
		    		{
		    			// Returns straight after scheduling the sign-in switch, so SuccessView is
		    			// not opened for these codes.
		    			bResult = false;
		    			runOnUiThread(new Runnable()
		    			{
		    				public void run()
		    				{
		    					SharedPreferences settings = getApplicationContext().getSharedPreferences("UserData", Context.MODE_PRIVATE);
		    					SharedPreferences.Editor editor = settings.edit();
		    					editor.clear();
		    					editor.apply();
		    					
								Intent intent = new Intent(baseActivity, SignInView.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
		    				}
		    			});	
		    			return;
		    		}
			    	else if(code.equalsIgnoreCase("103"))
			    	{
			    		m_nCallCount++;
				    	if(m_nCallCount > 30)
				    	{
				    		baseActivity.finish();
				    	}
				    	else
				    		CheckTransRunnable.this.run();
		    			return;	
			    	}
			    	else
		    		{
		    			// Any other code ends polling with a failed result and the server message.
		    			bResult = false;
		    		}
		    		
			    	// Finishing after starting SuccessView keeps this screen off the back stack.
			    	PayView.this.runOnUiThread(new Runnable()
		    		{
		    			public void run()
		    			{
		    				Intent intent_next = new Intent(baseActivity, SuccessView.class);
		    				intent_next.putExtra("Success", bResult);
		    				intent_next.putExtra("Message", respObj.getString("message"));
		    				startActivity(intent_next);
		    				baseActivity.finish();
		    			}
		    		});	
			    }

			    @Override
			    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
			    {
			    	// Failures count toward the same 30-attempt limit and poll again after a second.
			    	// Once past it, polling stops but the screen stays open.
			    	m_nCallCount++;
			    	// The count is increased before the stop check, so attempts are still counted
			    	// after the screen is destroyed.
			    	if(m_bStopped)
			    		return;
			    	
			    	if(m_nCallCount <= 30)
			    		new Handler(Looper.getMainLooper()).postDelayed(CheckTransRunnable.this, 1000);
			    }
			});					
		}
	}
}
