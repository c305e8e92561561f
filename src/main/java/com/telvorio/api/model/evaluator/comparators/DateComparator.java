package com.telvorio.api.model.evaluator.comparators;

import com.telvorio.api.logging.Log;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

/**
 * Provides a template framework for comparing JSONify objects by a variety of dates from the API.
 *
 * Will order them with the most recent items listed first.
 */
public abstract class DateComparator<T> implements Comparator<T> {

    /**
     * Singleton date to be used in circumstances where a date may be corrupt or nulled.
     */
    static Date aLongTimeAgo;
    public static final String TAG = "DateComparator";
    static {
        // 1 January 1900 in local time. Only the date fields are set, so the time of day is the
        // current time.
        Calendar cal = Calendar.getInstance();
        cal.set(1900, 0, 1);
        aLongTimeAgo = cal.getTime();
    }

    @Override
    public int compare(T lhs, T rhs) {
        Date aDate = getDate(lhs);
        Date bDate = getDate(rhs);

        // A missing date becomes the 1900 date. Because newer dates sort first, these items fall
        // after every real date.
        if( aDate == null ){
            if( Log.isW )
                Log.w(TAG, "Comparator with null date... forcing to year 1900");
            aDate = aLongTimeAgo;

        }
        if( bDate == null ){
            if( Log.isW )
                Log.w(TAG, "Comparator with null date... forcing to year 1900");
            bDate = aLongTimeAgo;
        }

        // Compares the date to the right relative to the date on the left, so newer dates come first.
        return bDate.compareTo(aDate);
    }

    /**
     * May return null; such items sort last.
     */
    protected abstract Date getDate(T item);
}
