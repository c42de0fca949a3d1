/*
 * Logs a user in against the profile service, then fetches account details, and returns a status
 * string to the calling LoginAbstract. doInBackground unpacks six execute arguments, chooses the
 * profile base link from StartActivity.DEBUG_TYPE_VALUE, and runs either the refresh-token path or
 * the credential path. Both paths collect carrier codes and location, post a JSON body, store the
 * returned jwt and confirmation flag in encrypted preferences, and on success chain into
 * getAccountInfo. The shared fields loginCookie and resultValue carry the outcome to
 * onPostExecute, which hands both to onLoginDone.
 */
package com.client.pedius.connection;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.client.pedius.LoginAbstract;
import com.client.pedius.StartActivity;
import com.client.pedius.json.ParseLoginCookie;
import com.client.pedius.util.CommonUtilities;
import com.client.pedius.util.Encoding;
import com.client.pedius.util.SharedPreferencesManagerImpl;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class LoginConnection extends AsyncTask<Object, Void, String> {

	private String type;
	private String username;
	private String password;
	private String refresh_token;

	private LoginAbstract login_activity;

	private String mcc;
	private String mnc;
	
	private ParseLoginCookie loginCookie;

	/**
	 * Default base link for the login calls; doInBackground swaps in the APP link when the debug
	 * type is exactly "APP".
	 */
	private String USER_PROFILE_LINK =CommonUtilities.USER_PROFILE_LINK_DEV;
	
	/**
	 * setCarrierAndLocation overwrites these before each request, with decimal strings or with
	 * "unset".
	 */
	private String lat = "";
	private String lon = "";
	
	private boolean privacy_policy_accepted=false;
	
	private GetUserDataRestyle gud;
	
	/**
	 * The login paths return these codes as decimal text; for example, a 403 on credential login
	 * yields "-4", the text of COD_EXPIRED.
	 */
	public static final int	COD_FAIL_LOGIN = -1;
	public static final int	COD_CONFIRMATION_REQUIRED = -2;
	public static final int	COD_EXPIRATION = -3;
	public static final int	COD_EXPIRED = -4;
	public static final int	COD_SUCCESS_CODE = 0;
	/**
	 * Outcome shared by both login paths and getAccountInfo. Each path first resets it to "-5",
	 * and that value is returned whenever no branch assigns another, for example after a 200 whose
	 * body contains "html".
	 */
	private String resultValue = "-5";
	
	private SharedPreferences preferences;
	private SharedPreferences sharedPref_server;
	private String syncConnPref;
	
	/**
	 * One client instance sends both the login request and the follow-up account request.
	 */
	OkHttpRequest httpRequest=new OkHttpRequest();

	/**
	 * Expects execute(activity, username, password, type, privacy flag, refresh token). params[4]
	 * is unboxed to boolean, so it must be a non-null Boolean.
	 */
	@Override
	protected String doInBackground(Object... params) {
		 login_activity = (LoginAbstract) params[0]; //prende il context da LoginActivity
		 username = (String) params[1];
		 password = (String) params[2];
		 type = (String) params[3];
		 privacy_policy_accepted = (boolean)params[4];
		 refresh_token = (String)params[5];
		
		// The server address read here is used only by getAccountInfo; the login requests go to
		// USER_PROFILE_LINK.
		preferences = new SharedPreferencesManagerImpl(login_activity.getBaseContext()).getEncryptedSharedPreferences();
		syncConnPref = preferences.getString("pref_server_address", "");
		Log.d("DEBUG_TYPE_VALUE","eccolo 2"+StartActivity.DEBUG_TYPE_VALUE);
		if(StartActivity.DEBUG_TYPE_VALUE.equals("APP")){
			USER_PROFILE_LINK = CommonUtilities.USER_PROFILE_LINK_APP;
		}


		// A non-null refresh token always takes the token path, which sends it with the username;
		// password and type are then ignored.
		if(refresh_token!=null) {
			return auto_login_connection();
		}else{
			return login_connection();
		}
	}

	/**
	 * loginCookie is still null when the request failed or the body was rejected; the receiver
	 * gets the status and the cookie together.
	 */
	@Override
	protected void onPostExecute(String result) {
		login_activity.onLoginDone(result,loginCookie);
	}
	
	/**
	 * Posts the refresh token and email to loginWhitToken/pedius. A 200 with a usable body returns
	 * getAccountInfo's result. A 401 deletes only the stored refresh token and returns "-1". A 403
	 * whose body has result -1 returns "-4"; any other 403 logs out and clears the saved login,
	 * then returns "-1". A 400, a 500, any other code, or an exception returns "-5".
	 */
	private String auto_login_connection(){
		resultValue="-5";
		setCarrierAndLocation();

		Gson gson = new Gson();
		Log.d("auto_login_connection", "Test!!!!!!!!!!!!: " );

		PackageInfo pInfo = null;
		try {
			pInfo = login_activity.getPackageManager().getPackageInfo(login_activity.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// The device identifier goes out twice: hashed with SHA-256 as uuidDevToken, and as the
		// raw ANDROID_ID as devToken.
		String uuidDev = Encoding.to_sha256(Encoding.getUniqueID(login_activity));
		String android_id = Settings.Secure.getString(login_activity.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		JsonObject json = new JsonObject();
		json.addProperty("refresh_token", refresh_token);
		json.addProperty("email", username);
		// Only the first three characters of versionName are sent; for example, "2.4.1" becomes
		// "2.4".
		json.addProperty("apk_version", pInfo.versionName.substring(0,3));
		json.addProperty("os", "android " );
		json.addProperty("lat", lat);
		json.addProperty("lon", lon);
		json.addProperty("mcc", mcc);
		json.addProperty("mnc", mnc);
		json.addProperty("uuidDevToken", uuidDev);
		json.addProperty("devToken", android_id);
		json.addProperty("os_version", Build.VERSION.RELEASE);
		json.addProperty("phone_model", getDeviceName());
		json.addProperty("language", CommonUtilities.language);
		RequestBody body = RequestBody.create(MediaType.parse("application/json"), json.toString());
		Log.d("Auto_LOGIN_CONNECTION", "DOVREI INVIARE la richiesta di login");
		try {
			Response response = httpRequest.executePOST(USER_PROFILE_LINK + "loginWhitToken/pedius", body);
			Log.d("Auto_LOGIN_CONNECTION", "Response Json " + response.toString());
			switch (response.code()) {
				case HttpURLConnection.HTTP_OK: //200
					String answer = response.body().string();
					loginCookie = null;


					if (answer != null) {
						Log.d("Login_res", "res received");
						// A body containing "Problem" or "html" is treated as an error page:
						// loginCookie stays null, nothing is stored, getAccountInfo is skipped,
						// and the result stays "-5".
						if(answer.contains("Problem") || answer.contains("html")) {
						}else{
							Log.d("TEST", "risultato ricevuto");
							// The body is parsed twice: Gson fills the typed cookie, and org.json
							// reads jwt. A missing jwt key throws JSONException, which the catch
							// below turns into "-5".
							loginCookie = gson.fromJson(answer, ParseLoginCookie.class);
							JSONObject jsonObj = new JSONObject(answer);
							Log.d("CONFIRMED", "confirmed al login: " + loginCookie.getConfirmed());
							if (preferences == null) {
								preferences = new SharedPreferencesManagerImpl(login_activity.getBaseContext()).getEncryptedSharedPreferences();
							}
							preferences.edit().putString("JWT", jsonObj.getString("jwt")).commit();
							preferences.edit().putInt("user_is_confirmed", loginCookie.getConfirmed()).commit();
						}
						// The account call overwrites resultValue, so its outcome becomes the
						// final login result.
						if (loginCookie != null) {resultValue=getAccountInfo(loginCookie.getCookie());
						}
					}
					break;
				case HttpURLConnection.HTTP_BAD_REQUEST:
					Log.d("LOGIN_CONNECTION", "Error 400 Bad Request " + response.toString());
					resultValue = "-5";
					break;
				case HttpURLConnection.HTTP_UNAUTHORIZED:
					preferences.edit().remove("s_refreshToken").commit();
					Log.d("LOGIN_CONNECTION", "Error 501  Unauthorized " + response.toString());
					resultValue = "-1";
					break;
				case HttpURLConnection.HTTP_FORBIDDEN:
					String answer_403 = response.body().string();
					Log.d("LOGIN_CONNECTION", "Error 403  Forbidden " + response.toString());

					Log.d("LOGIN_CONNECTION", "answer " + answer_403);

					JSONObject json403 = new JSONObject(answer_403);
					// Clearing the saved login means the remember flag is turned off, username,
					// password and refresh token are set to null, the social tokens are emptied,
					// the login type is set to "none" and logged_user_data_pref is emptied.
					if (json403.has("result") && json403.getInt("result") == -1) {
						resultValue = "-4";
					} else {
						new OneSignalSender().logout(login_activity.getBaseContext());
						preferences.edit().putBoolean("s_remeber", false).putString("s_username", null)
								.putString("s_password", null).putString("s_refreshToken", null).putString("s_google_token", "").putString("s_facebook_token", "").putString("s_typelogin", "none").commit();
						String jwt = preferences.getString("s_refreshToken", "");
						SharedPreferences.Editor mPrefsEditor;
						mPrefsEditor = preferences.edit();
						mPrefsEditor.putString("logged_user_data_pref", "");
						mPrefsEditor.apply();
						resultValue = "-1";
					}
					break;
				case HttpURLConnection.HTTP_INTERNAL_ERROR://500
					Log.d("LOGIN_CONNECTION", "Error 500  Internal server error " + response.toString());
					resultValue = "-5";
					break;
				default:
					Log.d("LOGIN_CONNECTION", "Error Unknown  " + response.toString());
					JSONObject object = new JSONObject();
					object.put("error_status_code", response.code());
					object.toString();
					resultValue = "-5";
					break;
			}
		}
		catch(Exception e) {
			Log.d("LOGIN_CONNECTION", "exeption da capire " + e.toString());
			e.printStackTrace();
			resultValue = "-5";
		}
		return resultValue;
	}

	/**
	 * Posts the session cookie as a multipart form field to the stored server address plus
	 * getaccountinfo.json. On a 200 it copies country, name, surname, confirmed and
	 * country_accuracy into loginCookie and saves the confirmed flag again. Every other status
	 * code yields "-1", and any exception, including a missing JSON key, yields "-5". Both callers
	 * call it only with a non-null loginCookie.
	 */
	private String getAccountInfo(String cookie) {
		String answer;
		try {
			Log.d("getAccountInfo", "Request Json and link " + syncConnPref + "getaccountinfo.json");
			MultipartBody.Builder builder = new MultipartBody.Builder();
			builder.setType(MultipartBody.FORM);
			builder.addFormDataPart("cookie", cookie);
			RequestBody body = builder.build();

			Response response = httpRequest.executePOST(syncConnPref + "getaccountinfo.json", body);
			Log.d("getAccountInfo", "Response Json " + response.toString());
			if (response.code() == HttpURLConnection.HTTP_OK) {
				answer = response.body().string();
				JSONObject json = new JSONObject(answer);
				Log.d("getAccountInfo", "Code 200 OK " + json.getString("confirmed"));
				Log.d("getAccountInfo", "Code 200 OK " + json.getString("name"));
				loginCookie.setCountry(json.getString("country"));
				loginCookie.setName(json.getString("name"));
				loginCookie.setSurname(json.getString("surname"));
				loginCookie.setConfirmed(json.getInt("confirmed"));
				loginCookie.setCountry_accuracy(json.getString("country_accuracy"));

				if (preferences == null) {
					preferences = new SharedPreferencesManagerImpl(login_activity.getBaseContext()).getEncryptedSharedPreferences();
				}
				preferences.edit().putInt("user_is_confirmed", loginCookie.getConfirmed()).commit();

				// The status comes from the result field of the earlier login response, not from
				// this response; for example, a result of 0 becomes "0", which is
				// COD_SUCCESS_CODE.
				resultValue = Integer.toString(loginCookie.getResult());
			} else if (response.code() == HttpURLConnection.HTTP_BAD_REQUEST) {
				Log.d("getAccountInfo", "Error 400 Bad Request " + response.toString());
				resultValue = "-1";
			} else if (response.code() == HttpURLConnection.HTTP_FORBIDDEN) {
				Log.d("getAccountInfo", "Error 403  Forbidden " + response.toString());
				resultValue = "-1";
			} else if (response.code() == HttpURLConnection.HTTP_INTERNAL_ERROR) {    //500
				Log.d("getAccountInfo", "Error 500  Internal server error " + response.toString());
				resultValue = "-1";
			} else if (response.code() == HttpURLConnection.HTTP_UNAVAILABLE) {    //503
				Log.d("getAccountInfo", "Error 503  Service Unavailable " + response.toString());
				resultValue = "-1";
			} else {
				Log.d("getAccountInfo", "Error Unknown  " + response.toString());
				JSONObject object = new JSONObject();
				object.put("error_status_code", response.code());
				object.toString();
				resultValue = "-1";
			}
		}catch(Exception e) {
			Log.d("getAccountInfo", "exeption da whyy capire " + e.toString());
			e.printStackTrace();
			resultValue = "-5";
		}
		return resultValue;
	}

	/**
	 * Credential path, posting to login/pedius. Only type "normal", in any letter case, has its
	 * password replaced by a SHA-256 hex string; every other type sends the password unchanged.
	 * Status mapping: a 401 gives "-1"; a 403 always gives "-4" and clears nothing; a 400, a 500,
	 * any other code, or an exception gives "-5".
	 */
	private String login_connection(){
		resultValue="-5";
		setCarrierAndLocation();
		
		Gson gson = new Gson();
		Log.d("login_connection", "Test!!!!!!!!!!!!: " );

		String passwordParam = password;
		// type must be non-null here, because equalsIgnoreCase is called on it.
		if(type.equalsIgnoreCase("normal")) {
			passwordParam = to_sha256(password);
		}

		PackageInfo pInfo = null;
		try {
			pInfo = login_activity.getPackageManager().getPackageInfo(login_activity.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		String uuidDev = Encoding.to_sha256(Encoding.getUniqueID(login_activity));
		String android_id = Settings.Secure.getString(login_activity.getContentResolver(),
	            Settings.Secure.ANDROID_ID);

		JsonObject json = new JsonObject();
		json.addProperty("email", username);
		json.addProperty("password", passwordParam);
		json.addProperty("typeLogin", type);
		json.addProperty("apk_version", pInfo.versionName.substring(0,3));
		json.addProperty("os", "android " );
		json.addProperty("lat", lat);
		json.addProperty("lon", lon);
		json.addProperty("mcc", mcc);
		json.addProperty("mnc", mnc);
		json.addProperty("uuidDevToken", uuidDev);
		json.addProperty("devToken", android_id);
		json.addProperty("os_version", Build.VERSION.RELEASE);
		json.addProperty("phone_model", getDeviceName());
		json.addProperty("language", CommonUtilities.language);
		RequestBody body = RequestBody.create(MediaType.parse("application/json"), json.toString());
		Log.d("LOGIN_CONNECTION", "DOVREI INVIARE la richiesta di login");
		try {
			Response response = httpRequest.executePOST(USER_PROFILE_LINK + "login/pedius", body);
			Log.d("LOGIN_CONNECTION", "Response Json " + response.toString());
			switch (response.code()){
				case HttpURLConnection.HTTP_OK: //200
					Log.d("LOGIN_CONNECTION", "Code 200 OK " + response.toString());
					String answer = response.body().string();
					loginCookie = null;
					if (answer != null) {
						if(preferences == null){preferences = new SharedPreferencesManagerImpl(login_activity.getBaseContext()).getEncryptedSharedPreferences();}
						Log.d("Login_res", "res received");
						if(answer.contains("Problem") || answer.contains("html")) {
						}else{
							Log.d("TEST", "risultato ricevuto");
							loginCookie = gson.fromJson(answer, ParseLoginCookie.class);
							JSONObject jsonObj = new JSONObject(answer);
							Log.d("CONFIRMED", "confirmed al login: " + loginCookie.getConfirmed());
							preferences.edit().putString("JWT", jsonObj.getString("jwt")).commit();
							preferences.edit().putInt("user_is_confirmed", loginCookie.getConfirmed()).commit();

						}
						if (loginCookie != null) {
							resultValue=getAccountInfo(loginCookie.getCookie());
						}
					}
					break;
				case HttpURLConnection.HTTP_BAD_REQUEST: //400
					Log.d("LOGIN_CONNECTION", "Error 400 Bad Request " + response.toString());
					resultValue = "-5";
					break;
				case HttpURLConnection.HTTP_UNAUTHORIZED: //401
					Log.d("LOGIN_CONNECTION", "Error 501  Unauthorized " + response.toString());
					resultValue = "-1";
					break;
				case HttpURLConnection.HTTP_FORBIDDEN: //403
					Log.d("LOGIN_CONNECTION", "Error 403  Forbidden " + response.toString());
					resultValue = "-4";
					break;
				case HttpURLConnection.HTTP_INTERNAL_ERROR://500
					Log.d("LOGIN_CONNECTION", "Error 500  Internal server error " + response.toString());
					resultValue = "-5";
					break;
				default:
					Log.d("LOGIN_CONNECTION", "Error Unknown  " + response.toString());
					JSONObject object = new JSONObject();
					object.put("error_status_code", response.code());
					object.toString();
					resultValue = "-5";
					break;
			}
		}
		catch(Exception e) {
			Log.d("LOGIN_CONNECTION", "exeption da capire " + e.toString());
			e.printStackTrace();
			resultValue = "-5";
		}
		return resultValue;
	}

	
	  /**
	   * Avoids repeating the manufacturer when the model already begins with it. For example,
	   * manufacturer "samsung" with model "SM-G991B" gives "Samsung SM-G991B". The prefix test is
	   * case-sensitive.
	   */
	  private String getDeviceName() {
	    String manufacturer = Build.MANUFACTURER;
	    String model =Build.MODEL;
	    if (model.startsWith(manufacturer)) {
	        return capitalize(model);
	    } else {
	        return capitalize(manufacturer) + " " + model;
	    }
	  }

	 /**
	  * Upper-cases only the first character and returns "" for null or empty input.
	  */
	 private String capitalize(String s) {
	    if (s == null || s.length() == 0) {
	        return "";
	    }
	    char first = s.charAt(0);
	    if (Character.isUpperCase(first)) {
	        return s;
	    } else {
	        return Character.toUpperCase(first) + s.substring(1);
	    }
	  } 
	  
	/**
	 * Fills lat/lon and mcc/mnc for the login body. Without fine-location permission, or when no
	 * cached fix exists, both coordinates become "unset".
	 */
	private void setCarrierAndLocation() {
		if (ActivityCompat.checkSelfPermission(login_activity, Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			lat = "unset";
			lon = "unset";
			
		}else{
			LocationManager lm = (LocationManager) login_activity.getSystemService(Context.LOCATION_SERVICE);
			// Only the last cached network-provider fix is read; no new location is requested, so
			// the value may be stale.
			Location location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location != null){
				lat = String.valueOf(location.getLatitude());
				lon = String.valueOf(location.getLongitude());
				Log.d("position", ""+ "lat: " + location.getLatitude() + " long: "+location.getLongitude());
			}else{
				lat = "unset";
				lon = "unset";
			}
		}

		TelephonyManager manager = (TelephonyManager) login_activity.getSystemService(Context.TELEPHONY_SERVICE);


		Log.d("position_tag", ""+ "Operator Code : "		+ manager.getSimOperator() + " Operator Name : "
				+ manager.getSimOperatorName().toString() + " Country ISO : "
				+ manager.getSimCountryIso().toString() + " Sim state 1 : "
				+ manager.getSimState() + " Sim Operator : "
				+ manager.getSimOperator());
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
			Log.d("position_tag", ""+ "Cry : "+Build.VERSION.SDK_INT );
		} else {
			SubscriptionManager sm = SubscriptionManager.from(login_activity);

			TelephonyManager tm2 = (TelephonyManager) login_activity.getSystemService(Context.TELEPHONY_SERVICE);
		}
		// The SIM operator code is MCC (3 digits) followed by MNC
		String networkOperator = manager.getSimOperator();
		// A code of three characters or fewer, or none at all, leaves both fields as empty
		// strings. For example, "12345" splits into mcc "123" and mnc "45".
		if (networkOperator != null && networkOperator.length() > 3) {
			mcc = networkOperator.substring(0, 3);
			mnc = networkOperator.substring(3);
			Log.d("position_tag", mcc +" "+mnc);
		}else{
			mcc = "";
			mnc = "";
		}
	}
	
	private String to_MD5(String stringToReverse){
		MessageDigest m=null;
		try {
			m = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		m.reset();
		m.update(password.getBytes());
		byte[] digest = m.digest();
		BigInteger bigInt = new BigInteger(1,digest);
		String hashtext = bigInt.toString(16);
		// BigInteger.toString(16) drops leading zero digits, so this padding restores the fixed 32
		// hex digits of a 128-bit digest.
		while(hashtext.length() < 32 ){
		  hashtext = "0"+hashtext;
		}
		return hashtext;
	}


	/**
	 * Returns lowercase hex of the SHA-256 digest of the UTF-8 bytes, always 64 characters long.
	 * Any checked failure is rethrown as a RuntimeException.
	 */
	private String to_sha256(String base) {
		try{
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] hash = digest.digest(base.getBytes("UTF-8"));
			StringBuffer hexString = new StringBuffer();

			for (int i = 0; i < hash.length; i++) {
				// The mask turns a signed byte into 0 to 255, so byte -1 becomes "ff" and not
				// "ffffffff"; single digits are zero-padded, so 0x0f becomes "0f".
				String hex = Integer.toHexString(0xff & hash[i]);
				if(hex.length() == 1) hexString.append('0');
				hexString.append(hex);
			}

			return hexString.toString();
		} catch(Exception ex){
			throw new RuntimeException(ex);
		}
	}

}
