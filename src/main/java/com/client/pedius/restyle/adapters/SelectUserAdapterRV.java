/*
 * Holds the contacts and the filtered subset the list shows, and binds each row to a UserHolder.
 * setData replaces both lists with copies of the given list and stores the tap listener. filter
 * rebuilds shown from all using matches. onBindViewHolder reads only shown, so both setData and
 * filter call notifyDataSetChanged after changing it.
 */
package com.client.pedius.restyle.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.client.pedius.R;
import com.client.pedius.restyle.db.SelectUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Rows of the contacts tab: photo, name and first number. filter(text) keeps the contacts whose
 * name or one of whose numbers contains the text.
 */
public class SelectUserAdapterRV extends RecyclerView.Adapter<SelectUserAdapterRV.UserHolder> {

    /**
     * Receives the SelectUser of a tapped row.
     */
    public interface OnItemClickListenerUserAdap {
        void onItemClickUserAdap(SelectUser user);
    }

    /**
     * Full list from the last setData; shown is what the rows display.
     */
    private List<SelectUser> all = new ArrayList<>();
    private List<SelectUser> shown = new ArrayList<>();
    private OnItemClickListenerUserAdap listener;

    public void setData(List<SelectUser> list, Context context, OnItemClickListenerUserAdap listener) {
        // Copies, so later changes to the caller's list do not reach the adapter until setData is
        // called again.
        this.all = new ArrayList<>(list);
        this.shown = new ArrayList<>(list);
        this.listener = listener;
        notifyDataSetChanged();
    }

    public void filter(String text) {
        // Unlike the recents and services tabs, the query is also trimmed: "  ros " becomes "ros".
        String query = text == null ? "" : text.toLowerCase(Locale.getDefault()).trim();
        shown = new ArrayList<>();
        for (SelectUser user : all) {
            if (query.isEmpty() || matches(user, query)) {
                shown.add(user);
            }
        }
        notifyDataSetChanged();
    }

    private boolean matches(SelectUser user, String query) {
        // The name is compared lowercased: "ros" matches "Rossi".
        if (user.getName() != null && user.getName().toLowerCase(Locale.getDefault()).contains(query)) {
            return true;
        }
        // Numbers are compared as stored, and one match is enough: "0612" matches a contact whose
        // second number is "0612345".
        if (user.getPhone() != null) {
            for (String phone : user.getPhone()) {
                if (phone != null && phone.contains(query)) return true;
            }
        }
        return false;
    }

    @Override
    public UserHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_select_user, parent, false);
        return new UserHolder(v);
    }

    @Override
    public void onBindViewHolder(UserHolder holder, int position) {
        final SelectUser user = shown.get(position);
        holder.name.setText(user.getName());
        // Only the first number is shown; a contact with no numbers gets an empty subtitle.
        holder.number.setText(user.getPhone() != null && !user.getPhone().isEmpty() ? user.getPhone().get(0) : "");
        // A thumbnail link is parsed as a URI; without one the placeholder is set, which also
        // clears a recycled row's photo.
        if (user.getTumb_link() != null) {
            holder.photo.setImageURI(Uri.parse(user.getTumb_link()));
        } else {
            holder.photo.setImageResource(R.drawable.contact_photo_placeholder);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onItemClickUserAdap(user);
            }
        });
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    /** A row_select_user row; the recents and services tabs use it too. */
    public static class UserHolder extends RecyclerView.ViewHolder {
        public final ImageView photo;
        public final TextView name;
        public final TextView number;

        /**
         * The views are looked up once, when the holder is created, not on each bind.
         */
        public UserHolder(View v) {
            super(v);
            photo = v.findViewById(R.id.row_user_photo);
            name = v.findViewById(R.id.row_user_name);
            number = v.findViewById(R.id.row_user_number);
        }
    }
}
