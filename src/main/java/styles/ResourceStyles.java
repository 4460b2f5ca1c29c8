package styles;

import com.renmetra.svetdushi.R;

public final class ResourceStyles {

    // The text-appearance attributes in ascending id order: letter spacing, android:lineHeight and
    // the app's lineHeight.
    public static final int[] LINE_HEIGHT_ATTRS = {
            android.R.attr.letterSpacing, android.R.attr.lineHeight, R.attr.lineHeight
    };
}
