package com.telvorio.candidate.widgets;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * In Jellybean on custom text in text views that refuse to layout an exception
 * is thrown. Since we allow people to configure the text on many different
 * elements this is a problem for us. This class will catch the exception(s) and
 * pretty up the text as best it can.
 *
 */
public class JellybeanSpanFixTextView extends TextView
{

    public JellybeanSpanFixTextView( Context context )
    {
        super( context );
    }

    public JellybeanSpanFixTextView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    public JellybeanSpanFixTextView( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
    }

    public JellybeanSpanFixTextView( Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes )
    {
        super( context, attrs, defStyleAttr, defStyleRes );
    }

    String underlyingText;

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        try
        {
            super.onMeasure( widthMeasureSpec, heightMeasureSpec );
        }
        catch ( IndexOutOfBoundsException e )
        {
            // We need to replace the text.
            if ( underlyingText != null )
            {
                setText( Html.fromHtml( underlyingText.replace( "<", " <" ).replace( ">", " >" ) ) );
            }
            else
            {
                setText( getText().toString() );
            }
            // The fallback puts a space before every '<' and '>', so "a<b>c" becomes "a <b >c".
            // The rebuilt text is measured once more; if that still throws, the text is
            // shown as plain text without spans.
            try
            {
                super.onMeasure( widthMeasureSpec, heightMeasureSpec );
            }
            catch ( IndexOutOfBoundsException e2 )
            {
                setText( getText().toString() );
                super.onMeasure( widthMeasureSpec, heightMeasureSpec );
            }
        }
    }

    /**
     * The raw string is kept for the onMeasure fallback, which rebuilds the text from it. Only
     * text set through this method has it.
     */
    public void setTextThatWillBeHtmlFormatted( String text )
    {
        this.underlyingText = text;
        setText( Html.fromHtml( text ) );
    }

}
