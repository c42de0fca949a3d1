/*
 * Starts a list request whose answer arrives through a callback instead of through this task's
 * return value. The constructor takes the manager, the cookie and a Context. doInBackground only
 * loads the server address and returns null. onPostExecute then starts a GetBusinessesHttpRequest
 * on the UI thread and hands it this task, so the response can come back through
 * onResultFromServer, which writes it into BusinessesDbManager.
 */
package com.client.pedius.connection;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.client.pedius.businesses.BusinessesDbManager;
import com.client.pedius.util.SharedPreferencesManagerImpl;

import org.json.JSONObject;

public class GetBusinessesOrigin extends AsyncTask<Object, Void, String> {

	private BusinessesDbManager businessesDbManager;
	private String cookie;

	private SharedPreferences sharedPref_server;
	private String syncConnPref;
	
	private Context ctx;
	
	/**
	 * Arguments arrive here, in the order manager, cookie, Context; the varargs later given to
	 * execute are not read.
	 */
	public GetBusinessesOrigin(Object... params) {
		businessesDbManager = (BusinessesDbManager) params[0];
		cookie = (String) params[1];
		ctx = (Context) params[2];
	}
	@Override
	protected String doInBackground(Object... params) {
		sharedPref_server = new SharedPreferencesManagerImpl(businessesDbManager.getContext()).getEncryptedSharedPreferences();
		
		syncConnPref = sharedPref_server.getString("pref_server_address", "");
		
		
		 Log.d("LOGIN_FOR_DEEP", "do in backgorud");
		 
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		getCat();
	}

	private String getCat() {
		GetBusinessesHttpRequest gbhr = new GetBusinessesHttpRequest(ctx, this, cookie);
		gbhr.execute();
		Log.d("LeafActivityTAG", "cookie mio set: " + (cookie != null));

		Log.d("LeafActivityTAG", "URL = list_service" );
		return null;
	}

	/**
	 * Package-private so a request class in this package can deliver the response; the whole JSON
	 * object is stored as one string, replacing the stored list.
	 */
	void onResultFromServer(JSONObject result){
		Log.d("LOGIN_FOR_DEEP", "onResultFromServer");
		businessesDbManager.setBusinessesList(result.toString());;
				
		Log.d("AloServerApiv2", "result: " + result.toString());

	}
}
