/*
 * Acts on the result of one of MainActivity's result launchers, selected by kind. Permission
 * answers arrive as a Boolean: they either start walk detection or call back into the page through
 * JavaScript. The return from settings arrives as an ActivityResult. In that case the
 * battery-optimization state is queried again, and when the app is exempt the walk service is
 * started and stored as enabled. Each script is guarded as window.fn && window.fn(), so a page
 * without that handler does nothing.
 */
package app.bridge;

import android.webkit.WebView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import app.motion.WalkRepository;
import app.service.ServiceLauncher;
import com.renmetra.svetdushi.MainActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * Activity result callback for MainActivity. The `kind` integer selects the request:
 *  - 0: notification permission
 *  - 1: activity recognition permission
 *  - 2: return from the battery optimization settings
 */
public final class ActivityResultHandler implements ActivityResultCallback {
    /**
     * Fixed at construction; any value other than 0 or 1 takes the settings branch and casts the
     * result to ActivityResult.
     */
    public final int kind;
    public final MainActivity activity;

    public ActivityResultHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object result) {
        if (kind == 0) {
            Boolean granted = (Boolean) result;
            if (granted) {
                WebView webView = activity.webView;
                // Reading webView before MainActivity assigns it throws
                // UninitializedPropertyAccessException instead of failing later on a null call.
                if (webView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
                webView.evaluateJavascript(
                        "window.notificationPermissionGranted && window.notificationPermissionGranted()",
                        null
                );
            } else {
                WebView webView = activity.webView;
                if (webView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
                webView.evaluateJavascript(
                        "window.notificationPermissionDenied && window.notificationPermissionDenied()",
                        null
                );
            }
        } else if (kind == 1) {
            Boolean granted = (Boolean) result;
            if (granted) {
                // A grant here calls walk detection directly; this method sends no JavaScript
                // callback for it.
                activity.startWalkDetection();
            } else {
                WebView webView = activity.webView;
                if (webView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
                webView.evaluateJavascript(
                        "window.walkTrackingDenied && window.walkTrackingDenied()",
                        null
                );
            }
        } else {
            ActivityResult activityResult = (ActivityResult) result;
            // The result code is not consulted, so leaving settings without granting the exemption
            // lands in the else branch.
            if (activity.isIgnoringBatteryOptimizations()) {
                ServiceLauncher.start(activity);
                WalkRepository.getInstance(activity).setServiceEnabled(true);
                // ToastRunnable kind 2 shows the short walk-tracking toast, while kind 3 below
                // shows the long battery-optimization hint.
                activity.runOnUiThread(new ToastRunnable(activity, 2));
                WebView webView2 = activity.webView;
                if (webView2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
                webView2.evaluateJavascript("window.walkTrackingEnabled && window.walkTrackingEnabled()", null);
            } else {
                activity.runOnUiThread(new ToastRunnable(activity, 3));
            }
        }
    }
}
