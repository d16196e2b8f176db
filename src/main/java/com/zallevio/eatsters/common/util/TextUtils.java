/*
 * Text helpers: one strips the underline from links inside a Spannable, and one turns a distance
 * into a rounded metre or kilometre string.
 */
package com.zallevio.eatsters.common.util;

import android.os.Parcel;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

public class TextUtils {

    /**
     * Changes the span in place and returns the same object. NoUnderlineSpan is layered over each
     * URLSpan's range, so the link stays clickable.
     */
    public static Spannable removeSpanUnderLine(Spannable span) {
        URLSpan[] spans = span.getSpans(0, span.length(), URLSpan.class);
        for (URLSpan urlSpan : spans) {
            NoUnderlineSpan noUnderlineSpan = new NoUnderlineSpan();
            span.setSpan(noUnderlineSpan, span.getSpanStart(urlSpan), span.getSpanEnd(urlSpan), 0);
        }
        return span;
    }

    /**
     * The input is multiplied by 1000 and rounded to the nearest 50, with ties rounding up. For
     * example, 0.512 gives 512, remainder 12, so 500 m. Only values strictly above 1000 are shown
     * in km, so exactly 1000 prints "1000 m".
     */
    public static String roundDistance(double distance) {
        double d = distance * 1000.0;
        double v = d % 50;

        if (v < 25)
            d -= v;
        else if (v > 25) d += 50 - v;
        else if (v == 25) d += 25;

        return d > 1000 ? String.valueOf(String.format("%.1f", d / 1000.0) + " km") : String.valueOf((int) d) + " m";

    }

    private static class NoUnderlineSpan extends UnderlineSpan {

        public NoUnderlineSpan() {
        }

        public NoUnderlineSpan(Parcel parcel) {
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
        }
    }

}
