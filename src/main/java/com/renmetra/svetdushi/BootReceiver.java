/*
 * Starts the walk detection service after the device finishes booting, unless the stored
 * preference turns it off.
 */
package com.renmetra.svetdushi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.motion.WalkRepository;

import app.service.ServiceLauncher;

@SuppressWarnings("unused")
public final class BootReceiver extends BroadcastReceiver{
    public void onReceive(Context context, Intent intent){
        if( Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) ){
            Log.d("BootReceiver", "Boot completed, checking services to start");
            final WalkRepository repository = WalkRepository.getInstance(context);
            // The preference defaults to true, so a missing key still starts the service.
            if(repository.prefs.getBoolean("service_enabled", true)) {
                Log.d("BootReceiver", "Starting WalkDetectionService");
                // Any exception from starting is caught and logged so the receiver returns
                // normally.
                try {
                    ServiceLauncher.start(context);
                }
                catch(java.lang.Exception exception){
                    Log.e("BootReceiver", "Failed to start WalkDetectionService", exception);
                }
            }
        }
    }
}
