/*
 * Delayed jobs for WalkDetectionService; each acts only if the service is still in the expected
 * state, so a run after the state has moved on does nothing.
 */
package app.motion;

import android.util.Log;

import com.renmetra.svetdushi.walk.WalkDetectionService;

public final class WalkTimeoutTask implements Runnable {

    public final int kind;

    public final WalkDetectionService service;

    public WalkTimeoutTask(WalkDetectionService walkDetectionService, int kind) {
        this.kind = kind;
        this.service = walkDetectionService;
    }

    // kind 0 stops an inactive walk; any other kind auto-starts a detected walk.
    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                if (service.state == WalkState.WALKING) {
                    Log.d("WalkDetectionService", "Inactivity timeout - stopping walk");
                    service.stopWalk();
                }
                break;
            default:
                if (service.state == WalkState.DETECTED) {
                    Log.d("WalkDetectionService", "Auto-starting walk with CITY environment");
                    // Fallback after a detection notification goes unanswered; it always picks
                    // CITY, not the last saved environment.
                    service.startWalk(Environment.CITY);
                }
                break;
        }
    }
}
