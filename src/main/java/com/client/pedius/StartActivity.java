/*
 * Splash entry point that prepares app-wide settings and then hands off to a login or intro
 * screen. In onCreate it asks Firebase for a dynamic link and stores it under DEEP_LINK when one
 * arrives, resets two flags in encrypted preferences, and reads the build type into static fields
 * that other classes read. It then styles the window and action bar, and calls
 * check_perform_update before autoLogin, so the version and server address are stored before any
 * login activity starts. The activity finishes in both outcomes, and onStart and onStop pair a
 * Firebase user-action start and end.
 */
package com.client.pedius;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;

import com.client.pedius.analytics.SenderAnalyticManager;
import com.client.pedius.util.CommonUtilities;
import com.client.pedius.util.SharedPreferencesManagerImpl;
import com.facebook.FacebookSdk;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.Indexable;
import com.google.firebase.appindexing.builders.Actions;
import com.google.firebase.appindexing.builders.Indexables;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

public class StartActivity extends PediusBaseActivity {

	public SharedPreferences preferences;
	/**
	 * Both are assigned only in onCreate, so they stay null until a StartActivity has been created
	 * in this process.
	 */
	public static String USER_PROFILE_LINK,DEBUG_TYPE_VALUE;
	private static StartActivity instance;
	SharedPreferencesManagerImpl sharedPreferencesManager;

	/**
	 * Returns the R.string.type_value text read in onCreate, or null if onCreate has not run yet.
	 */
	public static String sendDEBUG_TYPE(){
		return DEBUG_TYPE_VALUE;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		Log.d("STANDARD_LOG_DEEP","START ACTIVITY ON CREATE GENERICA ");
		// The result arrives asynchronously, usually after this activity has finished and stopped,
		// so the listeners are not bound to it and the link is still saved.
		FirebaseDynamicLinks.getInstance()
				.getDynamicLink(getIntent())
				.addOnSuccessListener(new OnSuccessListener<PendingDynamicLinkData>() {
					@Override
					public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
						// Get deep link from result (may be null if no link is found)
						Log.d("STANDARD_LOG_DEEP","START ACTIVITY gli arriva il link ");
						// Firebase delivers null when the intent carries no link, so nothing is
						// written and any DEEP_LINK saved earlier is kept.
						if (pendingDynamicLinkData != null) {
							Uri deepLink = pendingDynamicLinkData.getLink();

							Log.d("STANDARD_LOG_DEEP","START ACTIVITY salva il link " + deepLink.toString());
							writeAStringSharedPreferences("DEEP_LINK", deepLink.toString());
						}
					}
				})
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						Log.d("TEST_LINK_DEEP", "getDynamicLink:onFailure", e);
					}
				});

		// autoLogin and check_perform_update create preferences only if this field is null, so on
		// this path they reuse this instance.
		preferences = new SharedPreferencesManagerImpl(getApplicationContext()).getEncryptedSharedPreferences();


		SharedPreferences.Editor editor = preferences.edit();
		// commit writes synchronously, and the read on the next line defaults to true, so the log
		// prints false only when the write took effect; the same editor is reused for the next
		// flag.
		editor.putBoolean("load_contact_is_running", false).commit();
		Log.d("TESTTTTTTT encrypt sha",preferences.getBoolean("load_contact_is_running", true)+"");

		editor.putBoolean("logged_tutorial_done", true).commit();


		// check_perform_update compares this value to pick the server address, so it must be
		// assigned before that call.
		DEBUG_TYPE_VALUE = getResources().getString(
				R.string.type_value);

		Log.d("DEBUG_TYPE_VALUE","eccolo "+DEBUG_TYPE_VALUE);
		// The match is exact and case-sensitive: only "APP" initializes the Facebook SDK and gets
		// the app profile link, while any other value, such as "TEST", gets the dev link.
		if(DEBUG_TYPE_VALUE.equals("APP")){
			Log.d("DEBUG_TYPE_TAG","IM APP version bro! "+DEBUG_TYPE_VALUE);
			FacebookSdk.sdkInitialize(getApplicationContext());
			USER_PROFILE_LINK= CommonUtilities.USER_PROFILE_LINK_APP;
		}
		else {
			Log.d("DEBUG_TYPE_TAG","IM DEV version bro! "+DEBUG_TYPE_VALUE);
			USER_PROFILE_LINK= CommonUtilities.USER_PROFILE_LINK_DEV;
		}

		// setStatusBarColor needs API 21, and the added flag is required for the window to paint
		// the status bar with that color.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();

// let the window draw the system bar backgrounds:
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

// finally change the color
			window.setStatusBarColor(getResources().getColor(R.color.blue_pedius_dark));
		}


		// The theme must provide an action bar; otherwise actionBar is null and the calls below throw.
		ActionBar actionBar=getSupportActionBar();

		Drawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.blue_pedius));
		actionBar.setBackgroundDrawable(colorDrawable);
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
			actionBar.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp));
		actionBar.setDisplayHomeAsUpEnabled(true);
		Drawable colorDrawable2 = new ColorDrawable(getResources().getColor(R.color.blue_pedius));
		actionBar.setBackgroundDrawable(colorDrawable2);

		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
			actionBar.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_arrow_back_white_24dp));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);

		// Every span covers the whole title, from 0 to its length; RelativeSizeSpan 1.2f draws it
		// 20% larger than the action bar's default title size.
		SpannableString s = new SpannableString(this.getResources().getString(R.string.app_name_pedius));
		s.setSpan(new TypefaceSpan("fonts/Roboto-Bold_0.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		s.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, s.length(), 0);
		s.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), 0, s.length(), 0);

		s.setSpan(new RelativeSizeSpan(1.2f), 0, s.length(), 0);

