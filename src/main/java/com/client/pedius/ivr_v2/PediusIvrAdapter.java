/*
 * Backs the list of one IVR level. getCount and getView read the IvrTree given at construction,
 * and getView sets every visual property of a row on each call, whether the row is new or
 * recycled, so no state from an earlier position leaks through. The two colour strings are parsed
 * once, in the constructor. All icons load through one ImageLoader shared by every row.
 */
package com.client.pedius.ivr_v2;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.client.pedius.R;
import com.client.pedius.businesses.ImageLoader;
import com.client.pedius.ivr.IvrObj;
import com.client.pedius.ivr.IvrTree;

/**
 * The rows of one IVR level in PediusIvr: each node's icon and name, in the service's background
 * and text colours. A disabled node is shown faded.
 */
public class PediusIvrAdapter extends BaseAdapter {
    private final Activity activity;
    private final IvrTree nodes;
    private final int backgroundColor;
    private final int textColor;
    private final ImageLoader imageLoader;

    public PediusIvrAdapter(Activity activity, IvrTree nodes, String bc, String tc) {
        this.activity = activity;
        // A null tree becomes an empty IvrTree, so getCount returns 0 and the list shows no rows
        // instead of failing.
        this.nodes = nodes != null ? nodes : new IvrTree();
        // When the background colour string is missing or bad, the app's blue_pedius colour
        // resource is used.
        this.backgroundColor = parseColor(bc, activity.getResources().getColor(R.color.blue_pedius));
        this.textColor = parseColor(tc, Color.WHITE);
        this.imageLoader = new ImageLoader(activity.getApplicationContext(), true);
    }

    /** The service's colours come as "#rrggbb" (or without "#"); anything else keeps the default. */
    private static int parseColor(String color, int fallback) {
        if (color == null || color.isEmpty()) return fallback;
        try {
            // Example: "1a2b3c" gets a "#" and parses to that opaque colour. "#12" is not a valid
            // length, so the parse throws IllegalArgumentException and the fallback is returned.
            return Color.parseColor(color.startsWith("#") ? color : "#" + color);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    public IvrObj getObject(int position) {
        return nodes.get(position);
    }

    @Override
    public int getCount() {
        return nodes.size();
    }

    @Override
    public Object getItem(int position) {
        return getObject(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they stay stable only while the tree is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(R.layout.pedius_ivr_adapter_row, parent, false);
        IvrObj node = getObject(position);
        row.setBackgroundColor(backgroundColor);
        // Alpha is reset to 1 for enabled nodes because a recycled row may still be faded from a
        // disabled node.
        row.setAlpha(node.isDisabled() ? 0.5f : 1f);
        TextView name = row.findViewById(R.id.ivr_row_name);
        name.setText(node.getName());
        name.setTextColor(textColor);
        ImageView icon = row.findViewById(R.id.ivr_row_icon);
        // The literal text "null" counts as no icon, the same as a null or empty value.
        if (node.getIcon() != null && !node.getIcon().isEmpty() && !node.getIcon().equals("null")) {
            icon.setVisibility(View.VISIBLE);
            imageLoader.DisplayImage(node.getIcon(), icon, activity.getApplicationContext());
        } else {
            // GONE, not INVISIBLE, gives the icon's space to the name. It also hides an icon left
            // over on a recycled row.
            icon.setVisibility(View.GONE);
        }
        return row;
    }
}
