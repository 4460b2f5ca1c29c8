/*
 * Abstract BroadcastReceiver adding no members; subclasses supply onReceive.
 */
package app.bridge;

import android.content.BroadcastReceiver;

public abstract class BaseReceiver extends BroadcastReceiver {}
