/*
 * Builds the country list from three parallel resource arrays (names, dialing codes, flags) and,
 * index by index, derives an ISO code for each entry. Tapping a row asks for confirmation. Yes
 * stores the ISO code in chosenIso and sends it with setcountry, and onTaskCompletedPedius, which
 * receives the reply, saves it only on result 0.
 */
package com.client.pedius;

import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.client.pedius.connection.OnTaskCompletedPedius;
import com.client.pedius.restyle.AccountDataSender;
import com.client.pedius.restyle.adapters.CountryListArrayAdapter;
import com.client.pedius.restyle.db.Country;
import com.client.pedius.user_data.LoggedUserData;
import com.client.pedius.user_data.LoggedUserDataShManager;
import com.client.pedius.util.CommonUtilities;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The user's country: a list of the supported countries; the confirmed one is saved on the core
 * service (setcountry) as its ISO code, stored in the logged user data, and the screen closes so
 * AccountMenuActivity shows it.
 */
public class CountryListConfirm extends PediusBaseActivity implements OnTaskCompletedPedius {

    /**
     * Parallel to isoCodes: index i of both lists is the same row, so the adapter position also
     * picks the ISO code.
     */
    private final List<Country> countries = new ArrayList<>();
    private final List<String> isoCodes = new ArrayList<>();
    /**
     * Held between the request and its reply; a second confirmation before the reply arrives
     * replaces it.
     */
    private String chosenIso;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_list_confirm);

        String[] names = getResources().getStringArray(R.array.country_arrays);
        String[] codes = getResources().getStringArray(R.array.country_cod);
        TypedArray flags = getResources().obtainTypedArray(R.array.country_flags);
        // Loops over the dialing codes, so the names and flags arrays need at least as many
        // entries.
        for (int i = 0; i < codes.length; i++) {
            countries.add(new Country(names[i], codes[i], flags.getDrawable(i)));
            // The flag's resource entry name picks among countries that share a dialing code; a
            // null result is stored as is.
            isoCodes.add(isoCode(codes[i], getResources().getResourceEntryName(flags.getResourceId(i, 0))));
        }
        // TypedArray must be recycled once the drawables and ids have been read.
        flags.recycle();

        ListView list = findViewById(R.id.country_list);
        list.setAdapter(new CountryListArrayAdapter(this, countries));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                new AlertDialog.Builder(CountryListConfirm.this)
                        .setTitle(R.string.country)
                        .setMessage(getString(R.string.login_country_confirm, countries.get(position).getName()))
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                chosenIso = isoCodes.get(position);
                                new AccountDataSender(CountryListConfirm.this, "setcountry", CountryListConfirm.this)
                                        .execute("country", chosenIso);
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
            }
        });
    }

    /**
     * The ISO code of a dialing code from CommonUtilities.PREFIX_COUNTRY_CODE; where several
     * countries share the code (+1), the one named by the flag.
     */
    private static String isoCode(String dialCode, String flagName) {
        // The first entry with a matching dialing code is taken. A later match replaces it only
        // when its key equals the flag name, ignoring case. With no entry for the code, the result
        // is null.
        String iso = null;
        for (Map.Entry<String, String> e : CommonUtilities.PREFIX_COUNTRY_CODE.entrySet())
            if (e.getValue().equals(dialCode) && (iso == null || e.getKey().equalsIgnoreCase(flagName)))
                iso = e.getKey();
        return iso;
    }

    @Override
    public void onTaskCompletedPedius(JSONObject result) {
        // A null reply or any result other than 0 keeps the screen open and shows an error.
        if (result != null && result.optInt("result", -1) == 0) {
            writeAStringSharedPreferences(PREF_USER_COUNTRY, chosenIso);
            LoggedUserData d = LoggedUserDataShManager.loadLoggedUserDataFromSh(this);
            // LoggedUserData is rebuilt with every other field copied from the stored data and
            // only the country replaced.
            LoggedUserDataShManager.updateLoggedUserDataSh(new LoggedUserData(d.getBusinesses_db_version(),
                    d.getCookie(), chosenIso, d.getCountry_accuracy(), d.getName(), d.getSurname(),
                    d.getUser_level()), this);
            finish();
        } else {
            Toast.makeText(this, R.string.login_save_error, Toast.LENGTH_LONG).show();
        }
    }
}
