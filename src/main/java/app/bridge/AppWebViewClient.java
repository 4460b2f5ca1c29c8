package app.bridge;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renmetra.svetdushi.MainActivity;

import java.util.Locale;

/**
 * WebView client that opens external links (HTTP/HTTPS, mailto:, tel:,
 * APK downloads) in other apps and loads a local fallback page when the
 * main frame fails to load.
 */
public final class AppWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public AppWebViewClient(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning false lets the WebView load the URL itself.
        if (request == null) return false;
        Uri uri = request.getUrl();
        if (uri == null) return false;
        String url = uri.toString();
        if (url == null) return false;

        // Open APK downloads in external app
        if (url.endsWith(".apk")) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        }

        // Keep app pages, bundled assets and robokassa in the WebView
        if (url.startsWith("https://webapp.example/static/app/") ||
            url.startsWith("file:///android_asset") ||
            isRobokassaHost(uri)) {
            return false;
        }

        // Open external HTTP/HTTPS and mailto/tel links in external app
        if (url.startsWith("tel:") ||
            url.startsWith("mailto:") ||
            url.startsWith("https://") ||
            url.startsWith("http://")) {
            // With no app to open it, such as no dialer for tel:, the link is only logged.
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                Log.w("WebView", "No app opens " + url);
            }
            return true;
        }

        // Other schemes, such as data: or javascript:, stay in the WebView.
        return false;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Subresource failures are ignored; only a failed main page swaps in the bundled fallback.
        if (request != null && request.isForMainFrame()) {
            Log.e("WebView", "Main frame error: " + (error != null ? String.valueOf(error.getDescription()) : null) + ", loading local fallback");
            if (view != null) {
                view.loadUrl("file:///android_asset/index.html");
            }
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.d("WebView", "Page loaded: " + url);
    }

    /**
     * Matches the bare domain or any subdomain, case-insensitively; "evilrobokassa.ru" fails,
     * since ".robokassa.ru" needs the dot.
     */
    private static boolean isRobokassaHost(Uri uri) {
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null) return false;
        scheme = scheme.toLowerCase(Locale.ROOT);
        if (!scheme.equals("https") && !scheme.equals("http")) return false;
        host = host.toLowerCase(Locale.ROOT);
        return host.equals("robokassa.ru") || host.endsWith(".robokassa.ru");
    }
}
