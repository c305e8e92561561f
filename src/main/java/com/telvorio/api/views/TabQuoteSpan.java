package com.telvorio.api.views;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;
import android.text.style.QuoteSpan;

/**
 * Indents quoted text by a fixed gap and draws nothing in the margin, unlike QuoteSpan's stripe.
 */
public class TabQuoteSpan implements LeadingMarginSpan {
    /** The width that will be used to display a tab. */
    private static final int GAP_WIDTH = 50;

    /**
     * Creates an instance of a SpannedString that looks like <code>original</code>, except it replaces the QuoteSpans with TabQuoteSpans.
     */
    public static Spanned convertQuoteSpansToTabQuoteSpans(Spanned original) {
        // Null or empty input is returned unchanged.
        if (original == null || original.length() <= 0) {
            return original;
        }

        // The spans are edited on a copy, so the original is not modified.
        SpannableString spannable = new SpannableString(original);
        for (Object span : spannable.getSpans(0, spannable.length(), QuoteSpan.class)) {
            int startIndex = spannable.getSpanStart(span);
            int stopIndex = spannable.getSpanEnd(span);
            int flags = spannable.getSpanFlags(span);
            // -1 means the span is not attached to this text.
            if (startIndex != -1 && stopIndex != -1 && flags != -1) {
                //Replace the QuoteSpan with a TabQuoteSpan over the same range.
                spannable.removeSpan(span);
                spannable.setSpan(new TabQuoteSpan(), startIndex, stopIndex, flags);
            }
        }

        return spannable;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        // The same margin, in pixels, is used for the first line and the lines after it.
        return GAP_WIDTH;
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {

    }
}
