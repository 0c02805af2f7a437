/*
 * Applies a given typeface to the text it spans, both when the text is measured and when it is
 * drawn, and turns on subpixel text positioning.
 */
package ir.alvitia.ui.Components;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class TypefaceSpan extends MetricAffectingSpan {

    private Typeface typeface;
    private int textColor;
    private int textSize;

    public TypefaceSpan(Typeface t) {
        typeface = t;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        if (typeface != null) {
            tp.setTypeface(typeface);
        }
        // A zero size or color means the paint keeps whatever value it already has.
        if (textSize != 0) {
            tp.setTextSize(textSize);
        }
        if (textColor != 0) {
            tp.setColor(textColor);
        }
        tp.setFlags(tp.getFlags() | TextPaint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateMeasureState(TextPaint tp) {
        if (typeface != null) {
            tp.setTypeface(typeface);
        }
        if (textSize != 0) {
            tp.setTextSize(textSize);
        }
        tp.setFlags(tp.getFlags() | TextPaint.SUBPIXEL_TEXT_FLAG);
    }
}
