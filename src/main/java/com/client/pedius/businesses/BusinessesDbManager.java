/*
 * Caches the businesses list JSON in encrypted preferences and rebuilds Business lists from it.
 * The fetch methods start GetBusinessesOrigin or GetBusinesses with this manager, and
 * setBusinessesList is the write path: it notifies a LoginAbstract context, stores the JSON, then
 * starts an image download. The readers each load the stored JSON again and parse it with Gson,
 * using an empty list when nothing is stored. A separate integer holds a database version, which
 * defaults to 0.
 */
package com.client.pedius.businesses;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.client.pedius.LoginAbstract;
import com.client.pedius.connection.GetBusinesses;
import com.client.pedius.connection.GetBusinessesOrigin;
import com.client.pedius.connection.Ivr_image_downloader;
import com.client.pedius.ivr.IvrObj;
import com.client.pedius.ivr_v2.OpenLinkObj;
import com.client.pedius.restyle.FragmentServices;
import com.client.pedius.util.SharedPreferencesManagerImpl;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;

public class BusinessesDbManager {
	private Context context;
	private final static String PREF_BUSINESSES_DB_VERSION = "businesses_db_version";
	private static final String PREF_JSON_BUSINESSES = "json_businesses";
	/**
	 * The fallback when nothing is stored; it parses to zero businesses.
	 */
	private final static String VOID_LIST = "{\"businesses\":[]}";

	public BusinessesDbManager(Context context) {
		this.context = context;
	}
	
	public Context getContext() {
		return context;
	}
	
