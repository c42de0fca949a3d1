/*
 * Builds the launch extras for PediusIvr and starts it from the stored Context. One start_ivr
 * overload takes raw values; the other takes a Business, clears the saved deep link first, and
 * also sets the service id, the language and a white text color.
 */
package com.client.pedius.ivr_v2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.client.pedius.businesses.Business;
import com.client.pedius.util.SharedPreferencesManagerImpl;
import com.google.gson.Gson;

public class Start_Ivr {
	
	public Context class_context;
    private Bundle  bundleObj_tosend;
    public Start_Ivr(Context class_context){
    	this.class_context  = class_context; 
    }

    public String ivr;

    public Start_Ivr(String ivr,Context class_context){
        this.ivr=ivr;
        this.class_context  = class_context;
    }


    /**
     * Puts nodes, connections, colors, title and image, but not ivr_service_id or ivr_language,
     * which PediusIvr.get_bundleObj also reads.
     */
    public void start_ivr(String nodes,String connection,String bac_color,String text_color,String ivr_title,String link_img){
        bundleObj_tosend = new Bundle();
        bundleObj_tosend.putString("nodes", nodes);
        bundleObj_tosend.putString("connections", connection);
        bundleObj_tosend.putString("ivr_bc", bac_color);
        bundleObj_tosend.putString("ivr_tc", text_color);
        bundleObj_tosend.putString("ivr_title", ivr_title);
        bundleObj_tosend.putString("ivr_img", link_img);


        Intent myIntent = new Intent(class_context, PediusIvr.class);
        myIntent.putExtras( bundleObj_tosend );
        class_context.startActivity(myIntent);

    }


    public void start_ivr(Business business){

        SharedPreferencesManagerImpl sh_p= new SharedPreferencesManagerImpl(class_context.getApplicationContext());
        SharedPreferences sh_prefs = sh_p.getEncryptedSharedPreferences();
        SharedPreferences.Editor editor = sh_prefs.edit();
        Log.d("STANDARD_LOG_DEEP_M","START IVR CANCELLO IL DEEP LINK");
        // Empties DEEP_LINK with a synchronous commit before the screen is started.
        editor.putString("DEEP_LINK","");
        editor.commit();

        bundleObj_tosend = new Bundle();
        Gson gson = new Gson();
        bundleObj_tosend.putString("ivr_service_id", String.valueOf(business.getId()));
        // The node list is sent as JSON, which PediusIvr parses back into an IvrTree.
        bundleObj_tosend.putString("nodes", gson.toJson(business.getIvr_list()));
        bundleObj_tosend.putString("ivr_bc", business.getColor());
        bundleObj_tosend.putString("ivr_tc", "#ffffff");
        bundleObj_tosend.putString("ivr_title", business.getDenomination());
        bundleObj_tosend.putString("ivr_img", business.getImg_url());
        bundleObj_tosend.putString("ivr_language", business.getLanguage());



        Intent myIntent = new Intent(class_context, PediusIvr.class);
        myIntent.putExtras(bundleObj_tosend);

        // NEW_TASK lets class_context be a non-activity context, from which startActivity would
        // otherwise refuse to launch.
        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        class_context.startActivity(myIntent);
    }
	
}
