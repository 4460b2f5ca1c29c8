/*
 * Performs one UI action on MainActivity chosen by an integer kind. The action is showing a fixed
 * toast, launching the notification or activity-recognition permission request, or calling the
 * page's notificationPermissionGranted handler. Permission answers arrive asynchronously at the
 * launchers' registered callbacks, not at this runnable.
 */
package app.bridge;

import android.Manifest;
import android.webkit.WebView;
import android.widget.Toast;

import com.renmetra.svetdushi.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class ToastRunnable implements Runnable {
    public final MainActivity activity;
    /**
     * Cases 0 to 7 are named; any other value, including negatives, launches the
     * activity-recognition request.
     */
    public final int kind;

    public ToastRunnable(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                Toast.makeText(
                        activity,
                        "Для работы в фоне нужно отключить оптимизацию батареи",
                        Toast.LENGTH_LONG
                ).show();
                return;
            }
            // Kinds 1 and 2 show the same short toast.
            case 1:
            case 2: {
                Toast.makeText(
                        activity,
                        "Отслеживание прогулок включено",
                        Toast.LENGTH_SHORT
                ).show();
                return;
            }
            case 3: {
                Toast.makeText(
                        activity,
                        "Для работы в фоне требуется отключить оптимизацию батареи",
                        Toast.LENGTH_LONG
                ).show();
                return;
            }
            case 4: {
                Toast.makeText(
                        activity,
                        "Не удалось открыть настройки батареи",
                        Toast.LENGTH_SHORT
                ).show();
                return;
            }
            case 5: {
                // The launcher must already be registered, which the activity result API requires
                // before the activity reaches STARTED. POST_NOTIFICATIONS is a runtime permission
                // from API 33.
                activity.notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                return;
            }
            case 6: {
                WebView wv = activity.webView;
                if (wv == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
                // The null callback discards the script's return value.
                wv.evaluateJavascript(
                        "window.notificationPermissionGranted && window.notificationPermissionGranted()",
                        null
                );
                return;
            }
            case 7: {
                WebView wv = activity.webView;
                if (wv == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
                wv.evaluateJavascript(
                        "window.notificationPermissionGranted && window.notificationPermissionGranted()",
                        null
                );
                return;
            }
            default: {
                // ACTIVITY_RECOGNITION is a runtime permission from API 29.
                activity.activityRecognitionLauncher.launch(Manifest.permission.ACTIVITY_RECOGNITION);
                return;
            }
        }
    }
}
