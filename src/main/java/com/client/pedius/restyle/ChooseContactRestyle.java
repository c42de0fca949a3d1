package com.client.pedius.restyle;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.client.pedius.FacebookNativev4;
import com.client.pedius.FirebaseGetter;
import com.client.pedius.R;
import com.client.pedius.ServiceNew;
import com.client.pedius.StartActivity;
import com.client.pedius.TelecomFieldSuperclass;
import com.client.pedius.analytics.CallParamsUtil;
import com.client.pedius.businesses.Business;
import com.client.pedius.businesses.BusinessesDbManager;
import com.client.pedius.connection.CompanyHttpRequest;
import com.client.pedius.connection.LogoutConnection;
import com.client.pedius.connection.OkHttpRequest;
import com.client.pedius.connection.OnTaskCompletedPedius;
import com.client.pedius.connection.OneSignalSender;
import com.client.pedius.connection.RestyleGetCreditInfo;
import com.client.pedius.fcm.FcmManager;
import com.client.pedius.ivr_v2.Start_Ivr;
import com.client.pedius.json.Credit;
import com.client.pedius.restyle.adapters.CountryListArrayAdapter;
import com.client.pedius.restyle.db.Country;
import com.client.pedius.restyle.db.SelectUser;
import com.client.pedius.user_data.LoggedUserData;
import com.client.pedius.util.AndroidID;
import com.client.pedius.util.CommonUtilities;
import com.client.pedius.util.CompanyStatusSingleton;
import com.client.pedius.util.SharedPreferencesManagerImpl;
import com.client.pedius.util.Utilities;
import com.facebook.FacebookSdk;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Implements the drawer callbacks, the OnTaskCompletedPedius callback used by the company-status
 * request, the search-query callbacks, and the click listener for the keypad container.
 */
