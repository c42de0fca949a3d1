/*
 * Fetches the service list from the server in the background, stores it, and then refreshes a
 * fragment's list on the UI thread. doInBackground reads the server base address from encrypted
 * preferences and posts the cookie to list_service.json through RestClient. onPostExecute saves a
 * non-null response into BusinessesDbManager and then calls initList. Callers must pass the
 * manager, the cookie string and the FragmentServices as execute arguments, in that order.
 */
package com.client.pedius.connection;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.client.pedius.businesses.BusinessesDbManager;
import com.client.pedius.restyle.FragmentServices;
import com.client.pedius.util.SharedPreferencesManagerImpl;
import com.steflc.restmobile.RestClient;

public class GetBusinesses extends AsyncTask<Object, Void, String> {

	private BusinessesDbManager businessesDbManager;
	private String cookie;
	private FragmentServices fs;

	
	private SharedPreferences sharedPref_server;
	private String syncConnPref;
	
	@Override
	protected String doInBackground(Object... params) {
		businessesDbManager = (BusinessesDbManager) params[0];
		cookie = (String) params[1];
		fs = (FragmentServices) params[2];

		// The address defaults to an empty string, so with no stored address the request URL is
		// just "list_service.json".
		sharedPref_server = new SharedPreferencesManagerImpl(businessesDbManager.getContext()).getEncryptedSharedPreferences();	
		syncConnPref = sharedPref_server.getString("pref_server_address", "");
		
		return getCat();
	}

	@Override
	protected void onPostExecute(String result) {
		// A failed request (null) keeps the stored list.
		if (result != null) businessesDbManager.setBusinessesList(result);
		Log.d("STANDARD_LOG_DEEP", "Init list 4 get business");
		// initList also runs after a failed request, so the fragment redraws from whatever list is
		// already stored.
		fs.initList();
	}
	
	private String getCat() {
		String URL = syncConnPref + "list_service.json";
		RestClient client = new RestClient(URL, 80000);
		client.AddParam("cookie", cookie);
		try {
			// A failed request returns null, so nothing is stored.
			client.Execute(RestClient.RequestMethod.POST);
		} catch (Exception e) {
			client.getErrorMessage();
			e.printStackTrace();
			return null;
		}
		String response = client.getResponse();
		Log.d("LeafActivityTAG", "The real JSON 50cents = " + response);
		return response;
	}
}
