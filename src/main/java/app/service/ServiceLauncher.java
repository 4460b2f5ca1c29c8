package app.service;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.renmetra.svetdushi.walk.WalkDetectionService;

/**
 * Starts WalkDetectionService as a foreground service with no action, which puts it in detection
 * mode.
 */
public final class ServiceLauncher {

    public static void start(Context context) {
        ContextCompat.startForegroundService(context, new Intent(context, WalkDetectionService.class));
    }
}
