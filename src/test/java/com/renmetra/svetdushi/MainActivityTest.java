/*
 * Launches MainActivity under Robolectric and checks what the page and the user see: notification
 * channels, the WebView and its JavaScript bridge, reuse of the WebView across recreation, its
 * restore from saved state, cache clearing on a version change, back navigation, which links leave
 * the app, the bundled fallback page, downloads, console logging and the bridge's device calls.
 * Each test starts from cleared statics, drives the activity through an ActivityController or the
 * WebView's clients, and reads the results from Robolectric shadows.
 */
package com.renmetra.svetdushi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.VibratorManager;
import android.provider.Settings;
import android.webkit.ConsoleMessage;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;


import app.bridge.JsBridge;
import app.motion.WalkRepository;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

/** The page and the bridge's basics, from MainActivity as Robolectric launches it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The address loaded at launch; pages below it stay in the app, while other paths on the same
     * host open outside.
     */
    private static final String APP_URL = "https://webapp.example/static/app/";

    /**
     * MainActivity keeps a retained WebView and WalkRepository a single instance in statics that
     * outlive an activity; both are cleared so that no test inherits another's.
     */
    @Before
    public void freshProcess() {
        MainActivity.retainedWebView = null;
        WalkRepository.instance = null;
    }

    /**
     * Builds only what the WebView clients read here, the URL and whether it is for the main
     * frame; the other getters return fixed values.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * The page reaches the app through the object registered under the name Android, so that
     * object is the bridge the tests call.
     */
    private static JsBridge bridge(MainActivity activity) {
        return (JsBridge) shadowOf(activity.webView).getJavascriptInterface("Android");
    }

    @Test
    public void launchCreatesChannelsWebViewAndBridgeAndLoadsTheApp() {
        // A launch creates all three notification channels, puts the WebView first in the
        // container, registers the bridge and loads APP_URL.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        for (String channel : new String[]{"svet_dushi_reminders", "walk_detection", "walk_tracking"}) {
            assertNotNull(channel, manager.getNotificationChannel(channel));
        }
        FrameLayout container = activity.findViewById(R.id.webViewContainer);
        assertSame(activity.webView, container.getChildAt(0));
        assertNotNull(bridge(activity));
        assertEquals(APP_URL, shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void recreationKeepsTheWebViewAndFinishingDestroysIt() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        android.webkit.WebView webView = controller.get().webView;
        // A history entry plus a hash load set a last loaded URL that a second cold load of
        // APP_URL would overwrite, which is how the no-reload check works.
        shadowOf(webView).pushEntryToHistory(APP_URL);
        webView.loadUrl(APP_URL + "#practice");

        // Recreation keeps the WebView through the static, moves it into the new container without
        // loading again, and points the bridge at the new activity.
        controller.recreate();
        MainActivity recreated = controller.get();
        assertSame(webView, recreated.webView);
        assertSame(webView, ((FrameLayout) recreated.findViewById(R.id.webViewContainer)).getChildAt(0));
        assertEquals("no second load", APP_URL + "#practice", shadowOf(webView).getLastLoadedUrl());
        assertSame(recreated, bridge(recreated).getActivity());

        // Finishing comes before destroy so the activity is seen as finishing; only then is the
        // WebView destroyed and the static cleared.
        recreated.finish();
        controller.pause().stop().destroy();
        assertTrue(shadowOf(webView).wasDestroyCalled());
        assertNull(MainActivity.retainedWebView);
    }

    @Test
    public void savedStateIsRestoredIntoANewWebView() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        android.webkit.WebView old = first.get().webView;
        // Two history entries make canGoBack true after the restore.
        shadowOf(old).pushEntryToHistory(APP_URL);
        shadowOf(old).pushEntryToHistory(APP_URL + "#journal");
        Bundle saved = new Bundle();
        first.saveInstanceState(saved);
        // Finishing the first activity destroys its WebView, so the second launch has to build a
        // new one and restore it from the bundle.
        first.get().finish();
        first.pause().stop().destroy();

        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        assertNotSame(old, restored.webView);
        // The restored WebView shows the last history entry rather than a cold load of APP_URL.
        assertEquals("restored, not loaded cold", APP_URL + "#journal", shadowOf(restored.webView).getLastLoadedUrl());
        assertTrue(restored.webView.canGoBack());
    }

    @Test
    public void aNewVersionClearsTheCacheOnce() {
        Context context = RuntimeEnvironment.getApplication();
        // A stored version that differs from the app's makes the launch clear the WebView cache
        // and store the current version, so the next launch finds them equal and leaves the cache
        // alone.
        context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putString("last_version", "3.2.0").commit();
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(shadowOf(first.get().webView).wasClearCacheCalled());
        assertEquals("3.3.0", context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getString("last_version", null));
        first.get().finish();
        first.pause().stop().destroy();

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(shadowOf(second.webView).wasClearCacheCalled());
    }

    @Test
    public void backGoesBackInTheWebViewAndPauseResumeReachIt() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // With history, back goes back once in the WebView and keeps the activity; without it,
        // back finishes the activity and the goBack count stays at 1.
        shadowOf(activity.webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(activity.webView).setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());

        // Pausing and resuming the activity is passed on to the WebView.
        controller.pause();
        assertTrue(shadowOf(activity.webView).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(activity.webView).wasOnResumeCalled());
    }

    @Test
    public void externalLinksOpenOutsideAndTheAppsPagesStay() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // Each URL here is outside the app's pages: a file on the same host but not under APP_URL,
        // other sites over https or http, mail and phone links, and a host that only ends in the
        // same letters as the allowed domain; each is claimed and opened with ACTION_VIEW.
        for (String url : new String[]{"https://webapp.example/files/app.apk", "https://example.org/", "http://example.org/",
                "mailto:help@example.org", "tel:+70000000000", "https://evilrobokassa.ru/pay"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(activity.webView, request(url, true)));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(url, Intent.ACTION_VIEW, started.getAction());
            assertEquals(url, started.getDataString());
        }
        // These stay in the WebView and start nothing: the app's own pages, the bundled asset, the
        // allowed domain and an upper-case subdomain of it, and a data URI.
        for (String url : new String[]{APP_URL + "shop", "file:///android_asset/index.html", "https://robokassa.ru/pay",
                "https://auth.ROBOKASSA.ru/pay", "data:text/html,hi"}) {
            assertFalse(url, client.shouldOverrideUrlLoading(activity.webView, request(url, true)));
            assertNull(url, shadowOf(activity).getNextStartedActivity());
        }
        // With activity checking on, a URL that no app can view is still claimed, returning true
        // without an exception.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue("no app for it: no crash", client.shouldOverrideUrlLoading(activity.webView, request("tel:+70000000000", true)));
    }

    @Test
    public void aFailedMainPageLoadsTheBundledPage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // An error on a subresource, not the main frame, is ignored, and the last loaded URL stays
        // APP_URL.
        client.onReceivedError(activity.webView, request(APP_URL + "logo.png", false), null);
        assertEquals(APP_URL, shadowOf(activity.webView).getLastLoadedUrl());

        // A main-frame error switches to the bundled index.html, which must exist with content.
        client.onReceivedError(activity.webView, request(APP_URL, true), null);
        assertEquals("file:///android_asset/index.html", shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(activity.getAssets().open("index.html").read() > 0);
    }

    @Test
    public void downloadsOpenOutsideOrAskForTheBrowserAndConsoleIsLogged() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A download opens its URL in another app through a view intent.
        shadowOf(activity.webView).getDownloadListener().onDownloadStart("https://example.org/a.pdf", "ua", "", "application/pdf", 10);
        assertEquals("https://example.org/a.pdf", shadowOf(activity).getNextStartedActivity().getDataString());

        // When no app can take it, a toast asks the user to open the link in a browser instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(activity.webView).getDownloadListener().onDownloadStart("https://example.org/b.pdf", "ua", "", "application/pdf", 10);
        assertEquals("Откройте ссылку в браузере для скачивания", ShadowToast.getTextOfLatestToast());

        // Console messages from the page are logged under the WebView tag.
        shadowOf(activity.webView).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("page ready", "app.js", 1, ConsoleMessage.MessageLevel.LOG));
        assertTrue(ShadowLog.getLogsForTag("WebView").stream().anyMatch(log -> log.msg.equals("page ready")));
    }

    @Test
    public void bridgeBasics() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        JsBridge bridge = bridge(activity);

        bridge.showToast("Привет");
        assertEquals("Привет", ShadowToast.getTextOfLatestToast());

        ShadowVibrator vibrator = shadowOf(activity.getSystemService(VibratorManager.class).getDefaultVibrator());
        // A pattern with an entry that is not a number plays nothing; spaces around entries are
        // trimmed, so the later pattern plays as four timings.
        bridge.vibratePattern("0,100,x");
        assertFalse("a bad entry vibrates nothing", vibrator.isVibrating());
        bridge.vibrate(120);
        assertEquals(120, vibrator.getMilliseconds());
        bridge.vibratePattern("0, 100,200,300");
        assertEquals("[0, 100, 200, 300]", java.util.Arrays.toString(vibrator.getPattern()));

        // Keep-screen-on set through the bridge reads back the same way.
        bridge.setKeepScreenOn(true);
        assertTrue(bridge.isKeepScreenOn());
        bridge.setKeepScreenOn(false);
        assertFalse(bridge.isKeepScreenOn());

        // The timeout is read from the system setting in milliseconds and returned in seconds:
        // 120000 gives 120, and before it is set the test expects 30.
        assertEquals(30, bridge.getScreenTimeout());
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 120000);
        assertEquals(120, bridge.getScreenTimeout());

        // Battery optimization is reported true until the package is exempt; power save mode
        // follows PowerManager.
        PowerManager power = activity.getSystemService(PowerManager.class);
        assertTrue(bridge.isBatteryOptimized());
        shadowOf(power).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        assertFalse(bridge.isBatteryOptimized());
        shadowOf(power).setIsPowerSaveMode(true);
        assertTrue(bridge.isPowerSaveMode());

        assertEquals("3.3.0", bridge.getAppVersion());

        // Without the permission the bridge toasts, requests it and passes the answer to the page;
        // once the permission is held, it toasts that notifications are already allowed.
        bridge.requestNotificationPermission();
        assertEquals("Разрешите уведомления для работы напоминаний", ShadowToast.getTextOfLatestToast());
        PermissionAnswer.answer(activity, PackageManager.PERMISSION_GRANTED);
        assertEquals("window.notificationPermissionGranted && window.notificationPermissionGranted()",
                shadowOf(activity.webView).getLastEvaluatedJavascript());
        bridge.requestNotificationPermission();
        PermissionAnswer.answer(activity, PackageManager.PERMISSION_DENIED);
        assertEquals("window.notificationPermissionDenied && window.notificationPermissionDenied()",
                shadowOf(activity.webView).getLastEvaluatedJavascript());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        bridge.requestNotificationPermission();
        assertEquals("✅ Уведомления уже разрешены", ShadowToast.getTextOfLatestToast());
    }
}
