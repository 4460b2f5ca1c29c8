/*
 * Relays notification button actions to WalkDetectionService. Each recognized action string is
 * copied onto a new intent aimed at that service, which is then started as a foreground service.
 * Only the start-walk action carries data, an environment name. A null or unrecognized action is
 * logged and otherwise ignored.
 */
package com.renmetra.svetdushi.walk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

@SuppressWarnings("unused")
public final class NotificationActionReceiver extends BroadcastReceiver{
    public void onReceive(Context context, Intent intent){
        // Holds the environment sent to the service; it is set only in the start-walk branch.
        String environmentName;
        Log.d("NotificationActionReceiver", "Received action: " + intent.getAction());
        String action = intent.getAction();
        if(action != null){
            Intent intent2;
            switch(action){
                case "com.renmetra.svetdushi.ACTION_STOP_TRACKING":{
                    Log.d("NotificationActionReceiver", "Stopping tracking");
                    // The action on the outgoing intent equals the incoming one, so the service
                    // sees the same strings the notification sent.
                    intent2=new Intent(context, WalkDetectionService.class);
                    intent2.setAction("com.renmetra.svetdushi.ACTION_STOP_TRACKING");
                    // startForegroundService obliges the started service to call startForeground
                    // soon after, or the system stops it; each branch below relies on the same
                    // rule.
                    context.startForegroundService(intent2);
                    break;
                }
                case "com.renmetra.svetdushi.ACTION_START_WALK":{
                    // The extra is optional. With no extra the walk is sent with "CITY", while any
                    // non-null extra, even an empty string, is passed through unchanged.
                    String environment = intent.getStringExtra("environment");
                    if(environment == null){
                        environmentName = "CITY";
                    }
                    else{
                        environmentName = environment;
                    }
                    Log.d("NotificationActionReceiver", "Starting walk with environment: ".concat(environmentName));
                    intent2=new Intent(context, WalkDetectionService.class);
                    intent2.setAction("com.renmetra.svetdushi.ACTION_START_WALK");
                    // Forwarded under the same key it arrived under.
                    intent2.putExtra("environment", environmentName);
                    context.startForegroundService(intent2);
                    break;
                }
                // Dismiss, auto-start, resume, stop and pause forward only the action, with no
                // extras.
                case "com.renmetra.svetdushi.ACTION_DISMISS":{
                    Log.d("NotificationActionReceiver", "Dismissing detection");
                    intent2=new Intent(context, WalkDetectionService.class);
                    intent2.setAction("com.renmetra.svetdushi.ACTION_DISMISS");
                    context.startForegroundService(intent2);
                    break;
                }
                case "com.renmetra.svetdushi.ACTION_AUTO_START":{
                    Log.d("NotificationActionReceiver", "Auto-starting walk");
                    intent2=new Intent(context, WalkDetectionService.class);
                    intent2.setAction("com.renmetra.svetdushi.ACTION_AUTO_START");
                    context.startForegroundService(intent2);
                    break;
                }
                case "com.renmetra.svetdushi.ACTION_RESUME_WALK":{
                    Log.d("NotificationActionReceiver", "Resuming walk");
                    intent2=new Intent(context, WalkDetectionService.class);
                    intent2.setAction("com.renmetra.svetdushi.ACTION_RESUME_WALK");
                    context.startForegroundService(intent2);
                    break;
                }
                case "com.renmetra.svetdushi.ACTION_STOP_WALK":{
                    Log.d("NotificationActionReceiver", "Stopping walk");
                    intent2=new Intent(context, WalkDetectionService.class);
                    intent2.setAction("com.renmetra.svetdushi.ACTION_STOP_WALK");
                    context.startForegroundService(intent2);
                    break;
                }
                case "com.renmetra.svetdushi.ACTION_PAUSE_WALK":{
                    Log.d("NotificationActionReceiver", "Pausing walk");
                    intent2=new Intent(context, WalkDetectionService.class);
                    intent2.setAction("com.renmetra.svetdushi.ACTION_PAUSE_WALK");
                    context.startForegroundService(intent2);
                    break;
                }
                // Any other action string falls here and starts nothing.
                default:{
                }
            }
        }
    }
}