public class ChooseContactRestyle extends AppCompatActivity implements
        NavigationDrawerFragment.NavigationDrawerCallbacks, OnTaskCompletedPedius, SearchView.OnQueryTextListener, View.OnClickListener {


    /**
     * Preference key. While true, showMin may still show its one-time unlimited-minutes popup;
     * showMin clears it, and the privacy-refusal logout sets it back to true.
     */
    private static final String FIRST_USE = "FIRST_USE_TAG";
    /**
     * Asset paths for the three typefaces loaded in onCreate. font_normal uses
     * DEFAULT_ITALIC_FONT_FILENAME, font_bold uses the bold file, and font_italic uses
     * DEFAULT_BOLD_ITALIC_FONT_FILENAME. The action-bar title also names the bold file in a
     * TypefaceSpan.
     */
    public static final String DEFAULT_ITALIC_FONT_FILENAME = "fonts/Roboto-Light_0.ttf";
    public static final String DEFAULT_BOLD_FONT_FILENAME = "fonts/Roboto-Bold_0.ttf";
    public static final String DEFAULT_BOLD_ITALIC_FONT_FILENAME = "fonts/ROBOTO-CONDENSEDITALIC.TTF";
    /**
     * Preference flags. onCreate sets POPUP_NEW_VERSION_DONE when neither flag is set, and the
     * keypad sets both on its first call. LOGGED_TUTORIAL_DONE decides whether the tutorial or the
     * contact-details dialog opens.
     */
    public static final String POPUP_NEW_VERSION_DONE = "popup_new_version_done";
    public static final String LOGGED_TUTORIAL_DONE = "logged_tutorial_done";
    /**
     * Runtime-permission request codes; onRequestPermissionsResult routes each one to the fragment
     * or action that asked for it. This class itself requests only PERMISSION_CONTACTS_ADD.
     */
    private final int PERMISSION_CONTACTS = 900;
    /**
     * Intent extra that, when present and true, makes onCreate open the recents page. It is a
     * mutable static rather than a constant.
     */
    public static String EXTRA_FROM_INCOMING_CALL = "back_from_incoming_call";

    private final int PERMISSION_CONTACTS_ADD = 907;

    private final int PERMISSION_CAMERA = 901;

    private final int PERMISSION_AUDIO = 902;

    /**
     * Requested together when the add-contact item is tapped without READ_CONTACTS. The result is
     * judged on READ_CONTACTS alone, so the other entries being refused does not block adding a
     * contact.
     */
    private final String[] PERMISSIONS = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Found by id in onCreate. It must exist before onCreateOptionsMenu and onBackPressed run,
     * since both call isDrawerOpen on it without a null check.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;

    private CharSequence mTitle;
    /**
     * Set to true only when the user confirms the quit dialog in onBackPressed.
     */
    protected boolean exitBoolean;
    /**
     * cookie comes from the launch extras or, in onResume, from the stored COOKIE preference.
     * minutesValue caches the unlimited-credit title from showMin, so a rebuilt menu shows it at
     * once.
     */
    String cookie, minutesValue = "";
    int mStatusCode;

    ViewPager pager;
    FragmentPagerAdapter adapter;
    TabLayout indicator;

    /**
     * Page indexes shared by HomeAdapter, the tab listener and the opening-page choice in
     * onCreate; they must match the order of the three fragments.
     */
    private final static int RECENTS_POSITION = 0;

    private final static int CONTACTS_POSITION = 1;
    private final static int SERVICES_POSITION = 2;
    private SearchView mSearchView;
    /**
     * Set in onCreate. finishChooseContactActivity finishes whichever instance ran onCreate last.
     */
    private static ChooseContactRestyle instance;
    /**
     * Index into the keypad's reordered country lists; -1 means nothing has been chosen yet.
     * Because it is static, a choice survives dismissing and reopening the keypad.
     */
    static int spinnerPosition = -1;
    /**
     * Static so the static NumericKeypadFragment can style its digit buttons with font_italic. All
     * three are null until onCreate has run.
     */
    static Typeface font_bold;
    static Typeface font_italic;
    Typeface font_normal;

    //Fragments
    FragmentRecents fragmentRecents = new FragmentRecents();
    /**
     * Together with fragmentRecents above, these are the single instances handed out by
     * HomeAdapter. Search, permission results and the keypad target them directly.
     */
    FragmentContacts fragmentContacts = new FragmentContacts();
    FragmentServices fragmentServices = new FragmentServices();

    /**
     * Hold the last tutorial and contact-details dialogs shown; each is replaced whenever a new
     * one opens.
     */
    static FragmentTutorial frag1;
    static FragmentContactDetails frag;

    /**
     * Relies on instance having been set in onCreate; called before then, it throws
     * NullPointerException.
     */
    public static void finishChooseContactActivity() {
        instance.finish();
    }

    /**
     * Tab titles filled from resources in onCreate and read by HomeAdapter.getPageTitle.
     */
    private static String recents = "", contacts = "", services = "";
    /**
     * Name and number of the contact most recently saved from the keypad through ContactAdder.
     * startContactDetail reuses the name when the typed number matches.
     */
    public static String nameNewContact = "";
    public static String numberNewContact = "";

    ActionBar actionBar;
    private LinearLayout keyboard;
    private SharedPreferences preferences;
    /**
     * Application context saved in onCreate; the privacy-refusal logout passes it to the OneSignal
     * and Facebook logout calls.
     */
    static Context context;

    public static String getNameNewContact() {

        return nameNewContact;
    }

    public static void setNameNewContact(String nameNewContact) {
        ChooseContactRestyle.nameNewContact = nameNewContact;
    }

    public static String getNumberNewContact() {

        return numberNewContact;
    }

    /**
     * Contacts the keypad matches typed numbers against. It stays null until setListOfContacts is
     * called, and in that case no contact name is looked up.
     */
    public static ArrayList<SelectUser> selectUsers;

    public static ArrayList<SelectUser> getListOfContacts() {
        return selectUsers;
    }

    public static void setListOfContacts(ArrayList<SelectUser> listOfContacts) {
        // Stores a new ArrayList copy, so later adds or removes on the caller's list do not reach
        // selectUsers. A null argument throws NullPointerException.
        ChooseContactRestyle.selectUsers = new ArrayList<>(listOfContacts);
    }

    /**
     * Support FragmentManager kept so onActivityResult can show FragmentContactDetails.
     */
    private FragmentManager prev;
    /**
     * Menu items set in onCreateOptionsMenu. They are null until the menu is built, which showMin
     * and showErrMin check for.
     */
    MenuItem addContact;

    MenuItem minutes;

    public FragmentManager getPrev() {
        return prev;
    }

    /**
     * Order matters. Preferences load first because the privacy check, the server-address check
     * and the tutorial flags read them. instance, the tab titles and the fonts are set before the
     * pager and drawer are built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.restyle_activity_choose_contact);


        Log.d("STANDARD_LOG_DEEP", "CHOOSE_CONTACT_RESTYLE ON CREATE DI CHOOSE CONTACT RESTYLE ");
        preferences = new SharedPreferencesManagerImpl(getApplicationContext()).getEncryptedSharedPreferences();

        SharedPreferences.Editor edit_preferences = preferences.edit();
        // Clears any pending incoming-call flag each time the home screen is created.
        edit_preferences.putBoolean("NEW_INCOMING_CALL", false);
        edit_preferences.apply();

        // Copies the device's Settings.Secure.ANDROID_ID into the AndroidID singleton.
        String android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);

        AndroidID androidID = AndroidID.getInstance();
        androidID.setAndroid_id(android_id);

        FacebookSdk.setAutoLogAppEventsEnabled(true);

        prev = getSupportFragmentManager();

        Bundle extras = getIntent().getExtras();


        String url_privacy = null;
        // The Italian page is chosen only when CommonUtilities.language equals it_IT, ignoring
        // case; any other value, including an empty one, gives the English page.
        if(CommonUtilities.language.equalsIgnoreCase("it_IT"))
            url_privacy = "https://www.pedius.org/privacy_it.html";
        else
            url_privacy = "https://www.pedius.org/privacy_en.html";


        // When the stored must_accept_privacy_policy flag is true, TacWebView opens for a result
        // with the link and a SERVICE_ID of -1. onActivityResult clears the flag whatever the
        // answer.
        if (readABooleanStringSharedPreferences("must_accept_privacy_policy",false)) {
            Intent intentPP = new Intent(this, TacWebView.class);
            intentPP.putExtra("TAC_LINK", url_privacy);
            intentPP.putExtra("SERVICE_ID", -1);
            startActivityForResult(intentPP, ACCEPT_NEW_PRIVACY_POLICY);
        }

        // A cookie in the launch extras starts CompanyHttpRequest with this activity passed in,
        // and onTaskCompletedPedius then stores the cookie and the company status. Without it,
        // cookie stays null until onResume reads the stored value.
        if (extras != null && extras.get("cookie") != null) {

            cookie = extras.get("cookie").toString();
            new CompanyHttpRequest(this, this, cookie).execute();

        }

        // Any server address other than the fixed one, including an unset preference, gets the
        // status bar color resource. The window-flag calls need API 21 or later.
        if(!preferences.getString("pref_server_address","").equalsIgnoreCase("https://app.service.example:443/core/ws/"))
        {
            Window window = this.getWindow();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // color the status bar when not on the production server
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(getResources().getColor(R.color.orange_pedius));
            }
        }


        // finishChooseContactActivity finishes whichever instance assigned this last.
        instance = this;
        recents = getResources().getString(R.string.home_latest_call_tab);
        contacts = getResources().getString(R.string.home_contacts_tab);
        services = getResources().getString(R.string.home_services_tab);
        font_bold = Typeface.createFromAsset(getApplicationContext().getAssets(), DEFAULT_BOLD_FONT_FILENAME);
        font_normal = Typeface.createFromAsset(getApplicationContext().getAssets(), DEFAULT_ITALIC_FONT_FILENAME);
        font_italic = Typeface.createFromAsset(getApplicationContext().getAssets(), DEFAULT_BOLD_ITALIC_FONT_FILENAME);

        createActionBar();

        // FragmentPagerAdapter over the three fragment fields. The tab listener below and the
        // TabLayoutOnPageChangeListener keep the pager and the TabLayout in step in both
        // directions.
        adapter = new HomeAdapter(getSupportFragmentManager());

        pager = findViewById(R.id.pager);
        pager.setAdapter(adapter);

        indicator = findViewById(R.id.indicator);

        indicator.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Moves the pager to the tapped tab; a position outside the three pages is
                // ignored.
                int pos = tab.getPosition();
                switch (pos) {
                    case RECENTS_POSITION:
                        pager.setCurrentItem(RECENTS_POSITION);

                        break;
                    case CONTACTS_POSITION:
                        pager.setCurrentItem(CONTACTS_POSITION);
                        break;
                    case SERVICES_POSITION:
                        pager.setCurrentItem(SERVICES_POSITION);
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // The reverse link: swiping the pager selects the matching tab.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(indicator));

        Intent myIntent = getIntent();
        // Either extra must be present and true to open on recents; every other launch opens on
        // contacts.
        if (myIntent.hasExtra("from_missed_call_notification") && myIntent.getBooleanExtra("from_missed_call_notification", false)) {
            pager.setCurrentItem(RECENTS_POSITION);
        } else if (myIntent.hasExtra(EXTRA_FROM_INCOMING_CALL) && myIntent.getBooleanExtra(EXTRA_FROM_INCOMING_CALL, false)) {
            pager.setCurrentItem(RECENTS_POSITION);
        } else {
            pager.setCurrentItem(CONTACTS_POSITION);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            indicator.setElevation(10);
        }

        mTitle = getTitle();
        context = getApplicationContext();
        // The drawer fragment comes from the layout, so setUp must follow setContentView. The
        // drawer starts closed.
        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
        mNavigationDrawerFragment.close();


        ImageButton mibutton = findViewById(R.id.buttonToCall);

        // Tapping the bottom container opens the keypad dialog through onClick.
        keyboard = findViewById(R.id.containerButtonToCall);

        keyboard.setOnClickListener(this);

        boolean log_tuto = preferences.getBoolean(LOGGED_TUTORIAL_DONE,false);
        boolean done = preferences.getBoolean(POPUP_NEW_VERSION_DONE,false);

        // A user with neither flag set gets POPUP_NEW_VERSION_DONE stored as true, through the
        // Boolean overload of writeAStringSharedPreferences, and committed at once.
        if (!preferences.getBoolean(LOGGED_TUTORIAL_DONE,false)
                && !preferences.getBoolean(POPUP_NEW_VERSION_DONE,false)) {
            writeAStringSharedPreferences(POPUP_NEW_VERSION_DONE, true);
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // A non-empty stored DEEP_LINK is passed to FirebaseGetter.serviceDeepLink; a missing key
        // returns the "" default and nothing happens.
        String deep_link = readAStringStringSharedPreferences("DEEP_LINK", "");

        if (deep_link != null) {

            if (!deep_link.equalsIgnoreCase("")) {
                FirebaseGetter getter = new FirebaseGetter(this);
                getter.serviceDeepLink(deep_link);
            }
        }
    }


    /**
     * Shows the new-version popup unless the default locale string is zh_CN or contains "zh" or
     * "CN". For example, zh_TW and en_CN both skip it, while it_IT shows it.
     */
    private void showDialog() {

        if(!Locale.getDefault().toString().equalsIgnoreCase("zh_CN") && !Locale.getDefault().toString().contains("zh") && !Locale.getDefault().toString().contains("CN")) {

            final ViewDialog alert = new ViewDialog();
            alert.showDialog(this, getResources().getString(R.string.popup_new_version_4_description));

        }
    }

    /**
     * Must run after setContentView, since getSupportActionBar is used without a null check. The
     * app-name title gets bold, italic and 1.2× size spans over its whole length.
     */
    public void createActionBar() {
        actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.restyle_ic_drawer);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.blue_pedius)));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionBar.setElevation(0);
        }
        SpannableString s = new SpannableString(getResources().getString(R.string.app_name_pedius));
        s.setSpan(new TypefaceSpan(DEFAULT_BOLD_FONT_FILENAME), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), 0);
        s.setSpan(new StyleSpan(Typeface.ITALIC), 0, s.length(), 0);
        s.setSpan(new RelativeSizeSpan(1.2f), 0, s.length(), 0);
        actionBar.setTitle(s);

    }

    /**
     * Only the keypad container is handled. Each tap creates a new NumericKeypadFragment, gives it
     * this activity through setAct, and shows it as a dialog tagged txn_tag.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.containerButtonToCall:
                FragmentTransaction fragmentTransactionRecent = getSupportFragmentManager().beginTransaction();
                NumericKeypadFragment keypadFragment = new NumericKeypadFragment();
                keypadFragment.setAct(this);
                keypadFragment.show(fragmentTransactionRecent, "txn_tag");
                break;

        }
    }

    /**
     * Handles two request codes. Code 2 comes from addContact, whose ContactAdder result opens
     * FragmentContactDetails with the saved name and number. ACCEPT_NEW_PRIVACY_POLICY comes from
     * the TacWebView launched in onCreate.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bundle bundle = new Bundle();
        // Only RESULT_OK is acted on. data is read without a null check, so the ContactAdder
        // result must carry an intent.
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                String name = data.getStringExtra("result");
                String number = data.getStringExtra("number");
                bundle.putString("name", name);
                bundle.putString("number", number);
                frag = new FragmentContactDetails();
                frag.setArguments(bundle);
                frag.show(prev, "dialog");
            }

        } else if (requestCode == ACCEPT_NEW_PRIVACY_POLICY) {

            // Cleared before the answer is checked, so onCreate does not force the policy screen
            // again whether or not it was accepted.
            writeABooleanSharedPreferences("must_accept_privacy_policy",false);

            if (requestCode == ACCEPT_NEW_PRIVACY_POLICY) {
                Log.d("ChooseContactRestyle" , "arriva request code: " + requestCode + " resultCode: " + resultCode);

                // Accepted terms lead to posting the cookie to acceptPrivacyPolicy, and those
                // callbacks only log. Any other result logs the user out.
                if(resultCode==TacWebView.RESULT_ACCEPTED) {
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("cookie", cookie);
                    // The body is a JSON object with one property, cookie, taken from the cookie
                    // field. Both HTTP callbacks only log, so the screen does not wait for the
                    // server.
                    RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());


                    Log.d("ChooseContactRestyle", "DOVREI INVIARE :" + body.toString());

                    new OkHttpRequest().callPOST(StartActivity.USER_PROFILE_LINK + "acceptPrivacyPolicy", body, new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.d("ChooseContactRestyle", "ERRORE " + e.toString());

                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            Log.d("ChooseContactRestyle", "response : " + response.toString());
                        }
                    });
                }else{

                    // Refusal path: log out of OneSignal, clear stored login data, log out of
                    // Facebook, reset the user data, tell the server, then return to
                    // StartActivity.
                    if (preferences == null)
                        preferences = new SharedPreferencesManagerImpl(getApplicationContext()).getEncryptedSharedPreferences();

                    new OneSignalSender().logout(context);

                    // The refresh token is read before the edit below sets it to null, because it
                    // is passed to LogoutConnection after the credentials are cleared.
                    String refreshTokenVar = preferences.getString("s_refreshToken","");

                    // commit writes synchronously, so the cleared login fields are stored before
                    // the activity finishes.
                    preferences.edit().putBoolean("s_remeber", false).putString("s_username", null).putString("s_password", null)
                            .putString("s_refreshToken", null).putString( "s_google_token", "" )
                            .putString( "s_facebook_token", "" ).putString("s_typelogin","none").commit();

                    writeABooleanSharedPreferences("must_accept_privacy_policy",false);

                    // Any exception from the Facebook logout is ignored so the remaining logout
                    // steps still run.
                    try {
                        FacebookNativev4.Logout(context);
                    }catch(Exception e)
                    {}

                    SharedPreferences.Editor edit_preferences = preferences.edit();
                    edit_preferences.putString("logged_user_data_pref", "");
                    // FIRST_USE set back to true lets showMin's one-time unlimited-minutes popup
                    // appear again.
                    edit_preferences.putBoolean(FIRST_USE,true);
                    edit_preferences.apply();

                    new LogoutConnection().execute(getApplicationContext(),refreshTokenVar);

                    Log.d("CSL_TAG","esco da log");
                    // finish ends this activity, and finishChooseContactActivity ends whichever
                    // instance ran onCreate last. FLAG_ACTIVITY_CLEAR_TOP then brings
                    // StartActivity to the top, removing activities above it if it is already in
                    // the task.
                    finish();
                    finishChooseContactActivity();

                    Intent i = new Intent(getApplicationContext(), StartActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);

                }

            }

        }


    }


    /**
     * Non-cancelable popup whose single button only dismisses it; showDialog uses it for the
     * new-version message.
     */
    public class ViewDialog {

        public void showDialog(Activity activity, String msg){
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.dialog_new_version);

            TextView text = dialog.findViewById(R.id.text_dialog);
            text.setText(msg);

            Button dialogButton = dialog.findViewById(R.id.btn_dialog);
            dialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();

        }
    }

    /**
     * onPause and onDestroy only log; no state is saved or released in them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d("STATE_INC", "onPause");
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d("STATE_INC", "onDestroy");

    }

    /**
     * Each resume refreshes the FCM registration id, lets OneSignal show notifications, and closes
     * the drawer. If the intent gave no cookie, it loads the stored COOKIE, which is null when
     * absent. super.onResume runs last.
     */
    @Override
    protected void onResume() {
        new FcmManager(getApplicationContext()).getRegId(null);


        new OneSignalSender().showNotificationAfterOpen(this);


        Intent myIntent = getIntent();
        Bundle extras = myIntent.getExtras();
        if ((mNavigationDrawerFragment != null)) {
            mNavigationDrawerFragment.close();
        }
        if (cookie == null) {
            // mi viene mandato dalle preference il cookie
            cookie = readAStringStringSharedPreferences("COOKIE", null);
        }

        super.onResume();
    }


    /**
     * Turns a Credit into the menu title and two stored strings, CREDIT_AV and CREDIT_AV_NUMBER.
     * An unlimited credit shows the infinity sign plus the minutes label; otherwise free and
     * premium minutes are summed. A NumberFormatException leaves both stored values at "--".
     */
    public void showMin(Credit credit) {

        String creditAvV = "--";
        String creditAvNumber = "--";
        String minString = this.getString(R.string.credit_min);

        try{
            Log.d("CSL_TAG","My credit " + credit.toString());



            // The popup needs unlimited equal to "1", type CSL and FIRST_USE still true. It then
            // clears FIRST_USE, so the popup shows only once.
            if (credit.getUnlimited().equals("1")) {

                    if (credit.getUnlimitedType().equals("CSL")) {

                        Boolean firstUse = readABooleanStringSharedPreferences(FIRST_USE,true);
                        Log.d("CSL_TAG","First use: " + firstUse);
                        if(firstUse){
                            //FIRST USE DEI MINUTES ILLIMITATI CSL

                            writeABooleanSharedPreferences(FIRST_USE,false);

                            // Keeps only the text before the first space of the expiration value.
                            String data = credit.getUnlimited_expiration().split(" ")[0];

                            // For zh_HK, a value A-B-C becomes A plus the year string, B plus the
                            // month string, and C plus the day string. The value must have at
                            // least three dash-separated parts.
                            if(CommonUtilities.language.equalsIgnoreCase("zh_HK")) {

                                String[] tokens = data.split("-");
                                data = tokens[0] + getResources().getString(R.string.year) +
                                        tokens[1] + getResources().getString(R.string.month) +
                                        tokens[2] + getResources().getString(R.string.day);
                            }
                            
                                String msg = getResources().getString(R.string.credit_unlimited_csl_popup, data );

                                new AlertDialog.Builder(this)
                                        .setTitle(this.getString(R.string.credit_unlimited_csl_title))
                                        .setMessage(msg)
                                        .setPositiveButton(this.getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {


                                            }
                                        })
                                        .show();

                        }
                    }

               }else{
                Log.d("CSL_TAG","Credit not 1 because " + credit.toString());
            }


            // Parsed as an int here, so a non-numeric unlimited value throws into the empty catch
            // and both stored values stay "--".
            if (Integer.parseInt(credit.getUnlimited()) == 1) {

                String unlimitedString = "\u221E " + minString;
                String unlimited = "\u221E";

                if (minutes != null) {
                    minutes.setTitle(unlimitedString);
                }

                creditAvV = unlimitedString;

                minutesValue = creditAvV;
                creditAvNumber = unlimited;

            } else {

                // An empty free-minutes string leaves the total at 0 without reading premium
                // minutes. Example: free "10" and premium "5" give 15, shown as 15 followed by the
                // credit_min label.
                int min = 0;
                if (!credit.getFree_min().equals("")) {
                    min = Integer.parseInt(credit.getFree_min()) + Integer.parseInt(credit.getPremium_min());
                }

                String minutesS = min + " " + minString;

                if (minutes != null) {
                    minutes.setTitle(minutesS);
                }

                creditAvV = minutesS;
                creditAvNumber = min+"";
            }


        }catch (NumberFormatException e){

        }

        // Both values are committed; onCreateOptionsMenu reads CREDIT_AV when minutesValue is
        // empty.
        writeAStringSharedPreferences("CREDIT_AV", creditAvV );
        writeAStringSharedPreferences("CREDIT_AV_NUMBER", creditAvNumber );
    }

    /**
     * Blanks the minutes title; does nothing before the menu exists.
     */
    public void showErrMin() {
        if (minutes != null) {
            minutes.setTitle("");
        }
    }


    /**
     * With the drawer open, no items are inflated. Otherwise the credit title comes from
     * minutesValue, then the stored CREDIT_AV, then "". A fresh RestyleGetCreditInfo request with
     * the current cookie starts on the thread pool every time the menu is built.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            getMenuInflater().inflate(R.menu.restyle_main, menu);
            addContact = menu.findItem(R.id.add_contact);
            minutes = menu.findItem(R.id.minutes);

            if(!minutesValue.equals("")) {
                minutes.setTitle(minutesValue);
            }else{
                if(!readAStringStringSharedPreferences("CREDIT_AV","").equals(""))
                    minutes.setTitle(readAStringStringSharedPreferences("CREDIT_AV",""));
                else
                    minutes.setTitle("");
            }

            Log.d("CREDIT_INFO", "PASSO DA CREDT INFO IN RESTILE onCreateOptionsMenu");

            RestyleGetCreditInfo restyleGetCreditInfo = new RestyleGetCreditInfo(cookie,this,0);
            restyleGetCreditInfo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // Stores start_call as true each time the menu is built.
            writeABooleanSharedPreferences("start_call", true);

            MenuItem searchItem = menu.findItem(R.id.action_search);

            final LinearLayout rectangle = findViewById(R.id.buttonBottom);

            mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);

            mSearchView.setOnQueryTextListener(this);

            // While the search view is open, the minutes and add-contact items and the bottom
            // keypad bar are hidden, and closing it restores them. Returning true lets the expand
            // or collapse go ahead.
            MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    minutes.setVisible(true);
                    addContact.setVisible(true);
                    rectangle.setVisibility(View.VISIBLE);


                    return true;  // Return true to collapse action view
                }


                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    minutes.setVisible(false);
                    addContact.setVisible(false);
                    rectangle.setVisibility(View.GONE);


                    return true;  // Return true to expand action view
                }
            });
        }


        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Shows a toast when a hardware keyboard is attached or removed; other hardKeyboardHidden
     * values are ignored.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            Toast.makeText(ChooseContactRestyle.this, "keyboard visible", Toast.LENGTH_SHORT).show();
        } else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
            Toast.makeText(ChooseContactRestyle.this, "keyboard hidden", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * add_contact needs READ_CONTACTS. Without it the whole PERMISSIONS set is requested and
     * onRequestPermissionsResult calls addContact once it is granted; with it, ContactAdder opens
     * at once.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add_contact:
                Log.d("ADD_CONTACT_TAG", "CLICK add contact: ");
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_CONTACTS_ADD);
                    Log.d("ADD_CONTACT_TAG", "CLICK granted: ");
                } else {
                    Log.d("ADD_CONTACT_TAG", "CLICK not granted at all: ");
                addContact("");
                }
                break;
            // minutes opens the credit screen and then reaches default, which only breaks.
            case R.id.minutes:

                Intent intentCredit = new Intent(getApplicationContext(), CreditActivityNew.class);
                startActivity(intentCredit);

            default:
                break;
        }
        return super.onOptionsItemSelected(item);

    }

    /**
     * Opens ContactAdder with the number and FROM_HOME_PAGE true under request code 2;
     * onActivityResult then shows the new contact's details.
     */
    public void addContact(String number) {


        Intent intent = new Intent(getApplicationContext(), ContactAdder.class);
        intent.putExtra("EXTRA_CALL_NUMBER", "" + number);
        intent.putExtra("FROM_HOME_PAGE", true);
        startActivityForResult(intent, 2);

    }

    /**
     * A back press first closes an open drawer. Otherwise a yes/no dialog asks to quit. Yes sets
     * exitBoolean and Utilities.DO_CONNECTION, then finishAffinity closes this activity and those
     * below it with the same affinity; No only dismisses.
     */
    @Override
    public void onBackPressed() {
        if (mNavigationDrawerFragment.isDrawerOpen()) {
            mNavigationDrawerFragment.close();
        } else {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(this.getString(R.string.home_quit_message))
                    .setPositiveButton(this.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            exitBoolean = true;
                            Utilities.DO_CONNECTION = true;
                            finishAffinity();
                        }

                    })
                    .setNegativeButton(this.getResources().getString(R.string.no), null)
                    .show();
        }

    }

    /**
     * Drawer positions 0 to 5 open account, call settings, credit, promo code, a contact email and
     * the privacy page; any other position does nothing.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {

        switch (position) {
            case 0:
                startActivity(new Intent(getApplicationContext(), AccountMenuActivity.class));
                break;
            case 1:
                Intent intent = new Intent(getApplicationContext(), CallSettingsMenuActivity.class);
                startActivity(intent);

                break;
            case 2:
                Intent intentCredit = new Intent(getApplicationContext(), CreditActivityNew.class);
                startActivity(intentCredit);

            break;
            case 3:
                Intent intentPromoCode = new Intent(getApplicationContext(), PromoCodeActivity.class);
                startActivity(intentPromoCode);
                break;
            case 4:
                String subject = this.getString(R.string.label_menu_contact_subject);
                String body = "";
                String emailAddress = this.getResources().getString(R.string.info_email);
                // ACTION_SENDTO with a mailto: URI limits the chooser to email apps. The subject
                // comes from resources and the body is empty.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                emailIntent.putExtra(Intent.EXTRA_TEXT, body);
                emailIntent.setData(Uri.parse("mailto:" + emailAddress));
                startActivity(emailIntent);
                break;
            case 5:
                Bundle bundle = getIntent().getExtras();

                String url = null;
                // getLanguage fills CommonUtilities.language first if it is empty, whereas
                // onCreate reads it as it is.
                if (getLanguage().equalsIgnoreCase("it_IT"))
                    url = "https://www.pedius.org/privacy_it.html";
                else
                    url = "https://www.pedius.org/privacy_en.html";

                Intent intentPP;
                intentPP = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intentPP);

                break;
        }

    }

    /**
     * Always calls setLanguage first, which changes nothing once a language is set.
     */
    public String getLanguage() {
        setLanguage();
        return CommonUtilities.language;
    }

    /**
     * Fills CommonUtilities.language only while it is empty. It tries the first five characters of
     * the default locale (e.g. "en_GB") if that is supported, then BASE_LANGUAGE for the language
     * code, then "en_US".
     */
    public void setLanguage() {
        Log.d("PEDIUShk", "locale lang: " + Locale.getDefault().toString() + " " + Locale.getDefault().getLanguage() + " " + Locale.getDefault().getDisplayLanguage());
        if (CommonUtilities.language.equalsIgnoreCase("")) {
            // The length check guards subSequence(0, 5). A locale like "en" has only two
            // characters and goes straight to the BASE_LANGUAGE lookup by language code.
            if (Locale.getDefault().toString().length() >= 5 && CommonUtilities.supported_language_contains(Locale.getDefault().toString().subSequence(0, 5).toString())) {
                /* GESTIONE AUTOMATICA DELLA LINGUA_REGIONE DEL TELEFONO  */
                CommonUtilities.language = Locale.getDefault().toString().subSequence(0,5).toString();
            }
            else{
                /* GESTIONE UFFICIALE DELLE LINGUE_REGIONI CHE FA SPARIRE LE ALTRE LINGUE*/
                if (CommonUtilities.BASE_LANGUAGE.containsKey(Locale.getDefault().getLanguage())) {
                    CommonUtilities.language = CommonUtilities.BASE_LANGUAGE.get(Locale.getDefault().getLanguage());
                } else {
                    CommonUtilities.language =  "en_US";
                }


            }

        }
    }

    /**
     * Maps sections 1 to 3 to title strings; any other number leaves mTitle unchanged.
     * PlaceholderFragment.onAttach calls it.
     */
    public void onSectionAttached(int number) {
        switch (number) {
            case 1:
                mTitle = getString(R.string.title_section1);
                break;
            case 2:
                mTitle = getString(R.string.title_section2);
                break;
            case 3:
                mTitle = getString(R.string.title_section3);
                break;
        }
    }

    /**
     * Blank section page whose number travels in its arguments. It must be attached to a
     * ChooseContactRestyle, since onAttach casts the host activity to that class.
     */
    public static class PlaceholderFragment extends Fragment {

        private static final String ARG_SECTION_NUMBER = "section_number";

        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.restyle_fragment_main, container, false);
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            ((ChooseContactRestyle) activity).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
        }
    }

    /**
     * Always three pages. getItem hands out the activity's existing fragment fields; any other
     * position would get a new empty Fragment.
     */
    class HomeAdapter extends FragmentPagerAdapter {
        public HomeAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment rFrag = new Fragment();

            switch (position) {
                case RECENTS_POSITION:
                    rFrag = fragmentRecents;
                    break;
                case CONTACTS_POSITION:
                    rFrag = fragmentContacts;
                    break;
                case SERVICES_POSITION:
                    rFrag = fragmentServices;
                    break;
            }

            return rFrag;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps any non-negative position inside the three titles (position 4 maps
            // to contacts). Titles are upper-cased with the default locale.
            String[] titles = {recents, contacts, services};

            return titles[position % titles.length].toUpperCase();
        }

        @Override
        public int getCount() {
            return 3;
        }
    }



    /**
     * Routes by request code. Contacts results go to fragmentContacts, and the add-contact result
     * reopens addContact. Camera results go to fragmentServices without a check. Audio results go
     * to the fragment holding an open details dialog. Grants are judged with checkSelfPermission
     * rather than grantResults.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("Permission_TAG2", "RequestCode ChooseContactRestyle Activity: " + Integer.toString(requestCode));
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case PERMISSION_CONTACTS:
                Log.d("Permission_TAG3", "Dentro permission contacts en choooose. ");
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                        == PackageManager.PERMISSION_GRANTED) {
                    Log.d("Permission_TAG3", "Dentro permission read contact en ChooseContact. ");
                    fragmentContacts.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
            case PERMISSION_CONTACTS_ADD:
                Log.d("Permission_TAG3", "Dentro permission contycts add en choooose. ");
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                        == PackageManager.PERMISSION_GRANTED) {
                    addContact("");
                }
                break;

            case PERMISSION_CAMERA:
                Log.d("Permission_TAG3", "Dentro permission camera en choooose. ");
                fragmentServices.onRequestPermissionsResult(requestCode, permissions, grantResults);


                break;
            case PERMISSION_AUDIO:
                Log.d("Permission_TAG3", "Dentro permission audio en choooose. ");
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED) {

                    // Recents is tried first when both fragments hold a dialog; if neither holds
                    // one, the audio result is not forwarded.
                    if(fragmentRecents.getFrag()!=null)
                        fragmentRecents.onRequestPermissionsResult(requestCode,permissions,grantResults);

                    else if(fragmentContacts.getFragCD()!=null)
                        fragmentContacts.onRequestPermissionsResult(requestCode,permissions,grantResults);




                }
                break;
        }
    }

    /**
     * Every change in the search text filters all three pages with the same query. Returning false
     * leaves the SearchView's own handling in place.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        fragmentContacts.updateList(query);
        fragmentRecents.updateList(query);
        fragmentServices.updateList(query);

        return false;
    }

    /**
     * Submitting applies the same filter as typing.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        fragmentContacts.updateList(query);
        fragmentRecents.updateList(query);
        fragmentServices.updateList(query);

        return false;
    }

    /**
     * Request code for the TacWebView launched in onCreate.
     */
    private final int ACCEPT_NEW_PRIVACY_POLICY = 571;

    /**
     * Callback for CompanyHttpRequest. Saves the current cookie and the returned JSON in
     * CompanyStatusSingleton.
     */
    @Override
    public void onTaskCompletedPedius(JSONObject json) {
        Log.d("COMPANY_TAG", "Boy, such a tag! " + json);
        CompanyStatusSingleton companyStatusSingleton = CompanyStatusSingleton.getInstance();
        companyStatusSingleton.setUser_cookie(cookie);
        companyStatusSingleton.setCompany_status(json);

    }


    /**
     * Walks the view tree depth-first and sets the bold asset font on every TextView, Buttons
     * included. A new Typeface is created for each view, and exceptions are swallowed at each
     * level of the walk.
     */
    private void overrideFonts(final Context context, final View v) {
        try {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    overrideFonts(context, child);
                }
            } else if (v instanceof TextView ) {
                ((TextView) v).setTypeface(Typeface.createFromAsset(context.getAssets(),DEFAULT_BOLD_FONT_FILENAME));
            }
        } catch (Exception e) {
        }
    }



    /**
     * Full-screen dial pad. It builds parallel country lists with the user's country swapped to
     * index 0, shows the entry at spinnerPosition, and strips a known international prefix from
     * typed numbers. It names a matching contact; on call it either offers a matching service or
     * opens the details or tutorial dialog.
     */
    public static class NumericKeypadFragment extends DialogFragment implements View.OnClickListener, View.OnLongClickListener {

        /**
         * Host activity, set by setAct and again from getActivity in onCreate. onClick takes from
         * it the FragmentManager that shows the call dialogs.
         */
        private FragmentActivity act;

        public void setAct(FragmentActivity act) {
            this.act = act;
        }


        public FragmentManager getPrev() {
            return prev;
        }

        private FragmentManager prev;


        public static String RESULT_CONTRYCODE = "countrycode";
        private View root;
        private TypedArray imgs;
        ImageButton emptyLeft;
        TextView selectedCountry, nameOfContact, prefix;
        EditText numberTextView;
        ImageButton addContactKeyboard;
        ArrayList<SelectUser> listOfContact;
        /**
         * Parallel by index: countrynamesAndPrefix, countryOnlyCodes, countryNameNation,
         * imgsDrawables and countryList must stay aligned. That is why putOnTopCountryList swaps
         * the same two positions in all of them.
         */
        public ArrayList<String> countrynamesAndPrefix;
        private ArrayAdapter<Country> adapterPrefix;
        private ImageView flag;
        public String[] countryOnlyCodes;
        public String[] countryNameNation;
        private ArrayList<Drawable> imgsDrawables;
        private List<Country> countryList;
        Context context;

        public void setCountrynamesAndPrefix(ArrayList<String> countrynamesAndPrefix) {
            this.countrynamesAndPrefix = countrynamesAndPrefix;
        }

        public void setCountryOnlyCodes(String[] countryOnlyCodes) {
            this.countryOnlyCodes = countryOnlyCodes;
        }

        public void setCountryNameNation(String[] countryNameNation) {
            this.countryNameNation = countryNameNation;
        }

        public void setImgsDrawables(ArrayList<Drawable> imgsDrawables) {
            this.imgsDrawables = imgsDrawables;
        }

        public void setCountryList(List<Country> countryList) {
            this.countryList = countryList;
        }

        /**
         * Snapshot of the field text taken in updateNumber; cleanString resets it.
         */
        String number = "";
        private SharedPreferences pref;


        /**
         * Loads the encrypted preferences on first use if pref is still null, then reads the
         * string.
         */
        public String readAStringStringSharedPreferences(String key, String default_value){
            if (pref == null)
                pref = new SharedPreferencesManagerImpl(this.getActivity()).getEncryptedSharedPreferences();

            return pref.getString(key,default_value);
        }

        /**
         * Reads the country from the stored logged-user JSON. No stored data, or a null, empty or
         * "_" value, falls back to "IT".
         */
        private String getCountryUser(){

            String country;
            String userData = readAStringStringSharedPreferences("logged_user_data_pref", "");

            Gson gson = new Gson();
            LoggedUserData o = gson.fromJson(userData, LoggedUserData.class);
            country = o != null ? o.getCountry() : null;
            if(country == null || country.equalsIgnoreCase("") || country.equalsIgnoreCase("_") ) {
                country ="IT";
            }
            return country;

        }

        /**
         * Clears nameNewContact so a name saved in an earlier keypad session is not attached to a
         * new number. The MY_DIALOG style is set here, before the dialog is created.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(STYLE_NORMAL, R.style.MY_DIALOG);
            act = getActivity();
            context = getContext();
            nameNewContact = "";
            pref = new SharedPreferencesManagerImpl(context).getEncryptedSharedPreferences();

        }

        /**
         * Stretches the dialog window to the full screen once the dialog exists.
         */
        @Override
        public void onStart() {
            super.onStart();
            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            }
        }

        /**
         * Rebuilds every parallel list from resources in resource order. The loop length is that
         * of the code array, so the names and flags arrays must be at least as long. Each label
         * reads "Name (code)". The TypedArray is recycled only after all drawables are read.
         */
        private void populateCountryList() {

            Log.d("COUNTRY_DEFAULT_TAG", "Your country is:" + getCountryUser());
            countryList = new ArrayList<>();
            countrynamesAndPrefix = new ArrayList<>();
            countryOnlyCodes = getResources().getStringArray(R.array.country_cod);
            imgs = getResources().obtainTypedArray(R.array.country_flags);
            imgsDrawables = new ArrayList<>();
            countryNameNation = getResources().getStringArray(R.array.country_arrays);

            for (int i = 0; i < countryOnlyCodes.length; i++) {
                imgsDrawables.add(imgs.getDrawable(i));
                countrynamesAndPrefix.add(countryNameNation[i] + " (" + countryOnlyCodes[i] + ")");
                // getDrawable is called a second time, so each Country gets its own drawable
                // object, separate from the one in imgsDrawables.
                countryList.add(new Country(countrynamesAndPrefix.get(i), countryOnlyCodes[i], imgs.getDrawable(i)));
            }
            imgs.recycle();

        }

        /**
         * Moves the user's country to index 0 for thirteen country codes: GB, IE, US, FR, ES, DE,
         * CA, AU, NZ, BR, AT, CH and PE. Any other country keeps resource order. It returns the
         * same list it was given, changed in place. Each branch test calls getCountryUser again,
         * which re-reads and re-parses the stored user data.
         */
        public ArrayList<String> configureCountryNamePrefix(List<Country> con, ArrayList<Drawable> idrawable, ArrayList<String> countrynamesAndPrefix, String[] countryNameNation, String[] countryOnlyCodes) {

            Log.d("Country_code_tag", "Actual language " + getCountryUser());

            if (getCountryUser().equals("GB")) {
                putOnTopCountryList(con, idrawable, countrynamesAndPrefix, countryNameNation, countryOnlyCodes, "+44");

            } else if (getCountryUser().equals("IE")) {
                putOnTopCountryList(con, idrawable, countrynamesAndPrefix, countryNameNation, countryOnlyCodes, "+353");

            } else if (getCountryUser().equals("US")) {
                    // US and CA both look up "+1", so either brings the first "+1" entry of the
                    // code array to the top.
                    putOnTopCountryList(con, idrawable, countrynamesAndPrefix, countryNameNation, countryOnlyCodes, "+1");

            } else if (getCountryUser().equals("FR")) {
                putOnTopCountryList(con, idrawable, countrynamesAndPrefix, countryNameNation, countryOnlyCodes, "+33");

            } else if (getCountryUser().equals("ES")) {
                Log.d("Country_code_tag", "I'm in Spain Ole! ");
                putOnTopCountryList(con, idrawable, countrynamesAndPrefix, countryNameNation, countryOnlyCodes, "+34");

            } else if (getCountryUser().equals("DE")) {
                putOnTopCountryList(con, idrawable, countrynamesAndPrefix, countryNameNation, countryOnlyCodes, "+49");

            } else if (getCountryUser().equals("CA")) {
                putOnTopCountryList(con, idrawable, countrynamesAndPrefix, countryNameNation, countryOnlyCodes, "+1");

            } else if (getCountryUser().equals("AU")) {
                putOnTopCountryList(con, idrawable, countrynamesAndPrefix, countryNameNation, countryOnlyCodes, "+61");

            } else if (getCountryUser().equals("NZ")) {
                putOnTopCountryList(con, idrawable, countrynamesAndPrefix, countryNameNation, countryOnlyCodes, "+64");

            } else if (getCountryUser().equals("BR")) {
                putOnTopCountryList(con, idrawable, countrynamesAndPrefix, countryNameNation, countryOnlyCodes, "+55");

            } else if (getCountryUser().equals("AT")) {
                putOnTopCountryList(con, idrawable, countrynamesAndPrefix, countryNameNation, countryOnlyCodes, "+43");

            } else if (getCountryUser().equals("CH")) {
                putOnTopCountryList(con, idrawable, countrynamesAndPrefix, countryNameNation, countryOnlyCodes, "+41");

            } else if (getCountryUser().equals("PE")) {
                putOnTopCountryList(con, idrawable, countrynamesAndPrefix, countryNameNation, countryOnlyCodes, "+51");

            }

            return countrynamesAndPrefix;
        }

        /**
         * Finds the first index whose code equals mycountry exactly and swaps it with index 0 in
         * all five parallel structures. Example: "+44" at index 7 moves to 0, and the old first
         * entry moves to 7. No exact match leaves everything unchanged.
         */
        public void putOnTopCountryList(List<Country> con, ArrayList<Drawable> idrawable, ArrayList<String> countrynamesAndPrefix, String[] countryNameNation, String[] countryOnlyCodes, String mycountry) {

            Log.d("Country_code_tag", "My code is: " + mycountry + " but I'm only have this values: " + countrynamesAndPrefix.toString());
            int index = 0, indexmycountry = -1;
            while (index < countryOnlyCodes.length) {
                if (countryOnlyCodes[index].equals(mycountry)) {
                    indexmycountry = index;
                    break;
                }
                index++;
            }

            if (indexmycountry != -1) {
                Log.d("Country_code_tag", "Diferente de menosjuno. ");
                String s2 = countrynamesAndPrefix.get(indexmycountry);
                countrynamesAndPrefix.set(indexmycountry, countrynamesAndPrefix.get(0));
                countrynamesAndPrefix.set(0, s2);

                setCountrynamesAndPrefix(countrynamesAndPrefix);


                Drawable tmpdrawable = idrawable.get(indexmycountry);
                idrawable.set(indexmycountry, idrawable.get(0));
                idrawable.set(0, tmpdrawable);
                setImgsDrawables(idrawable);


                Country cntry = con.get(indexmycountry);

                con.set(indexmycountry, con.get(0));
                con.set(0, cntry);

                Log.d("Country_code_tag_object", "despues del cambio la pos 0 es . " + con.get(0).getCode() + " --- " + con.get(0).getName() + " --- " + con.get(0).getFlag() + " --- ");
                Log.d("Country_code_tag_object", "despues del cambio la pos indexmycountry es . " + con.get(indexmycountry).getName() + " --- " + con.get(indexmycountry).getCode() + " --- " + con.get(indexmycountry).getFlag() + " --- ");


                setCountryList(con);

                String s3 = countryNameNation[indexmycountry];
                countryNameNation[indexmycountry] = countryNameNation[0];
                countryNameNation[0] = s3;
                setCountryNameNation(countryNameNation);

                String s4 = countryOnlyCodes[indexmycountry];
                countryOnlyCodes[indexmycountry] = countryOnlyCodes[0];
                countryOnlyCodes[0] = s4;
                setCountryOnlyCodes(countryOnlyCodes);


            }
        }


        /**
         * Order matters. Views are found before populateCountryList and the reorder run.
         * adapterPrefix must exist before setSpinnerPosition can search it. spinnerPosition must
         * be set before the prefix, name and flag are read at that index. The watcher is attached
         * last, after every view it updates is found.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            root = inflater.inflate(R.layout.restyle_fragment_keyboard, container, false);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            View v = root.findViewById(R.id.callNumber);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                v.setElevation(10);
            }
            View v1 = root.findViewById(R.id.conteinerButtons);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                v1.setElevation(15);
            }

            numberTextView = root.findViewById(R.id.insertCallNumber);
            prefix =  root.findViewById(R.id.prefix);

            nameOfContact = root.findViewById(R.id.nameOfContact);
            numberTextView.setTextIsSelectable(true);

            flag = root.findViewById(R.id.flag);
            flag.setOnClickListener(this);

            selectedCountry = root.findViewById(R.id.selectedCountry);
            selectedCountry.setOnClickListener(this);

            populateCountryList();
            configureCountryNamePrefix(countryList, imgsDrawables, countrynamesAndPrefix, countryNameNation, countryOnlyCodes);

            adapterPrefix = new CountryListArrayAdapter(getActivity(), countryList);

            Log.d("SPINNER_CAP", "ChooseContactRestyle country:" +  getCountryUser());

            // Only while spinnerPosition is still -1 is a position chosen from the user's country
            // through PREFIX_COUNTRY_CODE; later keypads keep the static value.
            if (spinnerPosition == -1) {
                setSpinnerPosition(CommonUtilities.PREFIX_COUNTRY_CODE.get(getCountryUser()));
                Log.d("SPINNER_CAP", "ChooseContactRestyle country:" +  getCountryUser() + " so spinner pos= "+ spinnerPosition);
            }

            Log.d("SPINNER_CAP", "ChooseContactRestyle: spinner start with "+ spinnerPosition);

            prefix.setText(countryOnlyCodes[spinnerPosition]);
            prefix.setOnClickListener(this);

            selectedCountry.setText(countrynamesAndPrefix.get(spinnerPosition));
            flag.setImageDrawable(imgsDrawables.get(spinnerPosition));

            Button one = root.findViewById(R.id.one);
            // font_italic is a static of the activity, set in its onCreate, so the activity must
            // have been created before the keypad opens.
            one.setTypeface(font_italic);
            one.setOnClickListener(this);

            Button two = root.findViewById(R.id.two);
            two.setTypeface(font_italic);
            two.setOnClickListener(this);

            Button three = root.findViewById(R.id.three);
            three.setTypeface(font_italic);
            three.setOnClickListener(this);

            Button four = root.findViewById(R.id.four);
            four.setTypeface(font_italic);
            four.setOnClickListener(this);

            Button five = root.findViewById(R.id.five);
            five.setTypeface(font_italic);
            five.setOnClickListener(this);

            Button six = root.findViewById(R.id.six);
            six.setTypeface(font_italic);
            six.setOnClickListener(this);

            Button seven = root.findViewById(R.id.seven);
            seven.setTypeface(font_italic);
            seven.setOnClickListener(this);

            Button eight = root.findViewById(R.id.eight);
            eight.setTypeface(font_italic);
            eight.setOnClickListener(this);

            Button nine = root.findViewById(R.id.nine);
            nine.setTypeface(font_italic);
            nine.setOnClickListener(this);

            Button zero = root.findViewById(R.id.zero);
            zero.setTypeface(font_italic);
            zero.setOnClickListener(this);

            addContactKeyboard = root.findViewById(R.id.addContact);
            addContactKeyboard.setOnClickListener(this);

            emptyLeft = root.findViewById(R.id.emptyLeft);


            Button call = root.findViewById(R.id.buttonCall);
            call.setOnClickListener(this);

            ImageButton deleteKeypad = root.findViewById(R.id.buttonDelete);
            deleteKeypad.setOnClickListener(this);
            deleteKeypad.setOnLongClickListener(this);

            numberTextView.addTextChangedListener(textWatcher);


            return root;
        }

        /**
         * On each edit it clears the shown name, strips a recognized prefix and rewrites the
         * field, then looks the number up among the contacts after the change.
         */
        private TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {


            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                nameOfContact.setText("");
                addContactKeyboard.setVisibility(View.VISIBLE);
                emptyLeft.setVisibility(View.GONE);
                String num = numberTextView.getText().toString();
                if(num.equals("")){ }
                // Rewriting the field calls onTextChanged again, and the equality check stops that
                // inner call from writing once no prefix remains. Example: typing "+39" leaves ""
                // in the field with Italy selected.
                num = prefixDetector(numberTextView.getText().toString());

                if(!num.equals(numberTextView.getText().toString())) {
                    numberTextView.setText(num);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                String currentContactNumber = numberTextView.getText().toString();

                // Runs only from three characters on, and only when a contact list is set. Each
                // phone of each contact is stripped with prefixDetectorForContacts and compared
                // exactly with the field. The last match in list order sets the name and hides the
                // add-contact button.
                if(currentContactNumber.length() >= 3 && selectUsers != null && selectUsers.size()>0) {
                    for (int i = 0; i < selectUsers.size(); i++) {
                        if(selectUsers.get(i).getPhone()!=null) {
                            for (int j = 0; j < selectUsers.get(i).getPhone().size(); j++) {

                                if (prefixDetectorForContacts(selectUsers.get(i).getPhone().get(j)).equals(currentContactNumber)) {
                                    nameOfContact.setText(selectUsers.get(i).getName());
                                    addContactKeyboard.setVisibility(View.GONE);
                                    emptyLeft.setVisibility(View.VISIBLE);

                                }
                            }
                        }
                    }
                }
            }
        };


        /**
         * Checks the start of the number against country prefixes in the forms +CC, 00CC and, for
         * most countries, 011CC. On a hit it removes the prefix, shows that country's flag and
         * moves spinnerPosition to it. Example: "0044207" becomes "207" with GB selected. An
         * unknown +dd or 00dd prefix is left as typed; anything else redraws the current country.
         */
        public String prefixDetector(CharSequence currentContactNumber) {
            String contactNumber = currentContactNumber + "";


            Log.d("SPINNER_CAP", "ChooseContactRestyle: prefixDetector "+ spinnerPosition );
            if (currentContactNumber.toString().startsWith("01139") || currentContactNumber.toString().startsWith("+39") || currentContactNumber.toString().startsWith("0039")) {
                contactNumber = currentContactNumber.toString().replaceAll("^01139|^0039|\\+39", "");
                flag.setImageDrawable(getResources().getDrawable(R.drawable.it));
                setSpinnerPosition("+39");

            }
            else if (currentContactNumber.toString().startsWith("01144") || currentContactNumber.toString().startsWith("+44") || currentContactNumber.toString().startsWith("0044")) {
                contactNumber = currentContactNumber.toString().replaceAll("^01144|^0044|\\+44", "");
                flag.setImageDrawable(getResources().getDrawable(R.drawable.gb));
                setSpinnerPosition("+44");

            }
            else if (currentContactNumber.toString().startsWith("011353") || currentContactNumber.toString().startsWith("+353") || currentContactNumber.toString().startsWith("00353")) {
                contactNumber = currentContactNumber.toString().replaceAll("^011353|^00353|\\+353", "");
                flag.setImageDrawable(getResources().getDrawable(R.drawable.ie));
                setSpinnerPosition("+353");

            }
            else if (currentContactNumber.toString().startsWith("01133") || currentContactNumber.toString().startsWith("+33") || currentContactNumber.toString().startsWith("0033")) {
                contactNumber = currentContactNumber.toString().replaceAll("^01133|^0033|\\+33", "");
                flag.setImageDrawable(getResources().getDrawable(R.drawable.fr));
                setSpinnerPosition("+33");

            }
            else if (currentContactNumber.toString().startsWith("01161") || currentContactNumber.toString().startsWith("+61") || currentContactNumber.toString().startsWith("0061")) {
                contactNumber = currentContactNumber.toString().replaceAll("^01161|^0061|\\+61", "");
                flag.setImageDrawable(getResources().getDrawable(R.drawable.au));
                setSpinnerPosition("+61");

            }
            else if (currentContactNumber.toString().startsWith("01164") || currentContactNumber.toString().startsWith("+64") || currentContactNumber.toString().startsWith("0064")) {
                contactNumber = currentContactNumber.toString().replaceAll("^01164|^0064|\\+64", "");
                flag.setImageDrawable(getResources().getDrawable(R.drawable.nz));
                setSpinnerPosition("+64");
                  }
            else if (currentContactNumber.toString().startsWith("01134") || currentContactNumber.toString().startsWith("+34") || currentContactNumber.toString().startsWith("0034")) {
                contactNumber = currentContactNumber.toString().replaceAll("^01134|^0034|\\+34", "");
                flag.setImageDrawable(getResources().getDrawable(R.drawable.es));
                setSpinnerPosition("+34");
                  }
            else if (currentContactNumber.toString().startsWith("+1") || currentContactNumber.toString().startsWith("001")) {
                contactNumber = currentContactNumber.toString().replaceAll("^001|\\+1", "");
                flag.setImageDrawable(getResources().getDrawable(R.drawable.us));
                setSpinnerPosition("+1");
                  }
            else if (currentContactNumber.toString().startsWith("01149") || currentContactNumber.toString().startsWith("+49") || currentContactNumber.toString().startsWith("0049")) {
                contactNumber = currentContactNumber.toString().replaceAll("^01149|^0049|\\+49", "");
                flag.setImageDrawable(getResources().getDrawable(R.drawable.de));
                setSpinnerPosition("+49");
                  }
            else if (currentContactNumber.toString().startsWith("01155") || currentContactNumber.toString().startsWith("+55") || currentContactNumber.toString().startsWith("0055")) {
                contactNumber = currentContactNumber.toString().replaceAll("^01155|^0055|\\+55", "");
                flag.setImageDrawable(getResources().getDrawable(R.drawable.bz));
                setSpinnerPosition("+55");
                  }
            else if (currentContactNumber.toString().startsWith("01186") || currentContactNumber.toString().startsWith("+86") || currentContactNumber.toString().startsWith("0086")) {
                contactNumber = currentContactNumber.toString().replaceAll("^01186|^0086|\\+86", "");
                flag.setImageDrawable(getResources().getDrawable(R.drawable.cn));
                setSpinnerPosition("+86");

            }
            else if (currentContactNumber.toString().startsWith("011852") || currentContactNumber.toString().startsWith("+852") || currentContactNumber.toString().startsWith("00852")) {
                contactNumber = currentContactNumber.toString().replaceAll("^011852|^00852|\\+852", "");
                flag.setImageDrawable(getResources().getDrawable(R.drawable.hk));
                setSpinnerPosition("+852");


            }
            else if (currentContactNumber.toString().startsWith("01143") || currentContactNumber.toString().startsWith("+43") || currentContactNumber.toString().startsWith("0043")) {
                // For AT and CH, the name and prefix views are first set from the old
                // spinnerPosition; setSpinnerPosition then overwrites them with the new country.
                contactNumber = currentContactNumber.toString().replaceAll("^01143|^0043|\\+43", "");
                flag.setImageDrawable(getResources().getDrawable(R.drawable.at));
                selectedCountry.setText(countrynamesAndPrefix.get(spinnerPosition));
                prefix.setText(countryOnlyCodes[spinnerPosition]);
                setSpinnerPosition("+43");

            }
            else if (currentContactNumber.toString().startsWith("01141") || currentContactNumber.toString().startsWith("+41") || currentContactNumber.toString().startsWith("0041")) {
                contactNumber = currentContactNumber.toString().replaceAll("^01141|^0041|\\+41", "");
                flag.setImageDrawable(getResources().getDrawable(R.drawable.ch));
                selectedCountry.setText(countrynamesAndPrefix.get(spinnerPosition));
                prefix.setText(countryOnlyCodes[spinnerPosition]);
                setSpinnerPosition("+41");

            }
            else if (currentContactNumber.toString().startsWith("01151") || currentContactNumber.toString().startsWith("+51") || currentContactNumber.toString().startsWith("0051")) {
                contactNumber = currentContactNumber.toString().replaceAll("^01151|^0051|\\+51", "");
                flag.setImageDrawable(getResources().getDrawable(R.drawable.pe));
                setSpinnerPosition("+51");

            }
            else if (currentContactNumber.toString().matches("\\+\\d\\d.*") || currentContactNumber.toString().matches("00\\d\\d.*")) {
                //Still no handler can handle this prefix so we leave the default spinner
                }
            else if (spinnerPosition != 0) {
                flag.setImageDrawable(imgsDrawables.get(spinnerPosition));
                selectedCountry.setText(countrynamesAndPrefix.get(spinnerPosition));
                prefix.setText(countryOnlyCodes[spinnerPosition]);
            }
            else{
                flag.setImageDrawable(imgsDrawables.get(0));
                selectedCountry.setText(countrynamesAndPrefix.get(0));
                prefix.setText(countryOnlyCodes[0]);
            }

            Log.d("SPINNER_CAP", "ChooseContactRestyle: prefixDetector "+ spinnerPosition );
            return contactNumber;

        }



        /**
         * Removes the same prefixes as prefixDetector plus +358, without touching any view, so it
         * can run on every stored contact number. A null input yields the string "null" from the
         * concatenation above.
         */
        public String prefixDetectorForContacts(CharSequence currentContactNumber) {

            String contactNumber = currentContactNumber + "";

            if (currentContactNumber != null) {
                if (currentContactNumber.toString().startsWith("01139") || currentContactNumber.toString().startsWith("+39") || currentContactNumber.toString().startsWith("0039")) {
                    contactNumber = currentContactNumber.toString().replaceAll("^01139|^0039|\\+39", "");
                } else if (currentContactNumber.toString().startsWith("01144") || currentContactNumber.toString().startsWith("+44") || currentContactNumber.toString().startsWith("0044")) {
                    contactNumber = currentContactNumber.toString().replaceAll("^01144|^0044|\\+44", "");
                } else if (currentContactNumber.toString().startsWith("011353") || currentContactNumber.toString().startsWith("+353") || currentContactNumber.toString().startsWith("00353")) {
                    contactNumber = currentContactNumber.toString().replaceAll("^011353|^00353|\\+353", "");
                } else if (currentContactNumber.toString().startsWith("01133") || currentContactNumber.toString().startsWith("+33") || currentContactNumber.toString().startsWith("0033")) {
                    contactNumber = currentContactNumber.toString().replaceAll("^01133|^0033|\\+33", "");
                } else if (currentContactNumber.toString().startsWith("01161") || currentContactNumber.toString().startsWith("+61") || currentContactNumber.toString().startsWith("0061")) {
                    contactNumber = currentContactNumber.toString().replaceAll("^01161|^0061|\\+61", "");
                } else if (currentContactNumber.toString().startsWith("01164") || currentContactNumber.toString().startsWith("+64") || currentContactNumber.toString().startsWith("0064")) {
                    contactNumber = currentContactNumber.toString().replaceAll("^01164|^0064|\\+64", "");
                } else if (currentContactNumber.toString().startsWith("01134") || currentContactNumber.toString().startsWith("+34") || currentContactNumber.toString().startsWith("0034")) {
                    contactNumber = currentContactNumber.toString().replaceAll("^01134|^0034|\\+34", "");
                } else if (currentContactNumber.toString().startsWith("+1") || currentContactNumber.toString().startsWith("001")) {
                    contactNumber = currentContactNumber.toString().replaceAll("^001|\\+1", "");
                } else if (currentContactNumber.toString().startsWith("01149") || currentContactNumber.toString().startsWith("+49") || currentContactNumber.toString().startsWith("0049")) {
                    contactNumber = currentContactNumber.toString().replaceAll("^01149|^0049|\\+49", "");
                } else if (currentContactNumber.toString().startsWith("01155") || currentContactNumber.toString().startsWith("+55") || currentContactNumber.toString().startsWith("0055")) {
                    contactNumber = currentContactNumber.toString().replaceAll("^01155|^0055|\\+55", "");
                } else if (currentContactNumber.toString().startsWith("01186") || currentContactNumber.toString().startsWith("+86") || currentContactNumber.toString().startsWith("0086")) {
                    contactNumber = currentContactNumber.toString().replaceAll("^01186|^0086|\\+86", "");
                } else if (currentContactNumber.toString().startsWith("011852") || currentContactNumber.toString().startsWith("+852") || currentContactNumber.toString().startsWith("00852")) {
                    contactNumber = currentContactNumber.toString().replaceAll("^011852|^00852|\\+852", "");
                } else if (currentContactNumber.toString().startsWith("01143") || currentContactNumber.toString().startsWith("+43") || currentContactNumber.toString().startsWith("0043")) {
                    contactNumber = currentContactNumber.toString().replaceAll("^01143|^0043|\\+43", "");
                } else if (currentContactNumber.toString().startsWith("01141") || currentContactNumber.toString().startsWith("+41") || currentContactNumber.toString().startsWith("0041")) {
                    contactNumber = currentContactNumber.toString().replaceAll("^01141|^0041|\\+41", "");
                } else if (currentContactNumber.toString().startsWith("011358") || currentContactNumber.toString().startsWith("+358") || currentContactNumber.toString().startsWith("00358")) {
                    contactNumber = currentContactNumber.toString().replaceAll("^011358|^00358|\\+358", "");
                } else if (currentContactNumber.toString().matches("\\+\\d\\d.*") || currentContactNumber.toString().matches("00\\d\\d.*")) {
                }
            }
            return contactNumber;
        }

        /**
         * Picks the first adapter item whose code contains countrycode, so "+1" also matches a
         * longer code holding "+1" if that item comes first. No match keeps the old position, and
         * a missing adapter resets it to 0. The name and prefix views are updated afterwards, so
         * they must already be found.
         */
        public void setSpinnerPosition(String countrycode) {
            int i = 0;
            if (adapterPrefix != null){
                while (i < adapterPrefix.getCount()) {
                    if (adapterPrefix.getItem(i).getCode().contains(countrycode)) {
                        spinnerPosition = i;
                        break;
                    }
                    i++;
                }
            }else{
                spinnerPosition = 0;
            }

            selectedCountry.setText(countrynamesAndPrefix.get(spinnerPosition));
            prefix.setText(countryOnlyCodes[spinnerPosition]);

        }

        /**
         * Edits the field at the cursor. An empty selectedNumber deletes the character before the
         * cursor: "123" with the cursor at 2 gives "13" with the cursor at 1. With the cursor at
         * 0, the whole field is cleared. A digit is inserted at the cursor: "123" with "9" at 1
         * gives "1923" and the cursor moves to 2.
         */
        public void updateNumber(String selectedNumber) {

            int callNumberCursorPosition = numberTextView.getSelectionStart();
            int last = numberTextView.getText().length();
            number = numberTextView.getText().toString();

            if ((number != null && !number.equals("")) && selectedNumber.equals("")) {

                if (callNumberCursorPosition != 0 || number.equals("")) {
                    numberTextView.setText("" + this.numberTextView.getText().toString().subSequence(0, callNumberCursorPosition - 1) + "" + this.numberTextView.getText().toString().subSequence(callNumberCursorPosition, last));
                    numberTextView.setSelection(callNumberCursorPosition - 1);
                } else {
                    numberTextView.setText("");
                }
            } else if (number != null && !selectedNumber.equals("")) {

                numberTextView.setText("" + this.numberTextView.getText().toString().subSequence(0, callNumberCursorPosition) + "" + selectedNumber + "" + this.numberTextView.getText().toString().subSequence(callNumberCursorPosition, last));
                callNumberCursorPosition++;
                this.numberTextView.getText().toString();
                // setText has just run the watcher, which may have stripped a prefix and shortened
                // the text, so the cursor is clamped to the new length.
                if (numberTextView.getText().toString().length() >= callNumberCursorPosition) {

                    numberTextView.setSelection(callNumberCursorPosition);
                } else {

                    numberTextView.setSelection(numberTextView.getText().toString().length());
                }

            } else {
                numberTextView.setText("");
            }
        }

        /**
         * A long press on delete empties the field. Returning false leaves the event unconsumed.
         */
        @Override
        public boolean onLongClick(View v) {
            cleanString();

            return false;
        }

        public String cleanString() {
            numberTextView.setText("");
            number = "";
            return "";
        }

        /**
         * prev is refreshed from the host on every click, before startContactDetail may use it.
         * Digits insert, delete removes one character, and call runs startContactDetail.
         * Add-contact opens ContactAdder with prefix plus number under request code 1, and the
         * three country views open a picker.
         */
        @Override
        public void onClick(View v) {

            int id = v.getId();

            prev = act.getSupportFragmentManager();
            switch (id) {
                case R.id.one:
                    updateNumber("1");
                    break;
                case R.id.two:
                    updateNumber("2");
                    break;
                case R.id.three:
                    updateNumber("3");
                    break;
                case R.id.four:
                    updateNumber("4");
                    break;
                case R.id.five:
                    updateNumber("5");
                    break;
                case R.id.six:
                    updateNumber("6");
                    break;
                case R.id.seven:
                    updateNumber("7");
                    break;
                case R.id.eight:
                    updateNumber("8");
                    break;
                case R.id.nine:
                    updateNumber("9");
                    break;
                case R.id.zero:
                    updateNumber("0");
                    break;
                case R.id.buttonDelete:
                    updateNumber("");
                    break;
                case R.id.buttonCall:
                    startContactDetail();
                    break;
                case R.id.addContact:

                    String contactAdderNumber = numberTextView.getText().toString();
                    Intent intent = new Intent(getActivity().getApplicationContext(), ContactAdder.class);

                    contactAdderNumber = prefix.getText().toString() + contactAdderNumber;
                    intent.putExtra("EXTRA_CALL_NUMBER", "" + contactAdderNumber);
                    intent.putExtra("FROM_HOME_PAGE", false);
                    startActivityForResult(intent, 1);
                    break;
                case R.id.prefix:
                case R.id.flag:
                case R.id.selectedCountry:

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setIcon(R.drawable.ic_language_white_24dp);
                    builder.setTitle(getResources().getString(R.string.start_call_choose_countrycode));
                    // The lists are rebuilt and reordered each time the picker opens. The checked
                    // row comes from the app language through CommonUtilities.getPositionSelected,
                    // not from spinnerPosition.
                    populateCountryList();
                    configureCountryNamePrefix(countryList, imgsDrawables, countrynamesAndPrefix, countryNameNation, countryOnlyCodes);
                    int langposition = CommonUtilities.getPositionSelected(CommonUtilities.language);
                    Log.d("Country_code_tag", "The actual country brou choose Restylee " + countryList.toString());
                    builder.setSingleChoiceItems(adapterPrefix, langposition, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            // A pick reads flag, name and prefix from the same index of the
                            // parallel lists and stores that index as spinnerPosition, which later
                            // keypads reuse.
                            flag.setImageDrawable(imgsDrawables.get(item));
                            selectedCountry.setText(countrynamesAndPrefix.get(item));
                            prefix.setText(countryOnlyCodes[item]);

                            spinnerPosition = item;
                            onResume();
                            dialog.dismiss();

                        }
                    });

                    builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                    break;
            }

        }

        @Override
        public void onResume() {
            super.onResume();

        }

        /**
         * Starts TelecomFieldSuperclass with the business serialized to JSON by Gson under
         * class_obj, and ServiceNew's class string under classFrom.
         */
        private void launchActivity(Business business) {
            Gson gson = new Gson();
            Intent intent = new Intent(context, TelecomFieldSuperclass.class);
            Bundle b = new Bundle();
            b.putString("class_obj", gson.toJson(business));
            b.putString("classFrom", ServiceNew.class.toString());
            intent.putExtras(b);
            startActivity(intent);
        }


        /**
         * Matches against stored businesses twice, ignoring case: first prefix plus number, then
         * the bare number. The first match names the service and shows the call dialog. Returns
         * false for an empty field or when nothing matches.
         */
        private boolean isAServiceNumber() {
            Log.d("TEST_PREF", "PREF: " + prefix.getText().toString());
            String number = prefix.getText().toString() + numberTextView.getText().toString();
            if (numberTextView.getText().toString().length() > 0) {
                BusinessesDbManager bDBM = new BusinessesDbManager(getActivity().getApplicationContext());

                ArrayList<Business> businesseslist = bDBM.getBusinessesArrayList(true);

                for (Business b : businesseslist) {


                    if (number.equalsIgnoreCase(b.getPhone_number())) {

                        nameOfContact.setText(b.getDenomination());
                        showDialogStartCallToServices(b);
                        return true;

                    }

                }
                String number_through_company_id = numberTextView.getText().toString();
                businesseslist = bDBM.getBusinessesArrayList(true);

                for (Business b : businesseslist) {

                    if (number_through_company_id.equalsIgnoreCase(b.getPhone_number())) {

                        nameOfContact.setText(b.getDenomination());
                        showDialogStartCallToServices(b);
                        return true;
                    }

                }


            }

            return false;
        }

        /**
         * OK starts the IVR flow when the business has an IVR list, and otherwise opens the
         * service screen through launchActivity. Both buttons dismiss the dialog.
         */
        private void showDialogStartCallToServices(final Business b) {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

            alertDialogBuilder.setMessage(getString(R.string.startcall_service_free_number));
            alertDialogBuilder.setPositiveButton(getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {

                            //Call the service activity
                            if (!b.getIvr_list().isEmpty()) {
                                new Start_Ivr(getActivity().getApplicationContext()).start_ivr(b);
                            } else {
                                launchActivity(b);
                            }

                            arg0.dismiss();

                        }
                    });

            alertDialogBuilder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {

                    arg0.dismiss();

                }
            });

            alertDialogBuilder.show();
        }

        /**
         * A service match ends here. Otherwise the name is chosen in order: the contact just
         * added, if its number minus its prefix equals the field; then the name shown from a
         * contact match; then the unknown-contact string. Numbers of two characters or fewer get
         * an invalid-number toast.
         */
        private void startContactDetail() {
            Bundle bundle = new Bundle();
            if (isAServiceNumber())
                return;
            else {
                String newNumber = prefixDetectorForContacts(ChooseContactRestyle.getNumberNewContact());
                if (! ChooseContactRestyle.getNameNewContact().equals("") && newNumber.equals(numberTextView.getText().toString())) {
                    bundle.putString("name", ChooseContactRestyle.getNameNewContact());
                } else if (!nameOfContact.getText().toString().equals(""))
                    bundle.putString("name", nameOfContact.getText().toString());
                else
                    bundle.putString("name", getResources().getString(R.string.contact_unknown));

                bundle.putInt("spinner", spinnerPosition);
                if (numberTextView.getText().toString().length() > 2) {
                    // Records dialpad as the call source in CallParamsUtil before the dialog
                    // opens.
                    CallParamsUtil.callSource = "dialpad";
                    Log.d("ANALITICS_CONTACTSOURCE", "last seen DIALPAD");

                    bundle.putString("number", numberTextView.getText().toString());

                    frag = new FragmentContactDetails();
                    frag1 = new FragmentTutorial();


                    if (pref == null)
                        pref = new SharedPreferencesManagerImpl(getActivity()).getEncryptedSharedPreferences();

                    // The first call shows FragmentTutorial with the same bundle and sets both
                    // tutorial flags; later calls show FragmentContactDetails. Both are shown
                    // under the tag "dialog" through prev.
                    Boolean value = pref.getBoolean(LOGGED_TUTORIAL_DONE, false);


                    if (value) {
                        frag.setArguments(bundle);

                        if (frag == null)
                            Log.d("ContactDetailsTAG", "null bro, the frag I mean");
                            else
                            Log.d("ContactDetailsTAG", "You were wrong! On the frag I mean");
                            Log.d("ContactDetailsTAG", "You were wrong! On the bundle I mean");
                            Log.d("ContactDetailsTAG", "onPause");
                        frag.show(prev, "dialog");

                    } else {

                        SharedPreferences.Editor edit_preferences = pref.edit();
                        edit_preferences.putBoolean(LOGGED_TUTORIAL_DONE, true);
                        edit_preferences.putBoolean(POPUP_NEW_VERSION_DONE, true);
                        edit_preferences.apply();
                        if (frag1 == null)
                            Log.d("ContactDetailsTAG", "null bro, the frag1 I mean");
                        else
                            Log.d("ContactDetailsTAG", "You were wrong! On the frag1 I mean");
                            Log.d("ContactDetailsTAG", "You were wrong! On the bundle1 I mean");
                            Log.d("ContactDetailsTAG", "onPause");
                        frag1.setArguments(bundle);
                        frag1.show(prev, "dialog");
                    }
                } else
                    Toast.makeText(getActivity(), getResources().getString(R.string.call_invalid_number), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Receives the ContactAdder result from the add-contact button, request code 1; only
         * RESULT_OK is acted on.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == 1) {
                if (resultCode == RESULT_OK) {

                    String contactName = data.getStringExtra("result");
                    String contactNumber = data.getStringExtra("number");

                    ChooseContactRestyle.setNameNewContact(contactName);
                    ChooseContactRestyle.numberNewContact = contactNumber;

                    // setText fires the watcher, which clears nameOfContact, so the name is set
                    // only after it.
                    numberTextView.setText("" + contactNumber);
                    numberTextView.setSelection(numberTextView.getText().toString().length());

                    nameOfContact.setText(contactName);


                }
            }


        }

    }


    /**
     * Stores a string and commits synchronously, loading the encrypted preferences first if they
     * are still null.
     */
    public void writeAStringSharedPreferences(String key, String value){
        if (preferences == null)
            preferences = new SharedPreferencesManagerImpl(getApplicationContext()).getEncryptedSharedPreferences();

        SharedPreferences.Editor edit_preferences = preferences.edit();
        edit_preferences.putString(key, value);
        edit_preferences.commit();
    }

    /**
     * This overload stores the value with putBoolean and commits synchronously; a null Boolean
     * throws when unboxed.
     */
    public void writeAStringSharedPreferences(String key, Boolean value){
        if (preferences == null)
            preferences = new SharedPreferencesManagerImpl(getApplicationContext()).getEncryptedSharedPreferences();

        SharedPreferences.Editor edit_preferences = preferences.edit();
        edit_preferences.putBoolean(key, value);
        edit_preferences.commit();
    }

    /**
     * Both read helpers load the encrypted preferences on first use, so they work even before
     * onCreate assigns preferences.
     */
    public String readAStringStringSharedPreferences(String key, String default_value){
        if (preferences == null)
            preferences = new SharedPreferencesManagerImpl(getApplicationContext()).getEncryptedSharedPreferences();

        return preferences.getString(key,default_value);
    }

    public Boolean readABooleanStringSharedPreferences(String key, Boolean default_value){
        if (preferences == null)
            preferences = new SharedPreferencesManagerImpl(getApplicationContext()).getEncryptedSharedPreferences();

        return preferences.getBoolean(key,default_value);
    }

    /**
     * Same as the Boolean overload of writeAStringSharedPreferences, but takes a primitive, so no
     * null can reach it.
     */
    public void writeABooleanSharedPreferences(String key, boolean value){
        if (preferences == null)
            preferences = new SharedPreferencesManagerImpl(getApplicationContext()).getEncryptedSharedPreferences();

        SharedPreferences.Editor edit_preferences = preferences.edit();
        edit_preferences.putBoolean(key, value);
        edit_preferences.commit();
    }

}
