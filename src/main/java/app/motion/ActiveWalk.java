/*
 * Holds the mutable state of a walk in progress and derives its running time from wall-clock
 * milliseconds. The start time and the pause bookkeeping (totalPausedMs plus an open pause in
 * pausedAt) feed getElapsedSeconds, which formatElapsed turns into a minutes:seconds string.
 * equals, hashCode and toString cover all seven fields, so step, pause and time updates can change
 * an instance's hash.
 */
package app.motion;

import kotlin.jvm.internal.Intrinsics;

public final class ActiveWalk {

    /**
     * Wall-clock milliseconds; the base from which elapsed time is measured.
     */
    public final long startTime;

    public final Environment environment;

    public int stepCount;

    public long lastStepTime;

    /**
     * Milliseconds spent in pauses that have already ended.
     */
    public long totalPausedMs;

    /**
     * Start of the pause still open, in milliseconds, or null; elapsed time subtracts from it even
     * if isPaused is false.
     */
    public Long pausedAt;

    public boolean isPaused;

    public ActiveWalk(long startTime, Environment environment, int stepCount, long lastStepTime, long totalPausedMs, Long pausedAt, boolean isPaused) {
        Intrinsics.checkNotNullParameter(environment, "environment");
        this.startTime = startTime;
        this.environment = environment;
        this.stepCount = stepCount;
        this.lastStepTime = lastStepTime;
        this.totalPausedMs = totalPausedMs;
        this.pausedAt = pausedAt;
        this.isPaused = isPaused;
    }

    public final String formatElapsed() {
        long elapsedSeconds = getElapsedSeconds();
        long secondsPerMinute = 60;
        // Minutes are not wrapped into hours: 3725 seconds gives 62 and 5, printed as 62:05.
        long minutes = elapsedSeconds / secondsPerMinute;
        long seconds = elapsedSeconds % secondsPerMinute;
        return String.format("%02d:%02d", minutes, seconds);
    }

    // Elapsed walking time in seconds, excluding total and current pauses.
    public final long getElapsedSeconds() {
        // An open pause counts up to now, e.g. pausedAt 90 000 with now 100 000 adds 10 000 ms of
        // pause.
        long currentPauseMs = pausedAt != null ? System.currentTimeMillis() - pausedAt : 0L;
        // Example: start 0, now 100 000, totalPausedMs 20 000 and an open pause of 10 000 give 70
        // 000 ms, returned as 70.
        long elapsedMs = ((System.currentTimeMillis() - this.startTime) - this.totalPausedMs) - currentPauseMs;
        // A clock set back, or pauses longer than the span, would go negative; zero is returned
        // instead.
        if (elapsedMs < 0) {
            elapsedMs = 0;
        }
        return elapsedMs / 1000;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ActiveWalk activeWalk)) {
            return false;
        }
        if (this.startTime != activeWalk.startTime) {
            return false;
        }
        if (this.environment != activeWalk.environment) {
            return false;
        }
        if (this.stepCount != activeWalk.stepCount) {
            return false;
        }
        if (this.lastStepTime != activeWalk.lastStepTime) {
            return false;
        }
        if (this.totalPausedMs != activeWalk.totalPausedMs) {
            return false;
        }
        if (!Intrinsics.areEqual(this.pausedAt, activeWalk.pausedAt)) {
            return false;
        }
        return this.isPaused == activeWalk.isPaused;
    }

    public final int hashCode() {
        int startTimeHash = Long.hashCode(this.startTime);
        int lastStepTimeHash = Long.hashCode(this.lastStepTime);
        int pausedAtHash = pausedAt == null ? 0 : pausedAt.hashCode();
        return Boolean.hashCode(this.isPaused) + ((((Long.hashCode(this.totalPausedMs) + ((lastStepTimeHash + ((Integer.hashCode(this.stepCount) + ((this.environment.hashCode() + (startTimeHash * 31)) * 31)) * 31)) * 31)) * 31) + pausedAtHash) * 31);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("ActiveWalk(startTime=");
        sb.append(startTime);
        sb.append(", environment=");
        sb.append(environment);
        sb.append(", stepCount=");
        sb.append(stepCount);
        sb.append(", lastStepTime=");
        sb.append(lastStepTime);
        sb.append(", totalPausedMs=");
        sb.append(totalPausedMs);
        sb.append(", pausedAt=");
        sb.append(pausedAt);
        sb.append(", isPaused=");
        sb.append(isPaused);
        sb.append(")");
        return sb.toString();
    }
}
