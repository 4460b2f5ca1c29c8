/*
 * Adds or clears FLAG_KEEP_SCREEN_ON on MainActivity's window, according to a flag fixed at
 * construction. Window changes belong on the UI thread, so it should run there, for example via
 * runOnUiThread.
 */
package app.bridge;

import android.view.WindowManager;

import com.renmetra.svetdushi.MainActivity;

/**
 * Adds or clears the keep-screen-on window flag on the activity.
 */
public final class KeepScreenOnRunnable implements Runnable {
    public final boolean keepScreenOn;
    public final MainActivity activity;

    public KeepScreenOnRunnable(boolean keepScreenOn, MainActivity activity) {
        this.keepScreenOn = keepScreenOn;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Adding a flag that is already set, or clearing one that is absent, leaves the window
        // unchanged.
        if (keepScreenOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
