/*
 * Sends every JavaScript console message from the WebView to Logcat under the tag WebView, logging
 * a missing message as an empty string.
 */
package app.bridge;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

/**
 * Forwards `onConsoleMessage` from JS to `Log.d("WebView", …)`.
 */
public final class ConsoleLogChromeClient extends WebChromeClient {
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        String msg = (consoleMessage != null) ? consoleMessage.message() : null;
        if (msg == null) msg = "";

        Log.d("WebView", msg);
        // Returning true marks the message as handled.
        return true;
    }
}
