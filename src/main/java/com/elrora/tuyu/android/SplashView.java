/*
 * Shows a splash layout for two seconds, then opens HomeView if the "UserData" preferences hold a
 * username, or SignInView if they do not, and finishes itself either way. SignInView writes that
 * username after a successful login, and onDestroy removes the pending callback.
 */
package com.elrora.tuyu.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

public class SplashView extends Activity {

    /**
     * Delay in milliseconds before the routing runs.
     */
    private final int SPLASH_DISPLAY_LENGTH = 2000;

    private Handler m_Handler;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_view);

        // Created in onCreate, so it posts to the main thread's looper.
        m_Handler = new Handler();
        m_Handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("UserData", Context.MODE_PRIVATE);
                String strUsername = sharedPreferences.getString("Username", "");

                // A missing key reads as "", which sends the user to SignInView.
                if (strUsername != null && !strUsername.equals(""))
                {
                    Intent homeView = new Intent(SplashView.this, HomeView.class);
                    // false here, unlike the true that SignInView sends after a fresh login.
                    homeView.putExtra("IsFirst", false);
                    startActivity(homeView);
                    finish();
                }
                else
                {
                    Intent signinView = new Intent(SplashView.this, SignInView.class);
                    startActivity(signinView);
                    finish();
                }
            }
        }, SPLASH_DISPLAY_LENGTH);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Leaving the splash before the delay ends cancels the routing.
        m_Handler.removeCallbacksAndMessages(null);
    }
}
