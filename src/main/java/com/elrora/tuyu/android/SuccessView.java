/*
 * Shows either a success panel or a failure panel with a reason, chosen from the "Success" and
 * "Message" extras of the starting intent; the Done button returns to HomeView.
 */
package com.elrora.tuyu.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SuccessView extends BaseActivity {

    private LinearLayout m_llSuccess;
    private LinearLayout m_llFail;
    private TextView m_tvReason;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_success_view);

        m_llSuccess = findViewById(R.id.ll_success);
        m_llFail = findViewById(R.id.ll_fail);
        m_tvReason = findViewById(R.id.tv_reason);

        // With no extras, neither panel's visibility changes and the layout defaults stay.
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            // A missing "Success" key reads as false, so the failure panel is shown.
            boolean blnSuccess = extras.getBoolean("Success");
            if (blnSuccess)
            {
                m_llSuccess.setVisibility(View.VISIBLE);
                m_llFail.setVisibility(View.GONE);
            }
            else
            {
                m_llSuccess.setVisibility(View.GONE);
                m_llFail.setVisibility(View.VISIBLE);
                m_tvReason.setText(extras.getString("Message"));
            }
        }
    }

    public void OnBtnDone(View view)
    {
        Intent homeView = new Intent(this, HomeView.class);
        // If a HomeView is already in the task, CLEAR_TOP finishes the activities above it, this
        // one included; this method does not call finish itself.
        homeView.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(homeView);
    }
}
