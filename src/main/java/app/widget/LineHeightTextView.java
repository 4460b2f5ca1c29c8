/*
 * AppCompatTextView that, whenever a text appearance is applied, also applies a line height read
 * from that appearance style. The theme flag textAppearanceLineHeightEnabled, true when absent,
 * switches this off; resolveDimension supplies the size.
 */
package app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.renmetra.svetdushi.R;

import styles.ResourceStyles;

import common.ThemeUtils;

import androidx.appcompat.widget.AppCompatTextView;

public final class LineHeightTextView extends AppCompatTextView {
    // Returns the first non-negative dimension among the given indices, following theme attribute references.
    public static int resolveDimension(Context context, TypedArray typedArray, int... attrIndices) {
        // -1 means nothing found yet; the loop stops at the first index that yields zero or more.
        int lineHeightValue = -1;
        for (int i = 0; i < attrIndices.length && lineHeightValue < 0; i++) {
            int index = attrIndices[i];
            TypedValue typedValue = new TypedValue();
            // An attribute reference is looked up in the current theme instead of read directly.
            if (typedArray.getValue(index, typedValue) && typedValue.type == TypedValue.TYPE_ATTRIBUTE) {
                TypedArray attrStyles = context.getTheme().obtainStyledAttributes(new int[]{typedValue.data});
                // The dimension the theme assigns to the referenced attribute, or -1 if it has
                // none.
                lineHeightValue = attrStyles.getDimensionPixelSize(0, -1);
                attrStyles.recycle();
            } else {
                lineHeightValue = typedArray.getDimensionPixelSize(index, -1);
            }
        }
        return lineHeightValue;
    }

    @Override // androidx.appcompat.widget.AppCompatTextView
    public final void setTextAppearance(Context context, int resId) {
        // The base appearance is applied first, then the line height on top of it.
        super.setTextAppearance(context, resId);
        if (ThemeUtils.getBooleanAttr(context, R.attr.textAppearanceLineHeightEnabled, true)) {
            TypedArray lineHeightTypedArray = context.getTheme().obtainStyledAttributes(resId, ResourceStyles.LINE_HEIGHT_ATTRS);
            // Index 1 is tried first and index 2 only if 1 gives no dimension.
            int lineHeightValue = resolveDimension(getContext(), lineHeightTypedArray, 1, 2);
            lineHeightTypedArray.recycle();
            // Negative means neither attribute gave a size, so the current line height is left
            // unchanged.
            if (lineHeightValue >= 0) {
                setLineHeight(lineHeightValue);
            }
        }
    }

    public LineHeightTextView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }
}
