/*
 * Edit text that ignores touches outside its on-screen bounds and in a strip of reduceHeightBy
 * pixels along its bottom, returning false so the event is not consumed. Example: a view at screen
 * y 500 with height 100 and reduceHeightBy 20 accepts raw y strictly between 500 and 580. Edge
 * points are rejected because the comparisons are strict.
 */
package com.telvorio.api.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

public class ReducedClickHeightEditText extends EditText {

    //by default set to 0, and if the touch happens here, we pass it on to the next view down the line
    int reduceHeightBy = 0;

    public ReducedClickHeightEditText(Context context) {
        super(context);
    }

    public ReducedClickHeightEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReducedClickHeightEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ReducedClickHeightEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setReduceHeightBy(int reduceHeightBy) {
        this.reduceHeightBy = reduceHeightBy;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int[] location = new int[2];
        // Screen coordinates match getRawX/getRawY, which ignore any scrolling or offsets of the
        // parents.
        this.getLocationOnScreen(location);

        float x = event.getRawX();
        float y = event.getRawY();

        //if it's within our area but still has that different height, we good
        if(x > location[0] && y > location[1] &&
                x < (location[0] + this.getWidth()) && y < (location[1] + this.getHeight()- reduceHeightBy) ) {
            return super.onTouchEvent(event);
        } else {
            // When a gesture ends outside the accepted area, a cancel copy is sent to the
            // superclass so it drops any pressed or pending-click state from a touch that began
            // inside; the copy is recycled after use.
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
            }
            return false;
        }

    }

}
