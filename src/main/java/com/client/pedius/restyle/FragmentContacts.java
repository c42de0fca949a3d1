/*
 * Loads the device's phone-number rows from the contacts provider on a background thread, folds
 * rows that follow one another with the same display name into one SelectUser holding several
 * numbers, and shows the result in a RecyclerView through SelectUserAdapterRV. onCreateView
 * inflates the layout and calls initUI, which starts a LoadContact task and then either shows the
 * permission prompt or builds the search box. onResume queues another load when the
 * ADD_NEW_CONTACT preference flag is set. The task refills the shared selectUsers list and the
 * phones cursor field, stores the list as JSON through ContactsManager, and in onPostExecute
 * installs a fresh adapter whose item clicks open either the tutorial or the contact details
 * dialog. A granted contacts permission reruns initUI.
 */
package com.client.pedius.restyle;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.client.pedius.R;
import com.client.pedius.analytics.CallParamsUtil;
import com.client.pedius.restyle.adapters.SelectUserAdapterRV;
import com.client.pedius.restyle.db.DatabaseHelper;
import com.client.pedius.restyle.db.SelectUser;
import com.client.pedius.util.SharedPreferencesManagerImpl;
import com.google.gson.Gson;

import core.pedius.contacts.ContactsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Registered as the click listener of the permission button, so onClick below must tell that
 * button apart by its id.
 */
