/*
 * Each scroll change is turned into a background alpha and a vertical offset, which are passed to
 * the two progress bar wrappers given through setStickyView. The alpha rises with the scroll
 * position until scrollSlop is reached, and after that the offset grows instead. Nothing happens
 * until setStickyView has supplied an inline wrapper.
 */
package com.telvorio.candidate.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.telvorio.candidate.baseactivities.TimerActivity;

/**
 * A ScrollView that fades in the background of an inline and an overlay
 * progress bar as the content is scrolled past the scroll slop.
 * 
 */

public class StickyProgressScrollView extends ScrollView
{

    @TargetApi ( 21 )
    public StickyProgressScrollView( Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes )
    {
        super( context, attrs, defStyleAttr, defStyleRes );
    }

    public StickyProgressScrollView( Context context, AttributeSet attrs, int defStyleAttr )
    {
        super( context, attrs, defStyleAttr );
    }

    public StickyProgressScrollView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    public StickyProgressScrollView( Context context )
    {
        super( context );
    }

    TimerActivity.ProgressBarWrapper stickyInline, stickyOverlay;
    /**
     * This is the scroll distance over which the alpha rises from 0 to 255.
     */
    private float scrollSlop = 0;

    public void setStickyView( TimerActivity.ProgressBarWrapper stickyInline,
            TimerActivity.ProgressBarWrapper stickyOverlay, float scrollSlop )
    {
        this.stickyInline = stickyInline;
        this.stickyOverlay = stickyOverlay;
        this.scrollSlop = scrollSlop;
    }

    @Override
    protected void onScrollChanged( int x, int y, int oldx, int oldy )
    {
        super.onScrollChanged( x, y, oldx, oldy );
        // Only the inline wrapper is checked here, but both wrappers are used below.
        if ( stickyInline != null )
        {

            int alpha = 0;
            float offsetScrollY = 0;

            // With scrollSlop 100, y 150 gives an offset of 50 and alpha 255. y 40 gives alpha
            // (int)(255*0.4) = 102. A negative y is clamped to alpha 0 by Math.max.
            float localScrollSlop = y - scrollSlop;
            if ( localScrollSlop > 0 )
            {
                offsetScrollY = y - scrollSlop;
                alpha = 255;
            }
            else
            {
                alpha = (int) ( 255 * Math.max( 0, y / scrollSlop ) );
            }

            // Both wrappers get the same alpha and offset, with the two boolean flags swapped
            // between them.
            stickyInline.setBackgroundAlpha( alpha, offsetScrollY, false, true );
            stickyOverlay.setBackgroundAlpha( alpha, offsetScrollY, true, false );

        }
    }

    /**
     * Flashes the scroll indicators.
     */
    public void flashScrollIndicators()
    {
        // The scroll bars are shown briefly and then fade again.
        awakenScrollBars();
    }

}
