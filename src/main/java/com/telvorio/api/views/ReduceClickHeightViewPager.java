package com.telvorio.api.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * This version of ViewPager will reduce the height from the bottom that is clickable.
 */
public class ReduceClickHeightViewPager extends ViewPager {

    /**
     * Pixels trimmed from the bottom of the touch area. 0 keeps the full height.
     */
    float reduceHeightBy = 0;

    public ReduceClickHeightViewPager(Context context) {
        super(context);
    }

    public ReduceClickHeightViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public void setReduceHeightBy(float reduceHeightBy) {
        this.reduceHeightBy = reduceHeightBy;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the down event is filtered. Returning false for it means this view does not receive
        // the rest of that gesture.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {

            int[] location = new int[2];
            this.getLocationOnScreen(location);

            float x = event.getRawX();
            float y = event.getRawY();

           //if it's within our area but still has that different height, we good
           if (x > location[0] && y > location[1] &&
                   x < (location[0] + this.getWidth()) && y < (location[1] + this.getHeight() - reduceHeightBy) ) {
               // Example: top at screen y 100, height 500, reduceHeightBy 50. Only raw y strictly
               // between 100 and 550 is accepted. Edges are excluded.
               return super.onTouchEvent(event);
           } else {
                return false;
           }
        }
        return super.onTouchEvent(event);


    }


}
