package com.renmetra.svetdushi;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): Robolectric plays Android and launches MainActivity through create, start
 * and resume, then this prints what it did. Not a test: surefire does not pick this name up.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("URL loaded: " + shadowOf(activity.webView).getLastLoadedUrl());
        for (NotificationChannel channel : activity.getSystemService(NotificationManager.class).getNotificationChannels()) {
            System.out.println("Notification channel: " + channel.getId() + " (" + channel.getName() + ")");
        }
        System.out.println("Bridge \"Android\": " + shadowOf(activity.webView).getJavascriptInterface("Android"));
    }
}
