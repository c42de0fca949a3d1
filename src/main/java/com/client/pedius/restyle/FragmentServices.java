/*
 * Lists the visible businesses from the local businesses database, filtered by name, and starts an
 * IVR or a call screen for the tapped one. onCreateView sets up the list and runs initList to load
 * the businesses. When none are stored, it asks the server once with the session cookie and passes
 * this fragment along. initList refills businesses and reapplies the saved query through
 * updateList, which rebuilds shown for ServicesAdapter. The adapter loads each business image
 * through the ImageLoader created with the view.
 */
package com.client.pedius.restyle;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.client.pedius.R;
import com.client.pedius.ServiceNew;
import com.client.pedius.TelecomFieldSuperclass;
import com.client.pedius.businesses.Business;
import com.client.pedius.businesses.BusinessesDbManager;
import com.client.pedius.businesses.ImageLoader;
import com.client.pedius.ivr_v2.Start_Ivr;
import com.client.pedius.restyle.adapters.SelectUserAdapterRV.UserHolder;
import com.client.pedius.util.SharedPreferencesManagerImpl;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Tab of the visible businesses stored by BusinessesDbManager, with their images. A tap opens the
 * business's IVR when it has one, else its call screen, as the keypad does for a service number.
 */
public class FragmentServices extends Fragment {

    private RecyclerView list;
    private TextView messageNoRecent;
    /**
     * All visible businesses from the last initList; shown is the subset that matches the query.
     */
    private final List<Business> businesses = new ArrayList<>();
    private final List<Business> shown = new ArrayList<>();
    /**
     * Lowercased search, kept across reloads so initList reapplies it.
     */
    private String query = "";
    private final ServicesAdapter adapter = new ServicesAdapter();
    /**
     * Created in onCreateView before the adapter is attached to the list, so it exists by the
     * first bind.
     */
    private ImageLoader imageLoader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.restyle_fragment_tab_listener, container, false);
        imageLoader = new ImageLoader(getActivity().getApplicationContext(), true);
        list = v.findViewById(R.id.contacts_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        v.findViewById(R.id.spin_kit).setVisibility(View.GONE);
        v.findViewById(R.id.request_contact_permission).setVisibility(View.GONE);
        messageNoRecent = v.findViewById(R.id.message_empty_list_recents);
        messageNoRecent.setText(R.string.services_empty);
        // Loaded before the check below, which decides from its result whether to ask the server.
        initList();
        // Nothing stored yet (the login's request has not answered): ask again; GetBusinesses calls initList.
        if (businesses.isEmpty()) {
            // The session cookie from encrypted preferences, or null when none is stored, goes
            // with the request.
            String cookie = new SharedPreferencesManagerImpl(getActivity().getApplicationContext())
                    .getEncryptedSharedPreferences().getString("COOKIE", null);
            new BusinessesDbManager(getActivity().getApplicationContext()).OneTimeaskForBusinessesList(cookie, this);
        }
        return v;
    }

    /**
     * Reloads the visible businesses from BusinessesDbManager and applies the current search.
     */
    public void initList() {
        // A reload may come after the fragment is detached; without an activity there is no
        // context to open the database with.
        if (getActivity() == null) return;
        businesses.clear();
        // Replaced, not merged, so a second reload does not duplicate entries.
        businesses.addAll(new BusinessesDbManager(getActivity().getApplicationContext()).getVisibleBusinessesArrayList());
        Log.d("FragmentServices", "services: " + businesses.size());
        updateList(query);
    }

    public void updateList(String newText) {
        // A null search counts as empty, so all businesses are shown.
        query = newText == null ? "" : newText.toLowerCase(Locale.getDefault());
        shown.clear();
        for (Business b : businesses) {
            // Only the denomination is searched, lowercased: "farm" matches "Farmacia Centrale". A
            // business without a denomination shows only under an empty query.
            if (query.isEmpty() || (b.getDenomination() != null && b.getDenomination().toLowerCase(Locale.getDefault()).contains(query))) {
                shown.add(b);
            }
        }
        adapter.notifyDataSetChanged();
        if (messageNoRecent != null) {
            messageNoRecent.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    private void openService(Business b) {
        // A non-empty IVR list takes precedence; the call screen opens only otherwise.
        if (b.getIvr_list() != null && !b.getIvr_list().isEmpty()) {
            new Start_Ivr(getActivity().getApplicationContext()).start_ivr(b);
        } else {
            Intent intent = new Intent(getActivity(), TelecomFieldSuperclass.class);
            Bundle extras = new Bundle();
            // The whole business goes as a Gson JSON string under class_obj, and classFrom holds
            // ServiceNew's Class.toString() value, "class com.client.pedius.ServiceNew".
            extras.putString("class_obj", new Gson().toJson(b));
            extras.putString("classFrom", ServiceNew.class.toString());
            intent.putExtras(extras);
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The camera grant (request 901, forwarded by ChooseContactRestyle) needs nothing more here.
        Log.d("FragmentServices", "permission result " + requestCode);
    }

    /**
     * Same row layout as the contacts tab: denomination as the title, phone number as the
     * subtitle.
     */
    private class ServicesAdapter extends RecyclerView.Adapter<UserHolder> {

        @Override
        public UserHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new UserHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_select_user, parent, false));
        }

        @Override
        public void onBindViewHolder(UserHolder holder, int position) {
            final Business b = shown.get(position);
            holder.name.setText(b.getDenomination());
            holder.number.setText(b.getPhone_number());
            // Reset first, so the row no longer holds the image of the business it showed before
            // it was recycled.
            holder.photo.setImageResource(R.drawable.contact_photo_placeholder);
            imageLoader.DisplayImage(b.getImg_url(), holder.photo, holder.photo.getContext().getApplicationContext());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openService(b);
                }
            });
        }

        @Override
        public int getItemCount() {
            return shown.size();
        }
    }
}
