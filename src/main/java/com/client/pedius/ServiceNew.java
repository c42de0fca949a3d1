/*
 * Hosts FragmentServices in a plain activity and keeps a static reference to the live instance so
 * that stopActivity can finish it from other code; onDestroy clears that reference only while it
 * still points to this instance.
 */
package com.client.pedius;

import android.os.Bundle;

import com.client.pedius.logger.MyLog;
import com.client.pedius.restyle.FragmentServices;

/**
 * The services list as a screen of its own: the home screen's services tab (FragmentServices).
 */
public class ServiceNew extends PediusBaseActivity {
    private static ServiceNew instance;

    public static void stopActivity() {
        if (instance != null) {
            MyLog.printLog("ServiceNew", "Stop previous activity " + instance.getIntent());
            instance.finish();
        } else {
            MyLog.printLog("ServiceNew", "Instance is null");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_service_new);
        // The fragment is added only on a fresh start, because after a recreation the fragment
        // manager restores the first one and a second would stack on it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.service_new_container, new FragmentServices()).commit();
        }
    }

    @Override
    protected void onDestroy() {
        if (instance == this) instance = null;
        super.onDestroy();
    }
}