// Update the action bar title with the TypefaceSpan instance
		actionBar.setTitle(s);

		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.blue_pedius)));


		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
			actionBar.setElevation(10f);

		if (getIntent()!=null){
			Bundle b = getIntent().getExtras();

			if (b!=null && b.keySet()!=null) {
				Log.d("MyFirebaseIIDService","INIT EXTRA");
				for (String key : b.keySet()) {
					b.get(key);
				}
				Log.d("MyFirebaseIIDService","END EXTRA");
			}
		}
		else Log.d("MyFirebaseIIDService","NO EXTRA");

		// Runs before autoLogin so that a login screen started there already finds the current
		// version and server address in preferences.
		check_perform_update();


		// Kept so finish_activity can close this activity from static code elsewhere.
		instance = this;


		// Both branches finish this activity; they differ only in whether the intro slide screen
		// is started.
		if (!autoLogin()){
			Intent i = new Intent(this,ScreenSlideActivity.class);
			startActivity(i);
			this.finish();
		}
		else {
			this.finish();
		}



		// finish only requests closing, so onCreate continues and the language is still applied.
		setLanguage();

    }

	/**
	 * Does nothing if no StartActivity has been created in this process.
	 */
	public static void finish_activity(){
		if(instance != null)
			instance.finish();
	}

	// Starts the remembered login screen; returns false when there is none
	private boolean autoLogin() {

		boolean is_logged = false;

		if (preferences == null){
			preferences = new SharedPreferencesManagerImpl(getApplicationContext()).getEncryptedSharedPreferences();
		}
		boolean re = preferences.getBoolean("s_remeber", false);
		String type_sign = preferences.getString("s_typelogin", "none");
		Log.d("dai",re+" "+type_sign);
		// Needs s_remeber to be true and a stored type other than "none". Matching ignores case,
		// so "Google" opens GoogleNativeLogin, while an unlisted type such as "twitter" starts
		// nothing and returns false, which sends onCreate to the slide screen.
		if (re && !type_sign.equalsIgnoreCase("none")) {
			if(type_sign.equalsIgnoreCase("normal")) {
				Intent i = new Intent(this, Login.class);
				startActivity(i);
				is_logged = true;
			}
			else if(type_sign.equalsIgnoreCase("google")) {
				
				Intent i = new Intent(this,GoogleNativeLogin.class);
				startActivity(i);
				is_logged = true;
			}else if(type_sign.equalsIgnoreCase("facebook")) {
				Intent i = new Intent(this,FacebookNativev4.class);
				startActivity(i);
				is_logged = true;
			}
			else if(type_sign.equalsIgnoreCase("ImeiSpecial")) {
				Intent i = new Intent(this,ImeiLogin.class);
				startActivity(i);
				is_logged = true;
			}
		}
		return is_logged;
	}

	private void check_perform_update(){
		if (preferences == null){
			preferences = new SharedPreferencesManagerImpl(getApplicationContext()).getEncryptedSharedPreferences();
		}

		// The previous version is read before being overwritten, and "0" on a first run, so
		// sendIsFirstRun sees the old value rather than the current one.
		String lastVER = preferences.getString("sh_version", "0");
		SenderAnalyticManager man = new SenderAnalyticManager(getApplicationContext());
		man.sendIsFirstRun(lastVER); 


		PackageInfo pInfo = null;
		try {
			// A flags value of 0 asks only for basic package data, which is enough for
			// versionName.
			pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		String current_version = pInfo.versionName;

		// The version and the build-specific server address are rewritten on every launch. Any
		// type value other than APP, TEST or MOON falls through to the last address.
		preferences.edit().putString("sh_version", current_version).commit();


		//scelgo il server in base al tipo di build
		if(StartActivity.DEBUG_TYPE_VALUE.equals("APP"))
			preferences.edit().putString("pref_server_address", "https://app.service.example:443/core/ws/").commit();
		else if(StartActivity.DEBUG_TYPE_VALUE.equals("TEST"))
			preferences.edit().putString("pref_server_address", "https://test.service.example:443/core/ws/").commit();
		else if(StartActivity.DEBUG_TYPE_VALUE.equals("MOON"))
			preferences.edit().putString("pref_server_address", "https://moon.service.example:443/core/ws/").commit();
		else preferences.edit().putString("pref_server_address", "https://denver.service.example:443/core/ws/").commit();
	}

	/**
	 * onStart and onStop each build a new action with the same title and URL, so the end call
	 * matches the earlier start.
	 */
	public Action getAction() {
		return Actions.newView("Start Page", "android-app://com.client.pedius/http/host/path");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The index entry is pushed again each time the activity becomes visible.
		Indexable pageToIndex = Indexables.noteDigitalDocumentBuilder()
				.setUrl("http://www.service.example/en/home/")
				.setName("CallRelay")
				.setText("Phone calls for the deaf")
				.setImage("https://www.service.example/images/logo.png")
				.build();
		FirebaseAppIndex.getInstance().update(pageToIndex);
		FirebaseUserActions.getInstance().start(getAction());
	}

	@Override
	protected void onStop() {
		// Ends the action before super.onStop, closing the one started in onStart.
		FirebaseUserActions.getInstance().end(getAction());
		super.onStop();
	}

}
