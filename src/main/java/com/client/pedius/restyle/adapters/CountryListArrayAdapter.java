/*
 * Adapts a list of Country objects for a list or spinner, each row showing a flag and a name from
 * the row_country layout. getView reuses the recycled row when it is given one, and otherwise
 * inflates a new one with the activity's inflater.
 */
package com.client.pedius.restyle.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.client.pedius.R;
import com.client.pedius.restyle.db.Country;

import java.util.List;

/**
 * Country rows for the country pickers: the flag and the "Name (code)" label.
 */
public class CountryListArrayAdapter extends ArrayAdapter<Country> {

    private final Activity activity;

    public CountryListArrayAdapter(Activity activity, List<Country> countries) {
        super(activity, R.layout.row_country, countries);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Both views are set again below, so nothing from a recycled row's previous country stays.
        View row = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(R.layout.row_country, parent, false);
        Country country = getItem(position);
        ((ImageView) row.findViewById(R.id.row_country_flag)).setImageDrawable(country.getFlag());
        ((TextView) row.findViewById(R.id.row_country_name)).setText(country.getName());
        return row;
    }
}
