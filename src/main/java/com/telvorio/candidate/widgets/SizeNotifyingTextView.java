package com.telvorio.candidate.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * This extension of TextView will notify the observer when the size has been
 * received. This is required for an activity to determine when the view
 * is fully resized and they can compute additional information about the text
 */
public class SizeNotifyingTextView extends TextView
{

    /**
     * Receives the arguments of every onSizeChanged call, so it fires on each resize, not only the
     * first.
     */
    public interface OnSizeDetermined
    {
        void onSizeDetermined( int w, int h, int oldw, int oldh );
    }

    OnSizeDetermined onSizeDetermined;

    
    
    public SizeNotifyingTextView( Context context )
    {
        super( context );
    }

    public SizeNotifyingTextView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    public SizeNotifyingTextView( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
    }

    public void setOnSizeDetermined( OnSizeDetermined onSizeDetermined )
    {
        this.onSizeDetermined = onSizeDetermined;
    }

    /**
     * The super class runs before the listener. With no listener set, nothing is reported.
     */
    @Override
    protected void onSizeChanged( int w, int h, int oldw, int oldh )
    {
        super.onSizeChanged( w, h, oldw, oldh );
        if ( onSizeDetermined != null )
            onSizeDetermined.onSizeDetermined( w, h, oldw, oldh );
    }

}
