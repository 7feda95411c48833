/*
 * Draws transaction rows on top of MerchantsAdapter and replaces only the rows that hold data.
 * Positions past the list go to the parent's getView.
 */
package com.elrora.tuyu.android;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elrora.tuyu.android.json.JSONException;
import com.elrora.tuyu.android.json.JSONObject;

import java.util.List;

/**
 * MerchantsAdapter for transaction rows: the same data, load-more row and filter, with each
 * trxinfo shown as its date, merchant name and amount.
 */
public class HistoryAdapter extends MerchantsAdapter {

    HistoryAdapter(Activity activity, List<JSONObject> aryData, LoadMoreListener listener) {
        super(activity, aryData, listener);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // With 30 items, position 30 falls to super.getView, as does any position while the list
        // is null.
        if (m_aryMerchants == null || position >= m_aryMerchants.size()) {
            return super.getView(position, convertView, parent);
        }

        // A new row is inflated on every call and convertView is ignored, so callers may pass
        // null.
        View v = m_inflater.inflate(R.layout.item_history, null);
        TextView tv_date = v.findViewById(R.id.tv_date);
        TextView tv_name = v.findViewById(R.id.tv_name);
        TextView tv_amount = v.findViewById(R.id.tv_amount);

        JSONObject data = m_aryMerchants.get(position);
        try {
            tv_date.setText(data.getString("date"));
            tv_name.setText(data.getString("name"));
            // Two decimals from the double: 5 gives "R 5.00" and 12.5 gives "R 12.50", using the
            // default locale's decimal sign.
            tv_amount.setText("R " + String.format("%.02f", data.getDouble("amount")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return v;
    }
}