public class FragmentContacts extends Fragment implements View.OnClickListener {
    //Permissions
    private final int PERMISSION_CONTACTS = 900;
    private final int PERMISSION_CAMERA = 901;
    private final int PERMISSION_AUDIO = 902;
    /**
     * Requested as one batch under PERMISSION_CONTACTS (900), both from the first-use bottom sheet
     * and from requestContactPermissionMethod. onRequestPermissionsResult judges the outcome only
     * by READ_CONTACTS, so the other entries never change which view is shown.
     */
    private final String[] PERMISSIONS = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS};
    /**
     * Replaced by the stored "FIRSTUSE" value in onCreateView, so the initial true matters only
     * until the view is created.
     */
    private boolean firstUse = true;
    // Keys of boolean values in sharedpreferences
    public static final String POPUP_NEW_VERSION_DONE = "popup_new_version_done";
    /**
     * Both keys are read and written through the encrypted preferences. While LOGGED_TUTORIAL_DONE
     * is false, the next contact click shows the tutorial and sets both keys to true.
     */
    public static final String LOGGED_TUTORIAL_DONE = "logged_tutorial_done" ;
    private static final String TAG = "FIRSTUSE";
    // Every contacts load runs on this one thread, so a reload never overlaps a load still running.
    private static final Executor CONTACT_LOADS = Executors.newSingleThreadExecutor();
    /**
     * Static, so all instances share one helper, and each initUI call replaces it with a new one
     * built on the activity's base context.
     */
    protected static DatabaseHelper db;
    //Fragment
    private FragmentContactDetails fragCD;
    View v;

    ChooseContactRestyle activity;
    /**
     * Created in initUI, then cleared and refilled by every LoadContact run, and handed to the
     * adapter and to ChooseContactRestyle. A second initUI call swaps in a new list object.
     */
    ArrayList<SelectUser> selectUsers;
    List<SelectUser> temp;
    SearchView search;
    SelectUserAdapterRV adapter;
    Context context;
    ProgressBar spin_kit;
    ContentResolver resolver;
    private TextView messageNoRecent;
    private Button permission_button;
    /**
     * The cursor is kept in a field so that onDestroy can close it if a load left it open.
     */
    Cursor email, phones;
    RecyclerView RView;
    private Context mContext;

    /**
     * Default empty constructor.
     */
    public FragmentContacts() {
    }
    public FragmentContactDetails getFragCD(){
        return fragCD;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;

    }

    /**
     * Marks the contacts tab as the call source for analytics each time it becomes visible. The
     * item click handler sets the same value again before a call starts.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // The fragment is visible
            CallParamsUtil.callSource = "contact";
            Log.d("ANALITICS_CONTACTSOURCE", "last seen CONTACT");
        }
    }

    public View getV() {
        return v;
    }

    public TextView getMessageNoRecent(){
        return messageNoRecent;
    }

    public Button getPermission_button(){
        return permission_button;
    }
    public RecyclerView getRView(){
        return RView;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.restyle_fragment_tab_listener, container, false);
        // initUI runs before any permission check, so a load is queued even when READ_CONTACTS is
        // missing. In that case the catch in doInBackground absorbs the failed query.
        initUI(v);

        // Restore preferences
        SharedPreferencesManagerImpl sh3 = new SharedPreferencesManagerImpl(getActivity().getBaseContext());
        SharedPreferences settings = sh3.getEncryptedSharedPreferences();
        // Defaults to true, so on fresh preferences the block below runs once.
        firstUse = settings.getBoolean("FIRSTUSE", true);
        Log.d("PERMISSION_TAG4","first use: "+firstUse);

        if (firstUse) {
            // If any of the three checked permissions is missing, the bottom sheet is created with
            // this fragment, the full PERMISSIONS array and request code 900. The answer therefore
            // arrives in the PERMISSION_CONTACTS case of onRequestPermissionsResult.
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED ) {
                // Permission is not granted

                Log.d("PERMISSION_TAG4","Inside permission:");

                BottomSheetDialogCreator bottomSheet =  new BottomSheetDialogCreator(this, getActivity(), getContext(), R.drawable.baseline_folder_shared_white_48, R.string.explanation_title_login_permission, R.string.contacts_permission_extra_message, PERMISSIONS, PERMISSION_CONTACTS);


            }
            else{
                Log.d("PERMISSION_TAG4","Already granted.");
            }
            // Update the flag in SharedPreferences
            SharedPreferences.Editor editor = settings.edit();
            // Cleared whether or not the permissions were granted. The sheet is offered at most
            // once, and later requests go through the permission button.
            editor.putBoolean("FIRSTUSE", false);
            editor.apply();
        }

        return v;
    }


    /**
     * Initializing ui elements
     */
    public void initUI(View v1) {
        // Can run more than once: from onCreateView, and again from onRequestPermissionsResult
        // after the permission is granted. Each run builds a new helper and a new list and queues
        // another load.
        Log.d("FragmentContacts", "on Create contacts");
        activity = (ChooseContactRestyle) getActivity();
        context = getActivity().getBaseContext();
        db = new DatabaseHelper(context);
        selectUsers = new ArrayList<>();
        resolver = getActivity().getContentResolver();
        RView = v1.findViewById(R.id.contacts_list);




        spin_kit = v1.findViewById(R.id.spin_kit);
        Log.d("FragmentContacts", "richiamo");
        Log.d("SyncTagFile", "Beforeeee LOAD contact ");
        // load contacts from phone in background
        LoadContact loadCo = new LoadContact();
        // The loads run on their own executor, so they do not wait behind other AsyncTasks. The
        // reload in onResume queues on the same executor, after this load.
        loadCo.executeOnExecutor(CONTACT_LOADS);

        permission_button = v1.findViewById(R.id.request_contact_permission);
        messageNoRecent = v1.findViewById(R.id.message_empty_list_recents);
        messageNoRecent.setText(getResources().getString(R.string.home_contacts_empty));
        permission_button.setOnClickListener(this);

        //See if user has permission granted
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // Shows the explanation and the request button and hides the spinner. The load queued
            // above still reaches onPostExecute, which makes the list visible again.
            messageNoRecent.setVisibility(View.VISIBLE);
            messageNoRecent.setText(R.string.explanation_request_contacts_permission);
            permission_button.setVisibility(View.VISIBLE);
            spin_kit.setVisibility(View.GONE);
        }else{
            search = new SearchView(getActivity());
            search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Filtering relies on adapter, which is only assigned in onPostExecute once a
                    // load has finished.
                    adapter.filter(newText);
                    return false;
                }
            });
        }




    }

    @Override
    public void onResume() {
        // Restore preferences
        SharedPreferencesManagerImpl sh3 = new SharedPreferencesManagerImpl(getActivity().getBaseContext());
        SharedPreferences settings = sh3.getEncryptedSharedPreferences();
        Log.d("FragmentContacts", "on Resume");
        // The flag is read and then reset to false with commit, so each time it is set it triggers
        // exactly one reload. That reload queues behind any load still running.
        if (settings.getBoolean("ADD_NEW_CONTACT", false)) {
            // load contacts from phone in background
            Log.d("FragmentContacts", "Load contacts from on Resume");
            LoadContact loadCo = new LoadContact();
            loadCo.executeOnExecutor(CONTACT_LOADS);
        }
        settings.edit().putBoolean("ADD_NEW_CONTACT", false).commit();
        super.onResume();
    }

    /**
     * This class loads user's all contacts from phone
     */
    class LoadContact extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            Log.d("FragmentContacts", "on onPreExecute");
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Log.d("FragmentContacts", "start  doInBackground");
                // Rows are sorted by display name, ignoring case. The merge below compares each
                // row only with the last entry, so it depends on this order. For example, rows
                // Ann/333, Ann/444, Bob/555 give two entries: Ann with [333, 444], and Bob with
                // [555].
                phones = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, "display_name COLLATE NOCASE ASC");
                // Clearing keeps the same list object that the previous adapter and
                // ChooseContactRestyle already hold, rather than replacing it.
                selectUsers.clear();
                if (phones != null) {
                    Log.e("count", "" + phones.getCount());
                    int count = phones.getCount();
                    while (phones.moveToNext()) {

                        // The contact id is later stored through setEmail, so the email field
                        // carries the id, not an address.
                        String id = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));

                        String name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        ArrayList<String> Phone_list = new ArrayList<>();
                        Phone_list.add(phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));

                        String thumb_photo = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
                        Log.d("PhotoThumbnailTAG", ""+thumb_photo);

                        // Normalizes the number. Spaces go first. Then every character that is
                        // neither a digit nor a dot is stripped, and a leading plus is put back.
                        // For example, "+39 (333) 123-45" becomes "+3933312345", and "(02) 555.12"
                        // becomes "02555.12".
                        if(Phone_list.get(0) != null){
                            String noSpacesPhoneNumber = Phone_list.get(0).replaceAll(" ", "");
                            Phone_list.set(0, noSpacesPhoneNumber);
                            if(Phone_list.get(0).startsWith("+")){
                                String noParenthesesPhoneNumber = Phone_list.get(0).replaceAll("[^\\d.]", "");
                                Phone_list.set(0, noParenthesesPhoneNumber);
                                Phone_list.set(0, "+"+Phone_list.get(0));
                            }else{
                                String noParenthesesPhoneNumber = Phone_list.get(0).replaceAll("[^\\d.]", "");
                                Phone_list.set(0, noParenthesesPhoneNumber);
                            }
                        }
                        SelectUser select = new SelectUser();
                        select.setTumb_link(thumb_photo);
                        select.setName(name);
                        select.setPhone(Phone_list);
                        select.setEmail(id);
                        select.setCheckedBox(false);

                        // rows of the same contact are merged into the previous entry's phone list;
                        // a row after an entry without a name starts a new entry
                        if (selectUsers.size() > 0) {
                            if (selectUsers.get(selectUsers.size() - 1).getName() != null) {
                                if (!selectUsers.get(selectUsers.size() - 1).getName().equals(name)) {
                                    selectUsers.add(select);
                                } else if(selectUsers.get(selectUsers.size() - 1).phone!=null) {
                                    if (!selectUsers.get(selectUsers.size() - 1).phone.contains(Phone_list.get(0)))
                                        selectUsers.get(selectUsers.size() - 1).phone.add(Phone_list.get(0));
                                }


                            } else {
                                selectUsers.add(select);
                            }
                        } else {
                            selectUsers.add(select);
                        }
                    }

                    //write contact list from selectUsers
                    Gson gson = new Gson();
                    // The whole merged list is serialized with Gson and handed to ContactsManager
                    // under the application context, so the stored copy outlives this fragment.
                    ContactsManager.writeContactListSh(getActivity().getApplicationContext(), gson.toJson(selectUsers));
                    ContactsManager.getContactList(getActivity().getApplicationContext());

                } else {
                    Log.e("Cursor close 1", "----------------");
                }
                // Closed here after reading. onDestroy also closes the cursor for the case where a
                // load never reached this line.
                if (phones != null && !phones.isClosed())
                    phones.close();

            } catch (Exception ignored) {

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread after every load. Each time it builds a new adapter and
            // layout manager, hides the spinner, and publishes the list to ChooseContactRestyle
            // through a static setter.
            Log.d("FragmentContacts", "stop  onPostExecute");
            super.onPostExecute(aVoid);
            Log.d("SelectUserAdapterRVTAG", "And the selectedUsers are " +selectUsers.size());
            adapter = new SelectUserAdapterRV();
            Log.d("SelectUserAdapterRVTAG", "before set adapter value: "+Integer.toString(adapter.getItemCount()));
            RView.setVisibility(View.VISIBLE);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
            linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
            RView.setLayoutManager(linearLayoutManager);
            RView.setHasFixedSize(true);
            spin_kit.setVisibility(View.GONE);
            if (activity != null) {
                ChooseContactRestyle.setListOfContacts(selectUsers);
            }
            Log.d("SelectUserAdapterRVTAG2", "Before setting the data, shaman ");
            adapter.setData(selectUsers, context, new SelectUserAdapterRV.OnItemClickListenerUserAdap() {

                @Override
                public void onItemClickUserAdap(SelectUser user_act) {
                    CallParamsUtil.callSource = "contact";
                    Log.d("ANALITICS_CONTACTSOURCE", "last seen CONTACT");

                    // A contact with several numbers gets a chooser dialog, and the tapped index
                    // picks the number. Otherwise element 0 is used directly. Every entry starts
                    // with one element from doInBackground, though that element can be null.
                    if (user_act.phone.size() > 1) {
                        CharSequence aCS[] = new CharSequence[user_act.phone.size()];
                        aCS = user_act.phone.toArray(aCS);

                        AlertDialog.Builder builder= new AlertDialog.Builder(getActivity());
                        builder.setTitle(getResources().getString(R.string.contact_select_number));
                        builder.setItems(aCS, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Bundle bundle = new Bundle();
                                bundle.putString("name", user_act.name);
                                Log.d("PHOTO","qui ci sta: "+user_act.getTumb_link());
                                bundle.putString("photo", user_act.getTumb_link());
                                bundle.putString("number", user_act.phone.get(which));
                                FragmentManager fm = getActivity().getSupportFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();

                                // Restore preferences
                                if(readABooleanStringSharedPreferences(LOGGED_TUTORIAL_DONE, false)){
                                    fragCD = new FragmentContactDetails();
                                    fragCD.setArguments(bundle);
                                    fragCD.show(ft, "txn_tag");
                                }
                                else{
                                    writeABooleanSharedPreferences(LOGGED_TUTORIAL_DONE, true);
                                    writeABooleanSharedPreferences(POPUP_NEW_VERSION_DONE, true);
                                    FragmentTutorial fragmentTutorial = new FragmentTutorial();
                                    fragmentTutorial.setArguments(bundle);
                                    fragmentTutorial.show(ft, "txn_tag");
                                }
                                dialog.dismiss();

                            }
                        });
                        builder.create().show();

                    } else {

                        Bundle bundle = new Bundle();
                        bundle.putString("name", user_act.name);
                        bundle.putString("number", user_act.phone.get(0));
                        bundle.putString("photo", user_act.getTumb_link());
                        Log.d("PHOTO","qui ci sta: "+user_act.getTumb_link());
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        // Restore preferences
                        if(readABooleanStringSharedPreferences(LOGGED_TUTORIAL_DONE, false)){
                            fragCD = new FragmentContactDetails();
                            fragCD.setArguments(bundle);
                            fragCD.show(ft, "txn_tag");
                        }
                        else{
                            writeABooleanSharedPreferences(LOGGED_TUTORIAL_DONE, true);
                            writeABooleanSharedPreferences(POPUP_NEW_VERSION_DONE, true);
                            FragmentTutorial fragmentTutorial = new FragmentTutorial();
                            fragmentTutorial.setArguments(bundle);
                            fragmentTutorial.show(ft, "txn_tag");
                        }

                    }

                }
            });
            Log.d("SelectUserAdapterRVTAG2", "After setting data ");
            RView.setAdapter(adapter);
            Log.d("SelectUserAdapterRVTAG2", "After setting adapter to recycler view ");

        }

    }

    /**
     * Does nothing before the first load has set adapter. Afterwards it filters, refreshes the
     * list, and shows the empty message when no item matches.
     */
    public void updateList(String newText) {

        if (adapter != null) {
            adapter.filter(newText);
            adapter.notifyDataSetChanged();
            messageNoRecent.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);

        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Closing cursor and destroying view.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (phones != null) {
            phones.close();
        }
    }

    /**
     * Opens the encrypted preferences through getActivity(), so it must only be called while the
     * fragment is attached.
     */
    public Boolean readABooleanStringSharedPreferences(String booleanKey, Boolean defaultValue){
        SharedPreferencesManagerImpl setsh4 = new SharedPreferencesManagerImpl(getActivity());
        SharedPreferences settings4 = setsh4.getEncryptedSharedPreferences();
        return settings4.getBoolean(booleanKey, defaultValue);
    }

    public void writeABooleanSharedPreferences(String booleanKey, boolean value){
        SharedPreferencesManagerImpl setsh4 = new SharedPreferencesManagerImpl(getActivity());
        SharedPreferences.Editor setus = setsh4.getEncryptedSharedPreferences().edit();
        setus.putBoolean(booleanKey, value);
        // commit writes synchronously, so the flag is stored before the tutorial or details dialog
        // is shown.
        setus.commit();
    }
    public void requestContactPermissionMethod(){
        // Requested through the fragment rather than the activity, so the result is delivered to
        // this fragment's onRequestPermissionsResult.
        requestPermissions(PERMISSIONS, PERMISSION_CONTACTS);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("Permission_TAG3","RequestCode in Fragment Contacts: "+Integer.toString(requestCode));
        switch (requestCode) {
            case PERMISSION_CONTACTS: {
                Log.d("Permission_TAG3","Inside permission contact: ");
                if(getContext() == null){
                    Log.d("Permission_TAG3","Not quite as planned: ");
                }
                // The outcome is decided by checking READ_CONTACTS again, not by reading
                // grantResults. If granted, the prompt is hidden and initUI runs again, which
                // starts a new load. If not, the prompt stays visible and the list is hidden.
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    Log.d("SelectUserAdapterRVTAG","Yess boy I have permission WUJUI ");
                    messageNoRecent.setVisibility(View.GONE);
                    permission_button.setVisibility(View.GONE);
                    spin_kit.setVisibility(View.GONE);
                    RView.setVisibility(View.VISIBLE);
                    initUI(v);
                }else{
                    Log.d("SelectUserAdapterRVTAG","This sucks, no perm ");
                    messageNoRecent.setVisibility(View.VISIBLE);
                    permission_button.setVisibility(View.VISIBLE);
                    spin_kit.setVisibility(View.GONE);
                    RView.setVisibility(View.GONE);
                }
                return;


            }

            case PERMISSION_AUDIO: {
                Log.d("Permission_TAG3","Inside permission contact: ");
                // Continues an audio call only if RECORD_AUDIO is now granted and a details dialog
                // has already been opened.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED && getFragCD() != null) {
                    getFragCD().makeAudioCall();
                }
                return;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the permission button is handled. The dialog explains why the permission is needed;
        // OK starts the request and Cancel just closes it.
        if (v.getId() == R.id.request_contact_permission) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getResources().getString(R.string.contacts_permission_extra_message)).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    requestContactPermissionMethod();
                }
            })
                    .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {}
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
}
