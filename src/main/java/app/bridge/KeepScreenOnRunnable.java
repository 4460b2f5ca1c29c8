package app.bridge;

import com.renmetra.svetdushi.MainActivity;

/**
 * Adds or clears the keep-screen-on window flag (128) on the activity.
 */
public final class KeepScreenOnRunnable implements Runnable {
    public final boolean keepScreenOn;
    public final MainActivity activity;

    public KeepScreenOnRunnable(boolean keepScreenOn, MainActivity activity) {
        this.keepScreenOn = keepScreenOn;
        this.activity = activity;
    }

    /**
     * Window flags must be changed on the UI thread, so this is posted there through
     * runOnUiThread.
     */
    @Override
    public final void run() {
        if (keepScreenOn) {
            // 128 is WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON.
            activity.getWindow().addFlags(128);
        } else {
            activity.getWindow().clearFlags(128);
        }
    }
}
