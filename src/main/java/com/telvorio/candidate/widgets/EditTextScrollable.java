package com.telvorio.candidate.widgets;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Scroller;

import com.telvorio.api.logging.Log;

/**
 * Normally for a long edit text view to have it's own separate scroll viewer. To
 * do this you need to do this now weird stuff with touch. This should be all encapsialted
 * here.
 * 
 *
 */
public class EditTextScrollable extends EditText
{
	
	public static final String TAG = "EditTextScrollable";
	
	public EditTextScrollable( Context context )
	{
		super( context );
		setup( context );
	}

	public EditTextScrollable( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		setup( context );
	}

	public EditTextScrollable( Context context, AttributeSet attrs, int defStyle )
	{
		super( context, attrs, defStyle );
		setup ( context );
	}

	/* 
	 * The super class has some exception handling, so we want to wrap 
	 * that so we can avoid unhandled exceptions. 
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		
		// No scroll here please!
	    getParent().requestDisallowInterceptTouchEvent( true );
	    
	    // Only a NullPointerException from the super class is swallowed, and the event is then
	    // reported as not handled. Any other exception still propagates.
	    try { return super.onTouchEvent(event); }
	    catch ( NullPointerException e )
	    {
	    	Log.w( TAG, "Null pointer caught in Android code." ); // ignore this exception.
	    	return false;
	    }
 	}
	
	/**
	 * Every constructor calls this after super, so each way of creating the view gets a scroller,
	 * a vertical scroll bar and scrolling movement.
	 */
	private void setup( Context context )
	{

	    setScroller(new Scroller( context ));
	    setVerticalScrollBarEnabled(true);
	    setMovementMethod(new ScrollingMovementMethod());
	    
	}
	

}
