/*
 * Shows the calls saved in the local database as a searchable list and opens a dialog for the
 * tapped number. onResume reloads all rows getCalls returns into calls. updateList then copies
 * into shown those that match the lowercased query, and RecentsAdapter binds shown. The query is
 * kept, so a reload reapplies the current search. A tap runs openDetails, which picks the tutorial
 * or the details dialog from a flag in encrypted preferences; the details dialog it keeps in frag
 * is the one onRequestPermissionsResult resumes once the microphone grant arrives.
 */
package com.client.pedius.restyle;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.client.pedius.R;
import com.client.pedius.analytics.CallParamsUtil;
import com.client.pedius.restyle.adapters.SelectUserAdapterRV.UserHolder;
import com.client.pedius.restyle.db.DatabaseHelper;
import com.client.pedius.util.SharedPreferencesManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Tab of the calls recorded in DatabaseHelper, newest first. A tap opens the details (or, on the
 * very first call, the tutorial) for that number, like the contacts tab.
 */
public class FragmentRecents extends Fragment {

    /**
     * Request code this fragment acts on in onRequestPermissionsResult; a result with any other
     * code is only logged.
     */
    private static final int PERMISSION_AUDIO = 902;

    /**
     * Last details dialog opened from this tab; null until the first one, and not replaced when
     * the tutorial is shown instead.
     */
    private FragmentContactDetails frag;
    private RecyclerView list;
    private TextView messageNoRecent;
    /**
     * Everything getCalls returned at the last resume; shown holds the subset that passes the
     * search, in the same order.
     */
    private final List<DatabaseHelper.Call> calls = new ArrayList<>();
    private final List<DatabaseHelper.Call> shown = new ArrayList<>();
    /**
     * Current search, already lowercased; empty means no filter.
     */
    private String query = "";
    private final RecentsAdapter adapter = new RecentsAdapter();

    public FragmentContactDetails getFrag() {
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.restyle_fragment_tab_listener, container, false);
        list = v.findViewById(R.id.contacts_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        v.findViewById(R.id.spin_kit).setVisibility(View.GONE);
        v.findViewById(R.id.request_contact_permission).setVisibility(View.GONE);
        messageNoRecent = v.findViewById(R.id.message_empty_list_recents);
        messageNoRecent.setText(R.string.recents_empty);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Calls made or received while away are in the database by now.
        calls.clear();
        // Calls is cleared first, so rows are not duplicated across resumes.
        calls.addAll(new DatabaseHelper(getContext()).getCalls());
        updateList(query);
    }

    public void updateList(String newText) {
        // A null search counts as empty, so every call is shown.
        query = newText == null ? "" : newText.toLowerCase(Locale.getDefault());
        shown.clear();
        for (DatabaseHelper.Call c : calls) {
            // Names are compared lowercased and numbers as stored: the query "ros" matches the
            // name "Rossi", and "347" matches the number "+393471234567". A call with both name
            // and number null shows only under an empty query.
            if (query.isEmpty() || (c.name != null && c.name.toLowerCase(Locale.getDefault()).contains(query))
                    || (c.number != null && c.number.contains(query))) {
                shown.add(c);
            }
        }
        adapter.notifyDataSetChanged();
        // messageNoRecent is set in onCreateView; before that only the lists and the adapter are
        // updated.
        if (messageNoRecent != null) {
            messageNoRecent.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    private void openDetails(DatabaseHelper.Call call) {
        // Records "recent" as the call source in CallParamsUtil before either dialog opens.
        CallParamsUtil.callSource = "recent";
        Bundle bundle = new Bundle();
        // A null or empty name is passed as the unknown-contact string, while the number goes as
        // stored.
        bundle.putString("name", call.name != null && !call.name.equals("") ? call.name : getString(R.string.contact_unknown));
        bundle.putString("number", call.number);
        SharedPreferences pref = new SharedPreferencesManagerImpl(getContext()).getEncryptedSharedPreferences();
        // The flag is false until the first tap, so the first call shows the tutorial and every
        // later one the details dialog.
        if (pref.getBoolean(ChooseContactRestyle.LOGGED_TUTORIAL_DONE, false)) {
            // Kept so the audio permission result can reach it through getFrag().
            frag = new FragmentContactDetails();
            frag.setArguments(bundle);
            frag.show(getActivity().getSupportFragmentManager(), "txn_tag");
        } else {
            // Both flags are written with commit, synchronously, before the tutorial is shown, so
            // a second tap already finds the tutorial done.
            pref.edit().putBoolean(ChooseContactRestyle.LOGGED_TUTORIAL_DONE, true)
                    .putBoolean(ChooseContactRestyle.POPUP_NEW_VERSION_DONE, true).commit();
            FragmentTutorial tutorial = new FragmentTutorial();
            tutorial.setArguments(bundle);
            tutorial.show(getActivity().getSupportFragmentManager(), "txn_tag");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("FragmentRecents", "permission result " + requestCode);
        Context context = getContext();
        // Goes on only if the code is ours, the fragment is still attached, a details dialog was
        // opened and the microphone is granted; the grant is read from checkSelfPermission rather
        // than from grantResults.
        if (requestCode == PERMISSION_AUDIO && context != null && getFrag() != null
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            getFrag().makeAudioCall();
        }
    }

    /**
     * Reads the outer shown list directly, so updateList must call notifyDataSetChanged after
     * every change to it.
     */
    private class RecentsAdapter extends RecyclerView.Adapter<UserHolder> {

        @Override
        public UserHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new UserHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_select_user, parent, false));
        }

        @Override
        public void onBindViewHolder(UserHolder holder, int position) {
            final DatabaseHelper.Call call = shown.get(position);
            // Without a name, the number stands in as the title.
            holder.name.setText(call.name != null && !call.name.equals("") ? call.name : call.number);
            // The timestamp is read as milliseconds since the epoch and shown relative to now, as
            // in "5 minutes ago", after the number.
            holder.number.setText(call.number + "  " + DateUtils.getRelativeTimeSpanString(call.timestamp));
            // Calls carry no photo, so every row shows the placeholder.
            holder.photo.setImageResource(R.drawable.contact_photo_placeholder);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openDetails(call);
                }
            });
        }

        @Override
        public int getItemCount() {
            return shown.size();
        }
    }
}
