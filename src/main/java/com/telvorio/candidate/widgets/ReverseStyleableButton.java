package com.telvorio.candidate.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.telvorio.accelerate.R;
import com.telvorio.api.widgets.StyleableButton;

/**
 * A StyleableButton with reversed colors: a white background with the given
 * color applied to the text and the compound drawables.
 * 
 */

public class ReverseStyleableButton extends StyleableButton
{

    public ReverseStyleableButton( Context context )
    {
        super( context );
    }

    public ReverseStyleableButton( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    public ReverseStyleableButton( Context context, AttributeSet attrs, int defStyleAttr )
    {
        super( context, attrs, defStyleAttr );
    }

    private static final String TAG = "ReverseStyleableButton";

    /**
     * White is handed to the super class for the background. The given color then goes to the text
     * and to every compound drawable.
     */
    @TargetApi ( 16 )
    @Override
    public void stylizeButton( int color )
    {

        // Paint the background.
        super.stylizeButton( getContext().getResources().getColor( R.color.white ) );

        // Paint the text and drawable.
        Drawable[] compoundDrawables = getCompoundDrawables();
        // Drawable slots are null where no drawable is set. MULTIPLY tints each drawable, and
        // white areas take the full color.
        for ( int i = 0; i < compoundDrawables.length; i++ )
            if ( compoundDrawables[i] != null )
                compoundDrawables[i].setColorFilter( color, PorterDuff.Mode.MULTIPLY );
        setTextColor( color );

    }

}
