/*
 * Runs the home screen, which shows the stored phone number, name and account balance, plus a
 * button the user drags right to start a payment. Each onResume starts a background thread that
 * sends an XML balance request, then re-arms the swipe button. Dragging past half the button's
 * width calls DoPay, which sends an XML purchase request. A reply code of -1 opens PayView with
 * the transaction code and id. Some codes clear UserData and return to SignInView, and any other
 * code shows an error dialog and re-arms the button. m_bPay is the shared flag that blocks repeat
 * payments until resetSwipeButton clears it.
 */
package com.elrora.tuyu.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.elrora.tuyu.android.json.JSONObject;
import com.elrora.tuyu.android.json.XML;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;

public class HomeView extends BaseActivity {
	/**
	 * Log tag for the raw server replies that both request callbacks write out.
	 */
	private static String CONTEXT = "[HomeView]";
	private TextView m_tvBalance;
	private AutofitTextView m_tvName, m_tvPhone;
	private ImageView m_btnSwipe;
	/**
	 * Raw screen coordinates captured on ACTION_DOWN; each drag offset is measured from them.
	 */
	private float m_fPrevX, m_fPrevY;
	private RelativeLayout m_rlOverlay;

	/**
	 * Measured size of the swipe button, refreshed by the pre-draw listener; both stay 0 until the
	 * first pre-draw pass.
	 */
	private int m_ivWidth, m_ivHeight;

	private boolean flick_needs_reset;

	/**
	 * Set when the full-width slide animation starts and cleared if it is cancelled, so
	 * onAnimationEnd pays only after an animation that ran to the end.
	 */
	boolean isInitiatePayment=false;

