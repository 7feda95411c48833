package com.elrora.tuyu.android;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * Base of the signed-in screens. Carries the android:onClick handlers that open the history and
 * merchant lists.
 */
public class BaseActivity extends Activity {

    public void OnBtnHistory(View view)
    {
        startActivity(new Intent(this, HistoryView.class));
    }

    public void OnBtnMerchants(View view)
    {
        startActivity(new Intent(this, MerchantsView.class));
    }
}