	/**
	 * The image cache is cleared before the fetch, so images are fetched again after the new list
	 * is stored. THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks, while
	 * askForBusinessesList uses plain execute.
	 */
	public void askForBusinessesListOrigin(String cookie){
		Log.d("Login_time","start askForBusinessesListOrigin on: "+System.currentTimeMillis());
		Log.d("LOGIN_FOR_DEEP","ask for business");
		ImageLoader il = new ImageLoader(context, true);
		il.clearCache();
		new GetBusinessesOrigin(this,cookie,context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

    public void setBusinessesDbVersion(int version) {
		new SharedPreferencesManagerImpl(this.context).getEncryptedSharedPreferences().edit()
				.putInt(PREF_BUSINESSES_DB_VERSION, version).commit();
    }

	public void askForBusinessesList(String cookie, FragmentServices frag){
		ImageLoader il = new ImageLoader(context, true);
		il.clearCache();
		new GetBusinesses().execute(this,cookie,frag);
	}

	/**
	 * Same fetch as askForBusinessesList, but it keeps the image cache.
	 */
	public void OneTimeaskForBusinessesList(String cookie, FragmentServices frag){
		new GetBusinesses().execute(this,cookie,frag);
	}

	public void setBusinessesList(String json){
		Log.d("LOGIN_FOR_DEEP","ok fa fa set business list");
		// onServiceLoaded runs before the new JSON is committed below, so a getBusinessesList call
		// inside it still returns the previously stored list.
		if (context instanceof LoginAbstract){
			Log.d("LOGIN_FOR_DEEP","ok arriva da login abstract");
			((LoginAbstract) context).onServiceLoaded();
		}
		Log.d("STANDARD_LOG_DEEP", "set b list" + json);
			SharedPreferences preferences = new SharedPreferencesManagerImpl(this.context.getApplicationContext()).getEncryptedSharedPreferences();
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(PREF_JSON_BUSINESSES, json);
			editor.commit();
			// Started only after the commit, so the downloader can read the new list through this
			// manager.
			Ivr_image_downloader imgDown = new Ivr_image_downloader(this);
			imgDown.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public String getBusinessesList(){
		SharedPreferences preferences = new SharedPreferencesManagerImpl(this.context).getEncryptedSharedPreferences();
		String json = preferences.getString(PREF_JSON_BUSINESSES, VOID_LIST);
		return json;
	}

	public void print(){
		ArrayList<Business> list = getBusinessesArrayList(true);
		for(Business b : list){
			Log.d("BUSINESSES_TEST", b.getDenomination());
		}
		Log.d("BUSINESSES_TEST", "end print");
	}

	public int getBusinessesDbVersion(){
		SharedPreferences preferences = new SharedPreferencesManagerImpl(this.context).getEncryptedSharedPreferences();
		int toReturn = preferences.getInt(PREF_BUSINESSES_DB_VERSION, 0);
		return toReturn;
	}
	
	/**
	 * The JSON is parsed only when it contains "open_link" somewhere; otherwise, including for the
	 * empty default, an empty list is returned. With visible A, hidden B and visible C, passing
	 * true gives [A, C, B] and passing false gives [A, C].
	 */
	public ArrayList<Business> getBusinessesArrayList(boolean putHiddenAtTheEnd){
		ArrayList<Business> visibleToReturn = new ArrayList<Business>();
		ArrayList<Business> notVisibleToReturn = new ArrayList<Business>();
		String json = getBusinessesList();
		Gson gson = new Gson();
		Log.d("IVRTREETAG","Prima diTrento! "+json);
		if (json.contains("open_link")) {
			Log.d("BUSINESSTAG", "My partial JsOn OPenLink is  " + json.substring(json.indexOf("open_link")));
			try {
				BusinessesList list = gson.fromJson(json, BusinessesList.class);
				ArrayList<Business> businesses = list.getBusinesses();

				for (Business t : businesses) {
					Log.d("BUSINESSTAG3", "thw businesses list names  " + t.getDenomination());
					for (IvrObj ivrobj1 : t.getIvr_list()) {
						//fallback
						if (ivrobj1.getOpen_link() == null) {
							// Replacing a missing open_link with an empty OpenLinkObj lets callers
							// use getOpen_link without a null check.
							ivrobj1.setOpen_link(new OpenLinkObj());
						}
					}
					if(t.getDenomination().contains("Trento"))
					{
						Log.d("IVRTREETAG","Trento! "+t.toString());
					}


					if (t.isVisible()) visibleToReturn.add(t);
					else notVisibleToReturn.add(t);

				}
				if (putHiddenAtTheEnd) visibleToReturn.addAll(notVisibleToReturn);
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("BUSINESSTAG", "Catch " + e.toString());
				// On any failure, the caller gets the visible businesses collected so far plus one
				// default Business.
				visibleToReturn.add(new Business());
			}
		}

		return visibleToReturn;
	}

	//Only visibile
	public ArrayList<Business> getVisibleBusinessesArrayList(){
		// Unlike getBusinessesArrayList, this needs no "open_link" text and does not fill in
		// missing open links.
		ArrayList<Business> visibleToReturn = new ArrayList<Business>();
		String json = getBusinessesList();
		Gson gson = new Gson();
		// Any exception, or a null parse result, leaves the list with whatever was collected,
		// which may be empty; the exception is logged.
		try{
			BusinessesList list = gson.fromJson(json, BusinessesList.class);
			if(list!=null)
			{
			ArrayList<Business> businesses = list.getBusinesses();

			for(Business t:businesses){
			
				if(t.isVisible()) visibleToReturn.add(t);

			}

			}
			else {
				BusinessesList list2 = new BusinessesList();

			}
		}catch(Exception e){
			Log.d("BUSINESSTAG", "Catch " + e.toString());
		}
		return visibleToReturn;
	}

	//Only hidden
	public ArrayList<Business> getHiddenBusinessesArrayList(){
		// Only a JsonSyntaxException is caught here; a null parse result also yields an empty
		// list.
		ArrayList<Business> hiddenToReturn = new ArrayList<Business>();
		String json = getBusinessesList();
		Gson gson = new Gson();
		Log.d("TAG_bussiness_list","json list "+json);
		try{
			BusinessesList list = gson.fromJson(json, BusinessesList.class);
			if(list==null)
			{
				return new ArrayList<Business>();
			}

			ArrayList<Business> businesses = list.getBusinesses();

			for(Business t:businesses){

				if(!t.isVisible()) hiddenToReturn.add(t);

			}

		}catch(JsonSyntaxException e){
			Log.d("TAG_bussiness_list","json exc "+e.toString());
			return new ArrayList<Business>();
		}
		return hiddenToReturn;
	}
}