	/**
	 * True once a payment has been triggered; MoveSwipeImageTo ignores all movement until
	 * resetSwipeButton sets it back to false.
	 */
	private boolean m_bPay = false;

	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_view);

		m_tvPhone = findViewById(R.id.tv_phone);
		m_tvName = findViewById(R.id.tv_name);
		m_tvBalance = findViewById(R.id.tv_balance);

		m_rlOverlay = findViewById(R.id.rl_overlay);
		m_rlOverlay.setVisibility(View.GONE);

		// The launching intent can pass IsFirst=true to show the help overlay right away.
		Bundle b = getIntent().getExtras();
		if (b!=null) {
			if (b.getBoolean("IsFirst")) {
				m_rlOverlay.setVisibility(View.VISIBLE);
			}
		}

		SharedPreferences settings = getApplicationContext().getSharedPreferences("UserData", Context.MODE_PRIVATE);

		// Drops the first two characters of the stored username and puts "0" in front, so "12345"
		// becomes "0345"; the username needs at least two characters, or substring(2) throws.
		String strPhone = "0"+settings.getString("Username","").substring(2);
		m_tvPhone.setText(strPhone);
		m_tvPhone.setMinTextSize(8);

		m_tvName.setText(settings.getString("Name",""));
		m_tvName.setMinTextSize(8);

		// Placeholder text until BalanceRunnable's reply writes the real amount.
		m_tvBalance.setText("R xx.xx");

		m_btnSwipe = findViewById(R.id.iv_swipe);
		ViewTreeObserver vto = m_btnSwipe.getViewTreeObserver(); 
		// Runs before every draw, because it is never removed, and keeps m_ivWidth current for the
		// half-width test in MoveSwipeImageTo; returning true lets the draw go ahead.
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() { 
			public boolean onPreDraw() {
				m_ivHeight = m_btnSwipe.getMeasuredHeight(); 
				m_ivWidth = m_btnSwipe.getMeasuredWidth(); 
				return true; 
			} 
		}); 

		m_btnSwipe.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Raw coordinates are used because the button itself moves as its margin changes,
				// and view-relative coordinates would shift along with it.
				int action = event.getAction();
				float curX = event.getRawX();
				float curY = event.getRawY();

				switch(action){
				case MotionEvent.ACTION_DOWN:
					m_fPrevX = event.getRawX();
					m_fPrevY = event.getRawY();
					break;
				// Releasing without passing the threshold snaps the button back to the start.
				case MotionEvent.ACTION_UP:
					MoveSwipeImageTo(0,0);
					break;

				case MotionEvent.ACTION_MOVE:
					float difX = curX - m_fPrevX;
					float difY = curY - m_fPrevY;
					// Offsets are clamped at zero, so dragging left or up leaves the button at its
					// start position instead of pushing it past the edge.
					if (difX<0) difX=0;
					if (difY<0) difY=0;
					MoveSwipeImageTo(difX,difY);
					break;
				case MotionEvent.ACTION_CANCEL:
					MoveSwipeImageTo(0,0);
					break;
				} 
				// Consuming ACTION_DOWN is what makes the later MOVE and UP events reach this
				// listener.
				return true; 
			} 
		});

	}


	public void OnBtnInfo(View view) {		
		m_rlOverlay.setVisibility(View.VISIBLE);	
	}

	public void OnBtnCloseOverlay(View view) {		
		m_rlOverlay.setVisibility(View.GONE);	
	}

	/**
	 * Moves the button to the drag offset, or triggers payment once x passes half the measured
	 * width, e.g. width 200 gives a threshold of 100 and x=101 pays. Only x is used for position,
	 * so vertical drag has no visible effect.
	 */
	public void MoveSwipeImageTo(float x, float y){
		if (m_bPay) return;
		// dragged past half the button width: start the payment
		if (x >m_ivWidth/2){
			DoPay();
			m_bPay=true;
			// The button is hidden rather than moved back, so the user sees that the payment is in
			// progress.
			m_btnSwipe.setVisibility(View.INVISIBLE);
		} else {
			// The horizontal offset becomes the left margin in the RelativeLayout, which moves the
			// button.
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) m_btnSwipe.getLayoutParams();
			lp.leftMargin = (int)x;	
			m_btnSwipe.setLayoutParams(lp);
			m_btnSwipe.invalidate();
		}
	}
	
	/**
	 * m_bPay must be cleared before MoveSwipeImageTo(0,0), or the guard would return early and
	 * leave the margin where it was.
	 */
	public void resetSwipeButton(){
		m_bPay=false;
		m_btnSwipe.setVisibility(View.VISIBLE);
		MoveSwipeImageTo(0,0);
	}

	@Override
	public void onResume(){
		super.onResume();
		// The balance is reloaded on every return to this screen, including after PayView, and the
		// swipe button is re-armed so a new payment can start.
		new Thread(new BalanceRunnable(this)).start();
		resetSwipeButton();
	}


	/**
	 * Touch listener built around a fling detector; it reads the screen size so its animations can
	 * slide the button by whole-screen distances.
	 */
	public class OnSwipeTouchListener implements View.OnTouchListener {
		WindowManager wm;
		int height;
		int width;
		public OnSwipeTouchListener(Context ctx){
			gestureDetector = new GestureDetector(ctx, new GestureListener());
			// Screen width in pixels becomes the translation target for the right-swipe
			// animations.
			wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics metrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(metrics); 
			height = metrics.heightPixels;
			width =  metrics.widthPixels;
		}

		public boolean onTouch(View v, MotionEvent event) {
			return false;
		}

		//gesture detector
		private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				try {
					float diffY = e2.getY() - e1.getY();
					float diffX = e2.getX() - e1.getX();
					if (Math.abs(diffX) > Math.abs(diffY)) {
						if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
							if (diffX > 0) {
								onSwipeRight(e2,velocityX);
							} else {
								onSwipeLeft(e2,velocityX);
							}
						}
					} else {
						if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
							if (diffY > 0) {
								onSwipeBottom();
							} else {
								onSwipeTop();
							}
						}
					}
				} 
				catch (Exception exception) {
					exception.printStackTrace();
				}
				return false;
			}
		}

		/**
		 * A slow fling slides the button 60% of the screen width and springs it back to 10px. A
		 * fast fling slides it the full width and calls DoPay when that animation ends.
		 */
		public void onSwipeRight(final MotionEvent e,final float velocity) {
			//greater than 0 is right
			if (velocity<SWIPE_VELOCITY_THRESHOLD) {
				m_btnSwipe.animate().translationX((int) (width * 0.6)).setDuration(100).setListener(new AnimatorListenerAdapter() {
					
					@Override
					public void onAnimationEnd(Animator animation) {
						m_btnSwipe.animate().translationX(10).setDuration(100);                   
					}

					@Override
					public void onAnimationCancel(Animator animation) {   
					}
				});
			}
			else{   
				m_btnSwipe.animate().translationX(width).setDuration(100).setListener(new AnimatorListenerAdapter() {

					@Override
					public void onAnimationEnd(Animator animation) {
							if(isInitiatePayment) {
								DoPay();
								m_btnSwipe.setAnimation(null);
							}
					}

					@Override
					public void onAnimationCancel(Animator animation) {
						// A cancelled slide clears the flag so its end callback cannot start a
						// payment, and returns the button to the 10px rest position.
						isInitiatePayment = false;
						m_btnSwipe.animate().translationX(10).setDuration(100);
					}

					@Override
					public void onAnimationStart(Animator animation) {
						isInitiatePayment =  true;
						super.onAnimationStart(animation);
					}
				});
			} 
		}

		/**
		 * Slides the button back to the 10px rest position.
		 */
		public void onSwipeLeft(final MotionEvent e,final float velocity) {
			//less than 0 is left
			if (Math.abs(velocity)>=0) {  
				m_btnSwipe.animate().translationX(10).setDuration(100).setListener(new AnimatorListenerAdapter() {

					@Override
					public void onAnimationEnd(Animator animation) {
					}
				});
			}
		}

		public void onSwipeTop() {
		}
		public void onSwipeBottom() {
		}
	}


	private GestureDetector gestureDetector;
	/**
	 * SWIPE_MIN_DISTANCE and SWIPE_THRESHOLD_VELOCITY feed the outer GestureListener;
	 * SWIPE_THRESHOLD and SWIPE_VELOCITY_THRESHOLD feed the nested one.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_THRESHOLD = 1;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	private static final int SWIPE_VELOCITY_THRESHOLD = 1;



	private class GestureListener extends GestureDetector.SimpleOnGestureListener {      

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				//right to left swipe
			}  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				//left to right swipe
				Animation leftInAnimation = AnimationUtils.loadAnimation(HomeView.this, R.anim.slide_right);
				m_btnSwipe.startAnimation(leftInAnimation);
				leftInAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						m_btnSwipe.setVisibility(View.INVISIBLE);
						DoPay();
					}
				});
			}

			if(e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
				//bottom to up swipe
			}  else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
				//top to bottom swipe
			}

			return false;
		}
	}

	/**
	 * Payment is started on a new thread; the caller is the one that sets m_bPay to block repeats.
	 */
	public void DoPay(){
		new Thread(new WiCodeRunnable(this)).start();
	}

	/**
	 * Builds and shows a dialog whose single Ok button closes it; background callers post it to
	 * the UI thread through runOnUiThread.
	 */
	public void showDialog(String title ,String message){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(HomeView.this);
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.show();

	}

	/**
	 * Purchase request. It shows a progress dialog, sends the stored username and session id as
	 * XML, and routes the reply by response code.
	 */
	private class WiCodeRunnable implements Runnable {
		private Activity baseActivity;
		public WiCodeRunnable(Activity baseActivity){
			this.baseActivity = baseActivity;
		}

		/**
		 * Written by the posted UI runnable and read later in the callbacks on the main thread;
		 * creation is queued before the request is sent, so it runs before any removal.
		 */
		private int progress_dialog_id;
		@Override
		public void run() {

			baseActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progress_dialog_id =  ProgressHelper.getInstance().createStandardProgressDialog(baseActivity,
							getResources().getString(R.string.default_connection_busy), "Loading");
				}
			});

			SharedPreferences settings = getApplicationContext().getSharedPreferences("UserData", Context.MODE_PRIVATE);
			String username =settings.getString("Username","");
			String sessionid =settings.getString("SessionID","");


			// Fixed request envelope filled with app credentials from resources plus the stored
			// username and session id, asking for a PURCHASE transaction code.
			String strXML = "<wiapp ver=\"2.4\" appid=\""+getResources().getString(R.string.api_id)+"\" password=\""+getResources().getString(R.string.api_password)+"\" reqid=\"123\">"+
					"<merchanttrxcoderx>"+
					"<username>"+username+"</username>"+
					"<sessionid>"+sessionid+"</sessionid>"+
					"<currencyid>2</currencyid>"+
					"<trxtype>PURCHASE</trxtype>"+
					"</merchanttrxcoderx>"+
					"</wiapp>";

			AsyncHttpClient client = new AsyncHttpClient();

			RequestParams parameter = new RequestParams();
			parameter.put("xml", strXML);

			client.setTimeout(getResources().getInteger(R.integer.socket_connection_timeout));

			// The XML goes as a single "xml" query parameter of a GET request. The handler is
			// bound to the main looper, so its callbacks run on the UI thread.
			client.get(getResources().getString(R.string.server_url), parameter, new AsyncHttpResponseHandler(Looper.getMainLooper())
			{

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					String strResp = new String(responseBody, StandardCharsets.UTF_8);

					Log.i(CONTEXT,strResp);

					baseActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ProgressHelper.getInstance().removeStandardProgressDialog(baseActivity, progress_dialog_id);
						}
					});

					final JSONObject respObj;
					String strResponseCode;
					try {
						// The XML reply is converted to JSON and walked down
						// wiapp/merchanttrxcoderesp. A missing element gives null and getInt then
						// throws, which sends control to the catch.
						respObj = XML.toJSONObject(strResp).optJSONObject("wiapp").optJSONObject("merchanttrxcoderesp");

						strResponseCode ="" + respObj.getInt("responsecode");
					} catch (Exception e) {
						// A reply without the expected elements is handled as a failed request.
						onFailure(statusCode, headers, responseBody, e);
						return;
					}

					// -1 is the success code; the numeric code is compared as text.
					if (!strResponseCode.equalsIgnoreCase("-1")) {

						// these codes end the session: clear user data and return to sign in
						if (strResponseCode.equalsIgnoreCase("304") || strResponseCode.equalsIgnoreCase("42") || strResponseCode.equalsIgnoreCase("28")) {
							baseActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									SharedPreferences.Editor settings = getApplicationContext().getSharedPreferences("UserData", Context.MODE_PRIVATE).edit();
									settings.clear();
									settings.apply();
									Intent intent = new Intent(baseActivity, SignInView.class);
									// CLEAR_TASK with NEW_TASK clears the task so that SignInView
									// starts as its only activity and back cannot return here.
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(intent);
								}
							});
						}
						else{

							// For other error codes the server's message is shown and the button
							// is re-armed so the user can retry.
							baseActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										showDialog("Error",respObj.getString("message"));
										resetSwipeButton();
									}
								}
							);
						}
					}
					else {

						baseActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// txcode and txid are read as integers and passed to PayView as
								// strings under the WiCode and WiID extras.
								String strWiCode = "" + respObj.getInt("txcode");
								String strWiId = "" + respObj.getInt("txid");
								Intent intent = new Intent(baseActivity, PayView.class);
								intent.putExtra("WiCode",strWiCode);
								intent.putExtra("WiID",strWiId);
								startActivity(intent);
							}
						});
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					baseActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Network or parse failure: removes the progress dialog, shows a
							// generic error and re-arms the button.
							ProgressHelper.getInstance().removeStandardProgressDialog(baseActivity, progress_dialog_id);
							showDialog("Error","Failed to access server");
							resetSwipeButton();
						}
					});
				}
			});
		}

	}


	/**
	 * Balance request, shaped like WiCodeRunnable but asking for subbalancerx of type ACCOUNT. On
	 * error it shows only a dialog and does not touch the swipe button.
	 */
	private class BalanceRunnable implements Runnable {
		private Activity baseActivity;
		public BalanceRunnable(Activity baseActivity){
			this.baseActivity = baseActivity;
		}

		private int progress_dialog_id;
		@Override
		public void run() {

			baseActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progress_dialog_id =  ProgressHelper.getInstance().createStandardProgressDialog(baseActivity,
							getResources().getString(R.string.default_connection_busy), "Loading");
				}
			});

			SharedPreferences settings = getApplicationContext().getSharedPreferences("UserData", Context.MODE_PRIVATE);
			String username =settings.getString("Username","");
			String sessionid =settings.getString("SessionID","");


			String strXML = "<wiapp ver=\"2.4\" appid=\""+getResources().getString(R.string.api_id)+"\" password=\""+getResources().getString(R.string.api_password)+"\" reqid=\"123\">"+
					"<subbalancerx>"+
					"<username>"+username+"</username>"+
					"<sessionid>"+sessionid+"</sessionid>"+
					"<currencyid>2</currencyid>"+
					"<type>ACCOUNT</type>"+
					"</subbalancerx>"+
					"</wiapp>";

			AsyncHttpClient client = new AsyncHttpClient();

			RequestParams parameter = new RequestParams();
			parameter.put("xml", strXML);

			client.setTimeout(getResources().getInteger(R.integer.socket_connection_timeout));

			client.get(getResources().getString(R.string.server_url), parameter, new AsyncHttpResponseHandler(Looper.getMainLooper())
			{

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					String strResp = new String(responseBody, StandardCharsets.UTF_8);

					Log.i(CONTEXT,strResp);

					baseActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ProgressHelper.getInstance().removeStandardProgressDialog(baseActivity, progress_dialog_id);
						}
					});

					final JSONObject respObj;
					String strResponseCode;
					try {
						respObj = XML.toJSONObject(strResp).optJSONObject("wiapp").optJSONObject("subbalanceresp");

						strResponseCode ="" + respObj.getInt("responsecode");
					} catch (Exception e) {
						// A reply without the expected elements is handled as a failed request.
						onFailure(statusCode, headers, responseBody, e);
						return;
					}

					if (!strResponseCode.equalsIgnoreCase("-1")) {

						// these codes end the session: clear user data and return to sign in
						if (strResponseCode.equalsIgnoreCase("304") || strResponseCode.equalsIgnoreCase("42")) {
							baseActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									SharedPreferences.Editor settings = getApplicationContext().getSharedPreferences("UserData", Context.MODE_PRIVATE).edit();
									settings.clear();
									settings.apply();
									Intent intent = new Intent(baseActivity, SignInView.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(intent);
								}
							});
						}
						else{

							baseActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showDialog("Error",respObj.getString("message"));
								}
							});
						}
					}
					else {

						baseActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The amount is read from currency/balancelist/balance/value in
								// the reply.
								JSONObject jo_balancelist = respObj.optJSONObject("currency").optJSONObject("balancelist");
								JSONObject jo_balance = jo_balancelist.optJSONObject("balance");

								Double dVal = jo_balance.getDouble("value");

								// Two decimals in the device's default locale, e.g. 12.5 gives "R
								// 12.50".
								String strVal = "R " + String.format("%.02f",dVal );
								m_tvBalance.setText(strVal);
							}
						});
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					baseActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ProgressHelper.getInstance().removeStandardProgressDialog(baseActivity, progress_dialog_id);
							showDialog("Error","Failed to access server");
						}
					});
				}
			});
		}

	}

}
