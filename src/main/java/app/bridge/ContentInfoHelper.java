/*
 * Each static method forwards exactly one call to the ContentInfo.Builder or WindowInsets
 * rounded-corner APIs, which exist only from API 31. These methods are therefore usable only on
 * devices at that level or higher. A caller creates a builder, applies flags, link URI and extras
 * through the setters, then builds it itself.
 */
package app.bridge;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;
import android.view.RoundedCorner;
import android.view.WindowInsets;

/**
 * Small helpers around the API-31 [ContentInfo] builder and
 * [RoundedCorner] window inset calls.
 */
public abstract class ContentInfoHelper {
    public static ContentInfo.Builder createContentInfoBuilder(
            ClipData clip,
            int source) {
        return new ContentInfo.Builder(clip, source);
    }

    public static void setContentFlags(
            ContentInfo.Builder builder,
            int value) {
        // The builder returned by setFlags is dropped. The same builder is changed in place, so
        // the caller's reference sees the change.
        builder.setFlags(value);
    }

    public static void setContentLinkUri(ContentInfo.Builder builder, Uri data) {
        builder.setLinkUri(data);
    }

    public static void setContentExtras(ContentInfo.Builder builder, Bundle extras) {
        builder.setExtras(extras);
    }

    public static RoundedCorner getTopLeftRoundedCorner(
            WindowInsets insets) {
        // The result is null when the display has no rounded corner there.
        return insets.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT);
    }

    public static RoundedCorner getTopRightRoundedCorner(
            WindowInsets insets) {
        return insets.getRoundedCorner(RoundedCorner.POSITION_TOP_RIGHT);
    }
}
