package app.bridge;

import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;
import android.widget.Toast;

import com.renmetra.svetdushi.MainActivity;

/**
 * WebView download listener that hands off the download URL to the
 * system via an `ACTION_VIEW` intent. Falls back to a Toast
 * prompt to the user when the intent cannot be started.
 */
public final class ExternalDownloadListener implements DownloadListener {
    public final MainActivity activity;

    public ExternalDownloadListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Any URL, whatever its MIME type or size, is handed to whichever app handles ACTION_VIEW.
     */
    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(
                    activity,
                    "Откройте ссылку в браузере для скачивания",
                    Toast.LENGTH_LONG
            ).show();
        }
    }
}
