/*
 * A ScrollView that stays locked until setScrollingEnabled(true) is called. While it is locked it
 * never intercepts touches from its children and it turns down the first down event of a gesture,
 * so its content can still be touched but does not scroll.
 */
package com.telvorio.candidate.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView whose scrolling can be switched on and off.
 * 
 */
class LockableScrollView extends ScrollView
{

    /**
     * This starts as false, so a new view does not scroll until it is enabled.
     */
    private boolean mScrollable = false;

    @TargetApi ( 21 )
    public LockableScrollView( Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes )
    {
        super( context, attrs, defStyleAttr, defStyleRes );
        init( context );
    }

    public LockableScrollView( Context context, AttributeSet attrs, int defStyleAttr )
    {
        super( context, attrs, defStyleAttr );
        init( context );
    }

    public LockableScrollView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        init( context );
    }

    public LockableScrollView( Context context )
    {
        super( context );
        init( context );
    }

    private void init( Context context )
    {

    }

    public void setScrollingEnabled( boolean enabled )
    {
        mScrollable = enabled;
    }

    public boolean isScrollable()
    {
        return mScrollable;
    }

    @Override
    public boolean onTouchEvent( MotionEvent ev )
    {

        // When the view is locked, an ACTION_DOWN returns false so this view does not claim the
        // gesture. Every other action, and every action once scrolling is enabled, still goes to
        // the ScrollView handling.
        boolean ret = mScrollable;

        if ( ret == true )
            ret = super.onTouchEvent( ev );
        else if ( ev.getAction() != MotionEvent.ACTION_DOWN )
            ret = super.onTouchEvent( ev );
        return ret;

    }

    @Override
    public boolean onInterceptTouchEvent( MotionEvent ev )
    {

        // While locked the view never intercepts, so the children receive every touch.
        boolean ret = false;

        if ( mScrollable )
            ret = super.onInterceptTouchEvent( ev );

        return ret;

    }

}
