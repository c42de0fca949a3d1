/*
 * Binds each account-menu SubmenuItem to a row of submenu_items_adapter_row, filling the title and
 * value and showing or hiding the edit marker as the item says.
 */
package com.client.pedius.restyle.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.client.pedius.R;
import com.client.pedius.restyle.db.SubmenuItem;

import java.util.List;

/**
 * Account menu rows: title, value and an edit marker whose visibility is the item's own.
 */
public class SubmenuItemsAdapter extends BaseAdapter {

    private final List<SubmenuItem> items;
    private final Context context;

    public SubmenuItemsAdapter(List<SubmenuItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public SubmenuItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable if the list changes order or size.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when the list offers one, so every field below must be set again
        // for each position.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.submenu_items_adapter_row, parent, false);
        SubmenuItem item = items.get(position);
        TextView title = row.findViewById(R.id.submenu_title);
        title.setText(item.getTitle());
        // A null or empty title collapses the title view (GONE), leaving only the value in the
        // row.
        title.setVisibility(item.getTitle() == null || item.getTitle().isEmpty() ? View.GONE : View.VISIBLE);
        ((TextView) row.findViewById(R.id.submenu_value)).setText(item.getValue());
        // The item's int goes straight to setVisibility, so it must be View.VISIBLE, INVISIBLE or
        // GONE.
        row.findViewById(R.id.submenu_edit).setVisibility(item.getVisibility());
        return row;
    }
}
