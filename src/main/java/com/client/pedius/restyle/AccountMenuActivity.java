/*
 * Shows the account screen and routes taps on its rows to the screens that edit name, email,
 * country, voice gender and password, or to a logout confirmation. onResume decides whether the
 * country row is editable from the stored logged-user JSON, then either starts GetUserDataRestyle
 * or shows a no-connection dialog that closes the screen. setData takes a JSON response or "-1",
 * fills the name, voice and email values and rebuilds the list adapter. The row order built there
 * must match the position switch in onCreate. The static preferences field is shared with the
 * nested logout dialog, which clears the stored login and returns to StartActivity.
 */
package com.client.pedius.restyle;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.client.pedius.CountryListConfirm;
import com.client.pedius.FacebookNativev4;
import com.client.pedius.R;
import com.client.pedius.StartActivity;
import com.client.pedius.analytics.PediusTracker;
import com.client.pedius.connection.ConnectionDetector;
import com.client.pedius.connection.GetUserDataRestyle;
import com.client.pedius.connection.LogoutConnection;
import com.client.pedius.connection.OneSignalSender;
import com.client.pedius.json.UserCredential;
import com.client.pedius.restyle.adapters.SubmenuItemsAdapter;
import com.client.pedius.restyle.db.SubmenuItem;
import com.client.pedius.user_data.LoggedUserData;
import com.client.pedius.util.CommonUtilities;
import com.client.pedius.util.SharedPreferencesManagerImpl;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class AccountMenuActivity extends AppCompatActivity {

	/**
	 * Preference key set to true on logout, alongside the emptied user data.
	 */
	private static final String FIRST_USE = "FIRST_USE_TAG";

	/**
	 * Static so the static nested logout dialog can reach it; whoever reads it first recreates it
	 * when it is null.
	 */
	private static SharedPreferences preferences;
	private SharedPreferences sharedPref_server;

    private RelativeLayout layout_account_info;
    private RelativeLayout layout_account_error;

    private ProgressBar bar;

    private ListView itemListView;

	SubmenuItemsAdapter adapter;

    String[] countries;

	ActionBar actionBar;
	/**
	 * Key of the logged-user JSON read by onResume and getCountryUser; logout stores "" here,
	 * which Gson parses to null, and both readers treat null as no data.
	 */
	public static final String LOGGED_USER_DATA_PREF = "logged_user_data_pref";

    String nameAccount;
    String emailAccount;
    String countryAccount;
    private GetUserDataRestyle gud;

    /**
     * Stays -1 until setData reads the server value, so a gender tap before the data arrives
     * passes -1 to VoiceGenderSelect.
     */
    private int int_gender = -1;
    private String str_gender = "DEFAULT";

    /**
     * Row edit markers: View.VISIBLE makes the email and country rows clickable in the click
     * listener and also goes to the adapter as that row's marker.
     */
    int visibilityEditCountry;
    int visibilityEditEmail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.restyle_activity_account_menu);

		// Assigns the shared static field on every create, so the logout dialog sees the current
		// instance.
		preferences = new SharedPreferencesManagerImpl(this).getEncryptedSharedPreferences();

		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.blue_pedius)));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			actionBar.setElevation(10.0f);
		}

		// Title spans all run from 0 to the full length: bold, italic and 1.1x size on the account
		// menu string.
		SpannableString s = new SpannableString(getResources().getString(R.string.menu_account));
		s.setSpan(new TypefaceSpan("fonts/Roboto-Bold_0.ttf"), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), 0);
		s.setSpan(new StyleSpan(Typeface.ITALIC), 0, s.length(), 0); //set Italic...
		s.setSpan(new RelativeSizeSpan(1.1f), 0, s.length(), 0);
		actionBar.setTitle(s);

		preferences.getString("pref_server_address", "");
        // Confirmed users (value above 0) cannot edit the email; a missing key returns -2 and so
        // leaves editing enabled.
        visibilityEditEmail = (preferences.getInt("user_is_confirmed", -2) > 0) ? View.GONE : View.VISIBLE;
        Log.d("visibilityEditEmail", "dentro account menu activity " + visibilityEditEmail);
        // Starts hidden; onResume recomputes it before the list is built.
        visibilityEditCountry = View.GONE;

        countries = getResources().getStringArray(R.array.country_arrays);

        bar = findViewById(R.id.progressBar);
        bar.setVisibility(View.VISIBLE);

        layout_account_info = findViewById(R.id.layout_account_info);
        layout_account_error = findViewById(R.id.layout_account_error);

        //Creo la lista di items
        itemListView = findViewById(R.id.account_items);

        itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Positions follow the list built in setData: 0 name, 1 email, 2 country, 3 voice
                // gender, then password only for "normal" logins, then logout.
                switch (position) {
                case 0:
                    Intent intent = new Intent(getApplicationContext(),
                            ModifyNameAndSurnameActivity.class);
                    startActivity(intent);
                    break;

                case 1: //modifica mail
                    // The email screen opens only while the edit marker on this row is shown.
                    if (visibilityEditEmail == View.VISIBLE) {
                        Intent intent1 = new Intent(getApplicationContext(),
                                AskConfirmEmail.class);
                        startActivity(intent1);
                    }
                    break;

                case 2: //modifica country
                    // Same rule as the email row: the country screen opens only when the row's
                    // edit marker is VISIBLE.
                    if (visibilityEditCountry == View.VISIBLE) {
                        startActivity(new Intent(AccountMenuActivity.this,
                                CountryListConfirm.class));
                    }
                    break;

                case 3:  //modifica gender
                    Intent intent2 = new Intent(getApplicationContext(),
                            VoiceGenderSelect.class);
                    Bundle b = new Bundle();

                    b.putInt("gender", int_gender);
                    intent2.putExtras(b);
                    startActivity(intent2);
                    break;

                // Position 4 is the password row only for "normal" logins; for other login types
                // that row is absent, logout moves up to 4, and so the else branch shows the
                // logout dialog.
                case 4: //cambia password
                    String typeLogin = preferences.getString(
                            "s_typelogin", "normal");
                    if (typeLogin.equalsIgnoreCase("normal")) {
                        Intent intent5 = new Intent(getApplicationContext(),
                                ChangePasswordActivity.class);
                        startActivity(intent5);
                    } else {
                        DialogFragment newFragment = new logoutDialogFragment();
                        newFragment.show(getSupportFragmentManager(), "Dialog");
                    }
                    break;

                // Only reachable for "normal" logins, where logout is the sixth row.
                case 5: //logout
                    DialogFragment newFragment = new logoutDialogFragment();
                    newFragment.show(getSupportFragmentManager(), "Dialog");
                    break;
                }
            }
        });
	}

	@Override
    protected void onResume() {
        super.onResume();

        // Analytics screen views are sent only for level "1", which is also the default when the
        // key is missing.
        String user_level = readAStringStringSharedPreferences("s_user_level", "1");

        if(user_level.equalsIgnoreCase("1")) {
	        // Get tracker.
	        Tracker t = PediusTracker.getTracker(this);
	        // Set screen name.
	        t.setScreenName("Account");
	        // Send a screen view.
	        t.send(new HitBuilders.AppViewBuilder().build());
		}

        // Both panels stay hidden until setData shows one of them.
        layout_account_error.setVisibility(View.INVISIBLE);
        layout_account_info.setVisibility(View.INVISIBLE);
        Gson gson = new Gson();
        String loggedUserDataString = readAStringStringSharedPreferences(LOGGED_USER_DATA_PREF, "");
        LoggedUserData loggedUserData = gson.fromJson(
                loggedUserDataString, LoggedUserData.class);
        // Accuracy above 100 locks the country row: "150" gives GONE, "100" or "50" give VISIBLE;
        // no stored data or no accuracy also leaves it editable.
        if(loggedUserData != null && loggedUserData.getCountry_accuracy() != null) {
            int acc = Integer.parseInt(loggedUserData.getCountry_accuracy());
            visibilityEditCountry = (acc > 100) ? View.GONE : View.VISIBLE;
        } else {
            visibilityEditCountry = View.VISIBLE;
        }
        // With a connection the fetch is started with this activity; without one, the dialog's ok
        // button also finishes the activity, so the account list is never shown offline.
        if (ConnectionDetector.getInstance(
                AccountMenuActivity.this.getApplicationContext())
                .isConnectingToInternet()) {
            gud = new GetUserDataRestyle();
            gud.execute(this);
        } else {
            AlertDialog.Builder no_connection = new AlertDialog.Builder(this);
            no_connection.setTitle(getString(R.string.error));
            no_connection.setMessage(getString(R.string.error_no_connection));
            no_connection.setNeutralButton("ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    });
            AlertDialog al = no_connection.create();
            al.show();
            // Hides the spinner here because setData will not run on this path.
            bar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reads a string from the shared preferences, recreating the static instance first when it is
     * null.
     */
    public String readAStringStringSharedPreferences(String name, String defaultValue){
        if(preferences == null){
            preferences = new SharedPreferencesManagerImpl(this).getEncryptedSharedPreferences();
        }
        String value = preferences.getString(name, defaultValue);
        return value;
    }

    /**
     * "-1" and any result other than "0" both show the error panel; the list is still rebuilt
     * below, with the name, email and country values left from earlier calls or null.
     */
    public void setData(String data){
		bar.setVisibility(View.GONE);
		Log.d("NEW_API", "data: " + data);

		if(!data.equalsIgnoreCase("-1")){
			Gson gson = new Gson();
			UserCredential uc = gson.fromJson(data, UserCredential.class);
            if(uc.getResult().equalsIgnoreCase("0")) {
                // When both name and surname are empty the row shows the personal-data label
                // instead of a lone space.
                if(uc.getSurname().equalsIgnoreCase("")
                        && uc.getName().equalsIgnoreCase("")) {
                    nameAccount = getResources().getString(
                            R.string.account_personal_data);
                } else {
                    nameAccount = uc.getName() + " " + uc.getSurname();
                }

                int_gender = uc.getGender();

                // -1 means no choice saved: English and Portuguese locales default to the female
                // voice, every other language to the male voice. Values other than -1, 0 and 1
                // keep the previous label, initially "DEFAULT".
                switch (int_gender) {
                    case -1:
                        String lan = CommonUtilities.language;

                        if(lan.equalsIgnoreCase("en") || lan.equalsIgnoreCase("en_GB")
                                || lan.equalsIgnoreCase("en_US") || lan.equalsIgnoreCase("pt_BR") ||
                                lan.equalsIgnoreCase("pt")){
                            str_gender = getResources().getString(R.string.voice_female);
                        } else {
                            str_gender = getResources().getString(R.string.voice_male);
                        }
                        break;
                    case 0:
                        str_gender = getResources().getString(R.string.voice_female);
                        break;
                    case 1:
                        str_gender = getResources().getString(R.string.voice_male);
                        break;
                }

                String lan2 = CommonUtilities.language;
                // Languages starting with "yu" or "zh" always show the female voice, overriding
                // the gender switch above.
                if(lan2.startsWith("yu") || lan2.startsWith("zh")){
                    str_gender = getResources().getString(R.string.voice_female);
                }

                emailAccount = uc.getEmail();

                countryAccount = getCountryUser();

                itemListView.setVisibility(View.VISIBLE);
                layout_account_info.setVisibility(View.VISIBLE);
            } else {
                itemListView.setVisibility(View.VISIBLE);
                layout_account_error.setVisibility(View.VISIBLE);
            }
        } else {
            itemListView.setVisibility(View.VISIBLE);
            layout_account_error.setVisibility(View.VISIBLE);
        }

        String typeLogin = readAStringStringSharedPreferences("s_typelogin", "normal");
        Log.d("TIPO_LOG", "tipo loggin: " + typeLogin);

	    // The name row is always marked editable, unlike the email and country rows, which use the
	    // computed flags.
	    SubmenuItem item0 = new SubmenuItem(getResources().getString(
                R.string.account_personal_data), nameAccount, View.VISIBLE);
		
		SubmenuItem item1 = new SubmenuItem(getResources().getString(
				R.string.email), emailAccount,  visibilityEditEmail);
		
		SubmenuItem item2 = new SubmenuItem(getResources().getString(
                R.string.country), countryAccount,  visibilityEditCountry);
		
		SubmenuItem item4 = new SubmenuItem("", getResources().getString(
				R.string.password), View.VISIBLE);
		
		SubmenuItem item5 = new SubmenuItem(getResources().getString(
				R.string.account_pedius_voice_title), str_gender, View.VISIBLE);
		
		// Logout and password rows carry their text in the second slot with an empty first slot.
		SubmenuItem logoutItem = new SubmenuItem("", getResources().getString(
				R.string.account_logout), View.INVISIBLE);

        SubmenuItem testItem = new SubmenuItem("", "Sei sul Server di test", View.INVISIBLE);

        // A stored "HK" country is displayed as "CHINA-HK", keeping the same edit flag.
        if ("HK".equalsIgnoreCase(countryAccount)) {
            item2 = new SubmenuItem(
                    getResources().getString(R.string.country), "CHINA-HK", visibilityEditCountry);

        }

		// Adding item5 before item4 is what makes voice gender position 3 and password position 4
		// in the click switch; reordering here requires changing onCreate.
		List<SubmenuItem> items = new ArrayList<SubmenuItem>();
		items.add(item0);
		items.add(item1);
		items.add(item2);
        items.add(item5);
		if(typeLogin.equalsIgnoreCase("normal")) {
			items.add(item4);
		}
		items.add(logoutItem);

        adapter = new SubmenuItemsAdapter(items, getApplicationContext());
        itemListView.setAdapter(adapter);
	}

	/**
	 * Parses the same stored JSON as onResume; for example a stored country "_" returns "IT".
	 */
	public String getCountryUser(){
		Gson gson = new Gson();
		LoggedUserData loggedUserData = gson.fromJson(
				readAStringStringSharedPreferences(LOGGED_USER_DATA_PREF, ""),
				LoggedUserData.class);
        String countryCode = loggedUserData != null ? loggedUserData.getCountry() : null;
		// No stored data, and a null, empty or "_" country, all count as no country and fall back to "IT".
		if(countryCode != null
                && !countryCode.equalsIgnoreCase("")
                && !countryCode.equalsIgnoreCase("_")){
            return countryCode;
		}

		return "IT";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.restyle_account_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		// The settings item is consumed with no action.
		if (id == R.id.action_settings) {
			return true;
		}
		switch (item.getItemId()) {
		// The up arrow behaves exactly like the back button.
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// CLEAR_TOP brings back an existing ChooseContactRestyle and drops activities above it;
		// super then finishes this screen.
		Intent intent = new Intent(getApplicationContext(),
				ChooseContactRestyle.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		super.onBackPressed();
	}

	/**
	 * Any failure in the Facebook logout is swallowed, so the rest of the logout sequence still
	 * runs.
	 */
	public static void logOutFromFacebook(Context context) {
		try {
			FacebookNativev4.Logout(context);
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Confirmation dialog for logout; the negative button only closes it, and the positive button
	 * runs the full sign-out sequence.
	 */
	public static class logoutDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getResources().getString(R.string.account_logout_message))
			.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					OneSignalSender oss = new OneSignalSender();
					oss.logout(getActivity().getApplicationContext());
					if(preferences == null)
						preferences = new SharedPreferencesManagerImpl(getActivity().getApplicationContext()).getEncryptedSharedPreferences();
					// commit writes synchronously, so the cleared credentials and the "none" login
					// type are stored before the screens below restart.
					preferences
					.edit().putBoolean("s_remeber", false).putString("s_username", null)
					.putString("s_password", null).putString("s_google_token", "")
					.putString("s_facebook_token", "").putString("s_typelogin", "none")
					.commit();

					// Read after the clear above, which leaves this key untouched, so the token is
					// still available for the server logout call.
					String refresh_token = preferences.getString("s_refreshToken","");

					logOutFromFacebook(getActivity().getApplicationContext());

					// Clearing User Data Login Info
					SharedPreferences.Editor editor = preferences.edit();
					// Empties the logged-user JSON and sets FIRST_USE; apply writes
					// asynchronously, unlike the commit above.
					editor.putString(LOGGED_USER_DATA_PREF, "");
					editor.putBoolean(FIRST_USE, true);
					editor.apply();

					LogoutConnection lc = new LogoutConnection();
					lc.execute(getActivity().getApplicationContext(), refresh_token);

					Log.d("CSL_TAG", "esco da log");
					// Finishes both this screen and the contact screen before opening
					// StartActivity, so back navigation does not return to the logged-in screens.
					getActivity().finish();
					ChooseContactRestyle.finishChooseContactActivity();
					Intent intent1 = new Intent(getActivity().getApplicationContext(),
							StartActivity.class);
					intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent1);
				}
			})
			.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// User cancelled the dialog
				}
			});
			return builder.create();
		}
	}

}
