/*
 * Hosts the app's web interface in one WebView that outlives activity recreation, and runs the
 * permission chain that ends in starting background walk detection. The WebView lives in the
 * companion field and is built on a MutableContextWrapper, so onCreate points its base context at
 * the new activity and onDestroy points it at the application context unless the activity is
 * finishing. Granted location leads to background location on Android 10+, then to
 * startWalkDetection, which on Android 12+ first detours through the battery-exemption screen and
 * returns via batteryOptimizationLauncher. Outcomes are reported to the page by calling optional
 * window functions through evaluateJavascript.
 */
package com.renmetra.svetdushi

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.MutableContextWrapper
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.widget.FrameLayout

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity

import app.service.ServiceLauncher

import app.bridge.ActivityResultHandler
import app.bridge.AppWebViewClient
import app.bridge.ConsoleLogChromeClient
import app.bridge.ExternalDownloadListener
import app.bridge.JsBridge

import app.motion.WalkRepository

class MainActivity : AppCompatActivity() {

    /**
     * After onCreate this is the same object as retainedWebView; being lateinit, the callbacks and
     * lifecycle methods below rely on onCreate having assigned it.
     */
    lateinit var webView: WebView
    
    // Location permission requests
    @JvmField
    val locationPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val fineLocationGranted = result[Manifest.permission.ACCESS_FINE_LOCATION] == true
        // A permission absent from the result map yields null, which the == true comparison turns
        // into false.
        val coarseLocationGranted = result[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        
        if (fineLocationGranted || coarseLocationGranted) {
            Log.d("MainActivity", "Location permission granted")
            android.widget.Toast.makeText(
                this,
                "📍 Разрешение на геолокацию получено",
                android.widget.Toast.LENGTH_SHORT
            ).show()
            
            // Now request background location if Android 10+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Background location is a separate permission from Android 10 and is asked only
                // once foreground location is held; its answer arrives in
                // backgroundLocationPermissionLauncher.
                backgroundLocationPermissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
            } else {
                // Before Android 10 there is no separate background permission, so detection
                // starts at once.
                startWalkDetection()
            }
        } else {
            Log.w("MainActivity", "Location permission denied")
            android.widget.Toast.makeText(
                this,
                "⚠️ Разрешение на геолокацию не получено. Трекинг ходьбы недоступен.",
                android.widget.Toast.LENGTH_LONG
            ).show()
            // The && guard makes this a no-op when the loaded page does not define the function.
            webView.evaluateJavascript("window.walkTrackingDisabled && window.walkTrackingDisabled()", null)
        }
    }
    
    /**
     * Both outcomes start detection; a denial only changes the log line.
     */
    @JvmField
    val backgroundLocationPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val granted = result[Manifest.permission.ACCESS_BACKGROUND_LOCATION] == true
        if (granted) {
            Log.d("MainActivity", "Background location granted")
            startWalkDetection()
        } else {
            Log.w("MainActivity", "Background location denied - using foreground only")
            startWalkDetection() // Start anyway with limited functionality
        }
    }
    
    // Notification and activity recognition permission requests, answered by ActivityResultHandler
    @JvmField
    val notificationPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission(), ActivityResultHandler(this, 0)::onActivityResult)

    /**
     * Same contract as notificationPermissionLauncher; only the second ActivityResultHandler
     * argument differs, 1 here and 0 there.
     */
    @JvmField
    val activityRecognitionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission(), ActivityResultHandler(this, 1)::onActivityResult)

    // Battery optimization exemption request
    @JvmField
    val batteryOptimizationLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        Log.d("MainActivity", "Battery optimization result: ${result.resultCode}")
        // The exemption state is read again rather than trusting the result code alone, so a
        // granted exemption starts detection even without RESULT_OK; in the other branch, passing
        // false stops startWalkDetection from opening this same screen again and landing back here
        // in a loop.
        if (result.resultCode == RESULT_OK || isIgnoringBatteryOptimizations()) {
            startWalkDetection()
        } else {
            // User denied, but start anyway with warning
            android.widget.Toast.makeText(
                this,
                "⚠️ Оптимизация батареи не отключена. Детекция может останавливаться.",
                android.widget.Toast.LENGTH_LONG
            ).show()
            // Detection starts without asking for the exemption again.
            startWalkDetection(askBatteryExemption = false)
        }
    }

    /**
     * The WebView stored here outlives any single MainActivity and reaches an activity only
     * through its wrapper's base context; it is set to null only when the activity is finishing.
     */
    companion object {
        // Static reference to keep WebView alive across recreations
        @JvmField
        var retainedWebView: WebView? = null
    }

    /**
     * The order matters: channels exist before anything posts to them, the WebView is chosen and
     * attached, settings and clients are bound, stale cache is dropped, and only then is a page
     * restored or loaded.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Create notification channels
        val notificationManager = getSystemService(NotificationManager::class.java)

        // Channel for regular event reminders
        val reminderChannel = NotificationChannel(
            "svet_dushi_reminders",
            "Напоминания",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Напоминания о практиках и прогулках"
        }
        // Creating a channel whose id already exists leaves its importance and vibration as first
        // set, so repeating these calls on every start changes at most the name and description.
        notificationManager.createNotificationChannel(reminderChannel)

        val detectionChannel = NotificationChannel(
            "walk_detection",
            "Обнаружение прогулок",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Уведомления при обнаружении ходьбы"
            enableVibration(true)
        }
        notificationManager.createNotificationChannel(detectionChannel)

        // Channel for walk tracking
        val trackingChannel = NotificationChannel(
            "walk_tracking",
            "Трекинг прогулок",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Информация о текущей прогулке"
            setShowBadge(false)
        }
        notificationManager.createNotificationChannel(trackingChannel)

        val container = findViewById<FrameLayout>(R.id.webViewContainer)

        // Reuse retained WebView or create new one
        val isReturning = retainedWebView != null
        // isReturning was read before this assignment, so it still tells whether the WebView came
        // from an earlier activity.
        webView = retainedWebView?.also {
            // Bind to the current activity and detach from the old container
            (it.context as? MutableContextWrapper)?.baseContext = this
            (it.parent as? ViewGroup)?.removeView(it)
        } ?: WebView(MutableContextWrapper(this)).also {
            retainedWebView = it
        }

        // Add to container if not already attached
        if (webView.parent == null) {
            // Both paths above leave the WebView without a parent, so in practice it is added here
            // to this activity's container.
            container.addView(webView, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            ))
        }

        // Configure settings only for a newly created WebView
        if (!isReturning) {
            // A retained WebView keeps the settings it received when first created.
            webView.settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                allowFileAccess = true
                cacheMode = WebSettings.LOAD_DEFAULT // Cache static assets with TTL headers
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                setSupportZoom(false)
                builtInZoomControls = false
                displayZoomControls = false
                loadWithOverviewMode = true
                useWideViewPort = true
                mediaPlaybackRequiresUserGesture = false
                setRenderPriority(WebSettings.RenderPriority.HIGH)
            }
        }

        // Always re-bind interface and clients with current activity
        webView.removeJavascriptInterface("Android")
        // Removing first drops the bridge built for the previous activity before one for this
        // activity is registered under the same name.
        webView.addJavascriptInterface(JsBridge(this), "Android")

        // Enable download support
        webView.setDownloadListener(ExternalDownloadListener(this))

        webView.webViewClient = AppWebViewClient(this)
        webView.webChromeClient = ConsoleLogChromeClient()

        // Clear cache on version change
        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        val currentVersion = try {
            // A null versionName or any lookup failure falls back to "0".
            packageManager.getPackageInfo(packageName, 0).versionName ?: "0"
        } catch (e: Exception) { "0" }
        // With nothing stored yet, the default is compared with the current name, so a first run
        // with, say, "1.4" clears the cache and stores "1.4".
        val lastVersion = prefs.getString("last_version", "")
        if (lastVersion != currentVersion) {
            webView.clearCache(true)
            // Besides the HTTP cache, the page's web storage is wiped, so data the web app keeps
            // there does not survive a version change.
            WebStorage.getInstance().deleteAllData()
            Log.d("WebView", "Cache cleared for new version: $currentVersion")
            // Saved only after clearing, so the next start with the same version skips this block.
            prefs.edit().putString("last_version", currentVersion).apply()
        }

        // A retained WebView is checked first because restoring a bundle into it would replace its
        // live page; a bundle with no retained WebView means the static field was lost, as when
        // the process was recreated.
        if (isReturning) {
            // WebView survived: DOM and JS state preserved
            Log.d("WebView", "Reused retained WebView instance")
        } else if (savedInstanceState != null) {
            // Fresh instance: restore completely via bundle
            webView.restoreState(savedInstanceState)
            Log.d("WebView", "Restored WebView state from savedInstanceState")
        } else {
            // Very first launch
            webView.loadUrl("https://webapp.example/static/app/")
        }
    }

    /**
     * Back walks the WebView's history first and leaves the activity only when there is nothing to
     * go back to.
     */
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
            return
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        val ctx = (webView.context as? MutableContextWrapper)
        // With retainedWebView cleared, the next onCreate builds a fresh WebView instead of
        // reusing this destroyed one.
        if (isFinishing) {
            // User intentionally closed the app -- destroy WebView
            retainedWebView = null
            webView.stopLoading()
            webView.loadUrl("about:blank")
            webView.removeAllViews()
            webView.destroy()
        } else {
            // Activity is being recreated (e.g. configuration change)
            // Detach from dying activity context to prevent memory leak
            ctx?.baseContext = applicationContext
        }
        super.onDestroy()
    }

    /**
     * pauseTimers pauses JavaScript timers for every WebView in the process, so it stays paired
     * with resumeTimers in onResume.
     */
    override fun onPause() {
        webView.onPause()
        webView.pauseTimers()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
        webView.resumeTimers()
    }

    /**
     * The history written here is read back by onCreate only when no retained WebView exists.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView.saveState(outState)
    }

    // The WebView's state is restored in onCreate, and only into a new WebView: a retained one
    // keeps its live page.
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
    }

    /**
     * Запуск фонового сервиса детекции ходьбы
     */
    @JvmOverloads
    fun startWalkDetection(askBatteryExemption: Boolean = true) {
        // Check battery optimization first (Android 12+)
        if (askBatteryExemption && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !isIgnoringBatteryOptimizations()) {
            // The exemption request returns through batteryOptimizationLauncher, which calls this
            // method again, so this call ends without starting the service.
            Log.d("MainActivity", "Battery optimization enabled, requesting exemption")
            // Toasts go through runOnUiThread so this part can be reached off the main thread.
            runOnUiThread {
                android.widget.Toast.makeText(
                    this,
                    "Для стабильной работы нужно отключить оптимизацию батареи",
                    android.widget.Toast.LENGTH_LONG
                ).show()
            }
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                val intent = Intent().apply {
                    action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                    data = Uri.parse("package:$packageName")
                }
                try {
                    batteryOptimizationLauncher.launch(intent)
                    return
                } catch (e: Exception) {
                    Log.e("MainActivity", "Failed to request battery optimization", e)
                    // Fallback: open battery settings
                    try {
                        // If the direct request cannot be launched, the general exemption list
                        // opens instead; its result also lands in batteryOptimizationLauncher.
                        val fallbackIntent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                        batteryOptimizationLauncher.launch(fallbackIntent)
                    } catch (e2: Exception) {
                        Log.e("MainActivity", "Failed to open battery settings", e2)
                        runOnUiThread {
                            android.widget.Toast.makeText(
                                this,
                                "Не удалось открыть настройки батареи",
                                android.widget.Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
                // Whatever the launch outcome, the service is not started here; if both launches
                // fail, detection stays off until this method is called again.
                return
            }
            return
        }

        // Start service
        try {
            // The enabled flag is saved only if the start call returns without throwing, and the
            // page is told last.
            ServiceLauncher.start(this)
            // Persist enabled state
            WalkRepository.getInstance(this).setServiceEnabled(true)
            runOnUiThread {
                android.widget.Toast.makeText(
                    this,
                    "Детекция ходьбы запущена",
                    android.widget.Toast.LENGTH_SHORT
                ).show()
            }
            webView.evaluateJavascript("window.walkTrackingEnabled && window.walkTrackingEnabled()", null)
        } catch (e: Exception) {
            // Any exception from starting or from saving the flag lands here, and the user sees
            // its message.
            Log.e("MainActivity", "Failed to start WalkDetectionService", e)
            runOnUiThread {
                android.widget.Toast.makeText(
                    this,
                    "Не удалось запустить детекцию: ${e.message}",
                    android.widget.Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * True when this package is on the battery-optimization exemption list; checked both before
     * and after the exemption screen.
     */
    fun isIgnoringBatteryOptimizations(): Boolean {
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        return pm.isIgnoringBatteryOptimizations(packageName)
    }
}
