/*
 * Resolves a Firebase Dynamic Link from the activity's intent, or one saved earlier under
 * "DEEP_LINK", and routes it. When a "COOKIE" preference exists, the link is handled at once by
 * serviceDeepLink. Otherwise it is saved under DEEP_LINK and StartActivity is launched, so a later
 * manageDeepLink call can pick it up. serviceDeepLink acts only on the "/service" path: it reads
 * the serviceID query parameter, reads the business list on a background thread and starts the IVR
 * for each matching business.
 */
package com.client.pedius;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.client.pedius.businesses.Business;
import com.client.pedius.businesses.BusinessesDbManager;
import com.client.pedius.ivr_v2.Start_Ivr;
import com.client.pedius.util.SharedPreferencesManagerImpl;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class FirebaseGetter {

    /**
     * Supplies the intent, the listener lifetime, the preferences and the activity starts.
     */
    private Activity context;
    public FirebaseGetter(Activity context){
        this.context = context;
    }

    public void manageDeepLink(){
        // Listeners are bound to the activity, so the SDK removes them when the activity stops.
        FirebaseDynamicLinks.getInstance().getDynamicLink(context.getIntent())
                .addOnSuccessListener(context, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        Log.d("STANDARD_LOG_DEEP_M", "BASE ACTIVITY RICEVE IL LINK");
                        SharedPreferencesManagerImpl SPManager = new SharedPreferencesManagerImpl(context.getApplicationContext());
                        SharedPreferences spm = SPManager.getEncryptedSharedPreferences();
                        // Value written by getDeepLink when no cookie was present; it is used only
                        // when the intent carries no dynamic link.
                        String sh = spm.getString("DEEP_LINK", null);
                        Uri deepLink = null;
                        if (pendingDynamicLinkData != null) {
                            Log.d("STANDARD_LOG_DEEP_M", "passo da standard");
                            deepLink = pendingDynamicLinkData.getLink();
                            getDeepLink(deepLink, spm);
                        } else if (sh != null && !sh.equalsIgnoreCase("")) {
                            Log.d("STANDARD_LOG_DEEP_M", "passo da SH ho sh è eguale a-" + sh + "-");
                            deepLink = Uri.parse(sh);
                            getDeepLink(deepLink, spm);
                        } else {
                            Log.d("STANDARD_LOG_DEEP_M", "vuoto o null");
                        }
                    }
                })
                .addOnFailureListener(context, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.d("STANDARD_LOG_DEEP_M", "BASE  getDynamicLink:onFailure", e);
                    }
                });

    }

    private void getDeepLink(Uri deepLink, SharedPreferences spm){
        Log.d("STANDARD_LOG_DEEP_M", "BASE ACTIVITY PARTE ON RESUME RICEVE IL LINK E LO SALVA "+deepLink.toString());
        String cookie=spm.getString("COOKIE",null);
        Log.d("STANDARD_LOG_DEEP_M", "ho il cookie ? "+cookie);
        // Only the presence of COOKIE is tested; its value is never read.
        if(cookie!=null){
            Log.d("STANDARD_LOG_DEEP_M", "si diverso da null");
            serviceDeepLink(deepLink.toString());
        }else{
            Intent intent = new Intent(context, StartActivity.class);
            SharedPreferences.Editor editor = spm.edit();
            // The link is kept for a later pass and StartActivity is started; this method does not
            // finish the current activity.
            editor.putString("DEEP_LINK", deepLink.toString());
            editor.commit();
            context.startActivity(intent);
        }
    }


    public void serviceDeepLink(String link){
        Log.d("STANDARD_LOG_DEEP_M", "sono etratto deep link "+link);
        // Null or empty links are ignored. Example: a link with path "/service" and query
        // serviceID=42 matches case-insensitively and yields id 42; any other path does nothing.
        if(link!= null && !link.equalsIgnoreCase("")){
            Uri deep = Uri.parse(link);
            Log.d("STANDARD_LOG_DEEP_M", "ecco deep "+deep.getPath()+" ");
            if(deep.getPath()!= null && deep.getPath().equalsIgnoreCase("/service")) {
                int serviceId =getServiceIdFromDeepLink(deep);
                BusinessesDbManager bdbm = new BusinessesDbManager(context.getApplicationContext());
                // This size read for the log runs on the calling thread, before the worker starts.
                Log.d("STANDARD_LOG_DEEP_M", "BASE_ACTIVITY fa partire con size dei businesses "+bdbm.getBusinessesArrayList(true).size());
                new Thread(new Runnable() {
                    public void run() {
                        // give the businesses list up to two seconds to be filled
                        CountDownLatch cdl = new CountDownLatch(1);
                        if (bdbm.getBusinessesArrayList(true).size() == 0) {
                            try {
                                cdl.await(2, TimeUnit.SECONDS);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        ArrayList<Business> lista = bdbm.getBusinessesArrayList(true);
                        // Every business whose id equals serviceId is launched, from this
                        // background thread.
                        for (int a = 0; a < lista.size(); a++) {
                            Business b = lista.get(a);
                            if (b.getId() == serviceId) {
                                launchBusinessActivity(b);
                            }
                        }
                    }
                }).start();
            }
        }

    }

    /**
     * Missing or non-numeric parameters give -1. Example: serviceID absent leaves "-1", which
     * parses to -1; serviceID=abc throws, the exception is swallowed, and -1 is returned.
     */
    private int getServiceIdFromDeepLink(Uri deep){
        String serviceIdText = "-1";
        if(deep.getQueryParameter("serviceID") != null){
            serviceIdText = deep.getQueryParameter("serviceID");
        }
        int serviceID = -1;
        try{
            serviceID = Integer.parseInt(serviceIdText);
        }catch(Exception e){

        }
        return serviceID;
    }

    private void launchBusinessActivity(Business b ){
        // The application context, not the activity, is passed to Start_Ivr.
        new Start_Ivr(context.getApplicationContext()).start_ivr(b);
    }
}
