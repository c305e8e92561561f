package com.telvorio.api.model.evaluator.comparators;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Compare JSONifiable objects representing items with a date string in yyyy-MM-dd'T'HH:mm:ss format.
 */
public abstract class DateStringComparator<T> extends DateComparator<T> {
    /**
     * SimpleDateFormat keeps internal state, so one comparator should not sort on several threads
     * at once.
     */
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    @Override
    protected Date getDate(T item) {
        String txt = getDateString(item);

        // This will ensure that any items without a date don't break this and
        // also that they are pushed behind items with a real date.
        if (txt == null || "null".equals(txt)) {
            // Both a real null and the text "null" count as no date.
            return null;
        }

        try {
            // Returned date string shouldn't have any timezone, but it is
            // assumed to be UTC so we'll force that here.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Text after the seconds, such as fractional seconds or a zone suffix, is ignored.
            return format.parse(txt);
        } catch (ParseException ex) {
            // One unparsable string aborts the whole sort.
            throw new RuntimeException("Cannot parse due date.");
        }
    }

    protected abstract String getDateString(T item);
}
