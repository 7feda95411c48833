/*
 * Adapts a list of merchant JSON records for a list view and filters them by free text. SetData
 * replaces both the full list and the visible list. The filter writes only the visible list and
 * always searches the full one. When the visible list holds at least m_nTotalCount records,
 * getCount adds one extra row; getView inflates that row from the load-more layout and calls the
 * listener's LoadMore each time it is built.
 */
package com.elrora.tuyu.android;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.elrora.tuyu.android.json.JSONArray;
import com.elrora.tuyu.android.json.JSONException;
import com.elrora.tuyu.android.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class MerchantsAdapter extends BaseAdapter implements Filterable {
    private static final String CONTEXT_NAME = "[FilterAdapter]";
    /**
     * Full unfiltered data, searched by every filter pass; m_aryMerchants is the subset currently
     * shown.
     */
    private List<JSONObject> m_aryDefault;
    List<JSONObject> m_aryMerchants;
    LayoutInflater m_inflater;
    private Activity m_activity;

    JSONArray[] m_dataDownloaded;

    public LoadMoreListener m_Listener;

    int m_nTotalCount=0;

    MerchantsAdapter(Activity activity, List<JSONObject> aryData, LoadMoreListener listener) {
        m_inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        m_activity= activity;
        this.m_aryDefault = aryData;
        this.m_aryMerchants = aryData;
        m_Listener = listener;
    }

    public interface LoadMoreListener{
        public void LoadMore();
    }

    /**
     * Stores the data without notifying, so the caller must call notifyDataSetChanged for the list
     * to redraw.
     */
    public void SetData(List<JSONObject> aryData, int nTotalCount) {
        this.m_aryDefault = aryData;
        this.m_aryMerchants = aryData;
        m_nTotalCount = nTotalCount;
    }

    @Override
    public int getCount() {
        if (m_aryMerchants==null) return 0;
        // With total 50, 20 records give a count of 20 and 50 records give 51. Since m_nTotalCount
        // starts at 0, an empty list before SetData yields one row.
        if (m_aryMerchants.size()<m_nTotalCount ) {
            return m_aryMerchants.size();
        }
        else {
            return m_aryMerchants.size() + 1;
        }
    }

    @Override
    public Object getItem(int position) {
        // The extra row has no record, so getItem returns null for it.
        if (position < m_aryMerchants.size()) {
            return m_aryMerchants.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (m_aryMerchants==null) return v;

        if (position < m_aryMerchants.size()) {
            // A new row view is inflated on every call; convertView is only returned as-is when
            // there is no data.
            v = m_inflater.inflate(R.layout.item_merchants, null);

            ImageView iv = v.findViewById(R.id.iv_store);

            TextView tv_name = v.findViewById(R.id.tv_name);
            TextView tv_des = v.findViewById(R.id.tv_des);
            TextView tv_distance = v.findViewById(R.id.tv_distance);

            JSONObject data = m_aryMerchants.get(position);
            try {
                tv_name.setText(data.getString("name"));
                tv_des.setText(data.getString("retailername"));

                String strImg = data.getString("imageurl");

                // Picasso loads the image only for a non-empty URL, with the no-logo drawable as
                // both placeholder and error image.
                if (strImg!=null && !strImg.equals("")) {
                    Picasso.get().load(strImg).placeholder(R.drawable.img_merchant_no_logo).error(R.drawable.img_merchant_no_logo).into(iv);
                }

                // "N/A" is set before distance is read, so a record without a distance key keeps
                // it when getDouble throws.
                String strDistance = "N/A";
                tv_distance.setText(strDistance);
                double dDistance = data.getDouble("distance");
                // Distances under 1000 show in metres, others in kilometres, e.g. 850.5 gives
                // "850.50m" and 1534 gives "1.53km".
                if (dDistance < 1000.0f) {
                    strDistance = String.format("%.02f", dDistance) + "m";
                } else {
                    //convert to km
                    dDistance = dDistance / 1000.0f;
                    strDistance = String.format("%.02f", dDistance) + "km";
                }
                tv_distance.setText(strDistance);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else{
            v = m_inflater.inflate(R.layout.item_loadmore, null);
            // Building the extra row is what asks the listener for the next page.
            m_Listener.LoadMore();
        }

        return v;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {

                // Runs on the UI thread and swaps in the filtered list; m_aryDefault stays
                // unchanged.
                m_aryMerchants = (List<JSONObject>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<JSONObject> aryFiltered = getFilteredResults(constraint);
                FilterResults results = new FilterResults();
                results.values = aryFiltered;
                return results;

            }
        };
    }

    private List<JSONObject> getFilteredResults(CharSequence constraint) {
        // An empty constraint restores the full list.
        if (constraint.equals("")) return  m_aryDefault;

        List<JSONObject> aryFiltered = new ArrayList<>();
        for (int n=0; n<m_aryDefault.size(); n++)
        {
            JSONObject data = m_aryDefault.get(n);
            String strData = data.toString();
            // Matches the constraint case-insensitively against the whole JSON text of each
            // record, keys included, so "pizza" finds a name "Pizza Place", and "name" matches
            // every record that has a name key.
            if ( strData.toLowerCase().contains(constraint.toString().toLowerCase()))
            {
                aryFiltered.add(data);
            }
        }
        return aryFiltered;
    }

}
