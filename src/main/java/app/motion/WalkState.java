/*
 * Stages of walk tracking, from idle through detection and walking to stopping.
 */
package app.motion;

public enum WalkState {
    IDLE,
    DETECTED,
    WALKING,
    PAUSED,
    STOPPING
}
