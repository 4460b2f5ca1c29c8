/*
 * A one-second tick for WalkDetectionService that refreshes the notification while a walk exists.
 */
package app.motion;

import com.renmetra.svetdushi.walk.WalkDetectionService;

public final class StepUpdateTask implements Runnable {

    public final WalkDetectionService service;

    public StepUpdateTask(WalkDetectionService walkDetectionService) {
        this.service = walkDetectionService;
    }

    @Override // java.lang.Runnable
    public final void run() {
        if (service.activeWalk != null) {
            service.updateNotification();
        }
        // Reposts itself only in WALKING; any other state ends the chain until it is posted again.
        if (service.state == WalkState.WALKING) {
            service.handler.postDelayed(this, 1000L);
        }
    }
}
