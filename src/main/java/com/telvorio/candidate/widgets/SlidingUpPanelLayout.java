package com.telvorio.candidate.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The question panel that lies over the camera preview or waveform. Closed, it is no taller than
 * its android:maxHeight (no limit when that is not set) and cuts its content off there; a tap on a
 * panel whose content overflows slides it up to show all of it, and another tap closes it. Its
 * background is the closed or the open shade color, when one is set.
 * <p/>
 * With forced overflow (set when the question has a document link) the panel is never cut off,
 * so all of its content, the link among it, stays in view.
 */
public class SlidingUpPanelLayout extends FrameLayout
{

    private static final long SLIDE_DURATION = 250;

    private static final int[] DEFAULT_ATTRS = new int[] { android.R.attr.maxHeight };

    private int closedMaxHeight = -1;

    private boolean forceOverflow = false;

    private boolean overflowing = false;

    /**
     * 0 is closed, 1 is open.
     */
    private float openFraction = 0;

    private boolean open = false;

    private Integer shadeClosedColor = null;

    private Integer shadeOpenColor = null;

    private ValueAnimator slideAnimator;

    public SlidingUpPanelLayout( Context context )
    {
        super( context );
        init( context, null );
    }

    public SlidingUpPanelLayout( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        init( context, attrs );
    }

    public SlidingUpPanelLayout( Context context, AttributeSet attrs, int defStyleAttr )
    {
        super( context, attrs, defStyleAttr );
        init( context, attrs );
    }

    private void init( Context context, AttributeSet attrs )
    {
        TypedArray a = context.obtainStyledAttributes( attrs, DEFAULT_ATTRS );
        closedMaxHeight = a.getDimensionPixelSize( 0, -1 );
        a.recycle();

        setOnClickListener( new OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                if ( overflowing )
                {
                    setOpen( !open );
                }
            }
        } );
        // Only a panel that overflows takes taps; otherwise touches pass on as before.
        setClickable( false );
    }

    public void setSetForceOverflow( boolean forceOverflow )
    {
        this.forceOverflow = forceOverflow;
        requestLayout();
    }

    public void setShadeClosedColors( int color )
    {
        shadeClosedColor = color;
        applyShade();
    }

    public void setShadeOpenColors( int color )
    {
        shadeOpenColor = color;
        applyShade();
    }

    public boolean isOpen()
    {
        return open;
    }

    /**
     * Slides the panel open or closed.
     */
    public void setOpen( boolean open )
    {
        if ( this.open == open )
        {
            return;
        }
        this.open = open;
        applyShade();

        if ( slideAnimator != null )
        {
            slideAnimator.cancel();
        }
        slideAnimator = ValueAnimator.ofFloat( openFraction, open ? 1 : 0 );
        slideAnimator.setDuration( SLIDE_DURATION );
        slideAnimator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate( ValueAnimator animation )
            {
                openFraction = (Float) animation.getAnimatedValue();
                requestLayout();
            }
        } );
        slideAnimator.start();
    }

    private void applyShade()
    {
        Integer color = open ? shadeOpenColor : shadeClosedColor;
        if ( color != null )
        {
            setBackgroundColor( color );
        }
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        super.onMeasure( widthMeasureSpec, heightMeasureSpec );

        int fullHeight = getMeasuredHeight();
        overflowing = !forceOverflow && closedMaxHeight >= 0 && fullHeight > closedMaxHeight;
        if ( isClickable() != overflowing )
        {
            setClickable( overflowing );
        }
        if ( overflowing )
        {
            int height = closedMaxHeight + (int) ( ( fullHeight - closedMaxHeight ) * openFraction );
            super.onMeasure( widthMeasureSpec, MeasureSpec.makeMeasureSpec( height, MeasureSpec.EXACTLY ) );
        }
    }
}
