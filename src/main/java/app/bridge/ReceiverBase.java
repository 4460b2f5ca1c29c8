/*
 * BroadcastReceiver base with no members of its own; onReceive comes from subclasses.
 */
package app.bridge;

import android.content.BroadcastReceiver;

public abstract class ReceiverBase extends BroadcastReceiver {}
