/*
 * Value object for text layout settings: a TextPaint, a direction heuristic, a break strategy and
 * a hyphenation frequency, built either from platform PrecomputedText.Params or from separate
 * values. equals treats two instances as equal when their paints match on the attributes that
 * affect measurement, not by paint identity, so distinct paints with the same size, scale, skew,
 * spacing, font features, flags, locales and typeface compare equal.
 */
package app.text;

import android.graphics.Paint;
import android.os.Build;
import android.text.PrecomputedText;
import android.text.TextDirectionHeuristic;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.Objects;

public final class TextLayoutParams {

    /**
     * The paint is held by reference, so later changes to it alter the results of equals, hashCode
     * and toString.
     */
    public final TextPaint paint;

    public final TextDirectionHeuristic textDirection;

    public final int breakStrategy;

    public final int hyphenationFrequency;

    /**
     * PrecomputedText.Params exists only from API 28, so this constructor needs that level.
     */
    public TextLayoutParams(PrecomputedText.Params params) {
        this.paint = params.getTextPaint();
        this.textDirection = params.getTextDirection();
        this.breakStrategy = params.getBreakStrategy();
        this.hyphenationFrequency = params.getHyphenationFrequency();
    }

    public TextLayoutParams(TextPaint textPaint, TextDirectionHeuristic textDirectionHeuristic, int breakStrategy, int hyphenationFrequency) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            new PrecomputedText.Params.Builder(textPaint).setBreakStrategy(breakStrategy).setHyphenationFrequency(hyphenationFrequency).setTextDirection(textDirectionHeuristic).build();
        }
        this.paint = textPaint;
        this.textDirection = textDirectionHeuristic;
        this.breakStrategy = breakStrategy;
        this.hyphenationFrequency = hyphenationFrequency;
    }

    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof TextLayoutParams textLayoutParams)) {
            return false;
        }
        // The two int fields are compared first, before the costlier paint comparisons.
        if (this.breakStrategy != textLayoutParams.breakStrategy || this.hyphenationFrequency != textLayoutParams.hyphenationFrequency) {
            return false;
        }
        TextPaint textPaint = this.paint;
        TextPaint otherPaint = textLayoutParams.paint;
        // Floats are compared with ==, the typeface with equals after a null check, and the
        // direction heuristic by reference.
        return textPaint.getTextSize() == otherPaint.getTextSize() && textPaint.getTextScaleX() == otherPaint.getTextScaleX() && textPaint.getTextSkewX() == otherPaint.getTextSkewX() && textPaint.getLetterSpacing() == otherPaint.getLetterSpacing() && TextUtils.equals(textPaint.getFontFeatureSettings(), otherPaint.getFontFeatureSettings()) && textPaint.getFlags() == otherPaint.getFlags() && textPaint.isElegantTextHeight() == otherPaint.isElegantTextHeight() && textPaint.getTextLocales().equals(otherPaint.getTextLocales()) && (textPaint.getTypeface() == null ? otherPaint.getTypeface() == null : textPaint.getTypeface().equals(otherPaint.getTypeface())) && this.textDirection == textLayoutParams.textDirection;
    }

    /**
     * Covers the same values as equals, so equal objects hash the same.
     */
    public final int hashCode() {
        return Objects.hash(paint.getTextSize(), paint.getTextScaleX(), paint.getTextSkewX(), paint.getLetterSpacing(), paint.getFlags(), paint.getTextLocales(), paint.getTypeface(), paint.isElegantTextHeight(), this.textDirection, this.breakStrategy, this.hyphenationFrequency);
    }

    public final String toString() {
        TextPaint textPaint = this.paint;
        // Produces text such as {textSize=42.0, textScaleX=1.0, ...}; font variation settings are
        // printed though equals does not compare them.
        StringBuilder sb = new StringBuilder("textSize=");
        sb.append(textPaint.getTextSize());
        sb.append(", textScaleX=");
        sb.append(textPaint.getTextScaleX());
        sb.append(", textSkewX=");
        sb.append(textPaint.getTextSkewX());
        sb.append(", letterSpacing=");
        sb.append(textPaint.getLetterSpacing());
        sb.append(", elegantTextHeight=");
        sb.append(textPaint.isElegantTextHeight());
        sb.append(", textLocale=");
        sb.append(textPaint.getTextLocales());
        sb.append(", typeface=");
        sb.append(textPaint.getTypeface());
        sb.append(", variationSettings=");
        sb.append(textPaint.getFontVariationSettings());
        sb.append(", textDir=");
        sb.append(this.textDirection);
        sb.append(", breakStrategy=");
        sb.append(this.breakStrategy);
        sb.append(", hyphenationFrequency=");
        sb.append(this.hyphenationFrequency);
        return "{" + sb.toString() + "}";
    }
}
