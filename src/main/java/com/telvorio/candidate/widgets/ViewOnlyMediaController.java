/*
 * A display-only media progress view. It inflates a layout holding a seek bar that ignores touches
 * and two time labels, then runs a Handler loop that reschedules itself to poll the MediaPlayer
 * given through setMediaPlayer. On each tick the loop updates the bar and the labels and may
 * report completion to the listener. The loop starts in the constructor and stops on detach or
 * once completion is reported. Near the end of the media the polling speeds up to every 200 ms,
 * and after five such polls completion is reported even if the player still says it is playing.
 */
package com.telvorio.candidate.widgets;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telvorio.accelerate.R;
import com.telvorio.api.logging.Log;
import com.telvorio.api.utils.Utils;

/**
 * A replacement for the android.MediaController that only contains the
 * seek bar, elapsed time, and a total duration with no buttons.
 * 
 */

public class ViewOnlyMediaController extends FrameLayout
{
	private static final String TAG = "ViewOnlyMediaController";
    private static final int MSG_SHOW_PROGRESS = 0;
    /**
     * Returning true consumes every touch, so the user cannot drag the seek bar.
     */
    private static View.OnTouchListener ignoreTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch( View v, MotionEvent event )
        {
            return true;
        }
    };

    private MediaPlayer mPlayer;
    private ProgressBar mProgressBar;
	private TextView mTime;
	private TextView mCurrentTime;
    /**
     * This counts the polls made while playback was within one second of the duration.
     */
    private int mEndCount = 0;
    private boolean wasValid = false;
    
    private MediaPlayer.OnCompletionListener mOnCompletionListener = null;
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage( Message msg )
        {
            if ( msg.what == MSG_SHOW_PROGRESS )
            {
                // The default delay is one second. It is used when no player is set or the player
                // is not playing.
                int pos = 1000;
                if ( mPlayer != null )
                {
                    if ( mPlayer.isPlaying() )
                    {
                        int current = mPlayer.getCurrentPosition();
                        int duration = mPlayer.getDuration();
                        mProgressBar.setMax(duration );
                        mProgressBar.setProgress( current );
                        // Adding 500 before dividing by 1000 rounds milliseconds to the nearest
                        // second, so 2499 becomes 2 and 2500 becomes 3.
                        mTime.setText( Utils.formatTime( ( duration + 500 ) / 1000, true ) );
                        mCurrentTime.setText( Utils.formatTime( ( current + 500 ) / 1000, true ) );
                        
                        // Re-fetch the current time view.
                        mCurrentTime = (TextView) findViewById( R.id.time_current );
                        	
                        
                        // The delay runs to the next whole second of playback, so a current
                        // position of 3250 gives 750 ms.
                        pos = 1000 - ( current % 1000 );
                        
                        // slightly off the mark. We should get close enough,
                        // just have the stop fallback to straight time out now.
                        if ( duration > 500 && Math.abs( duration - current ) < 1000 )
                        {
                        	// Use a 200 ms slowdown until until we might be done.
                        	pos = 200;
                        	// For example, with a duration of 10000 and a current position of 9300
                        	// the gap is under 1000, so polling moves to 200 ms and this poll is
                        	// counted.
                        	mEndCount += 1;
                        }
                        
                        // Five near-end polls trigger completion even while the player reports
                        // that it is playing. The listener receives null, not the player.
                        if ( mEndCount >= 5 && mOnCompletionListener != null ) 
                        {
                        	Log.i( TAG, "ViewOnlyMediaController is stopping this train." );
                        	mOnCompletionListener.onCompletion( null );
                        	// A value of -1 skips the reschedule below and ends the loop.
                        	pos = -1;
                        }   
                        
                    }
                    else
                    {
                    	// An end count while not playing means that the player did it's job and exited.
                    	if ( !mPlayer.isPlaying() && mEndCount > 0 && mOnCompletionListener != null )
	                   	{
                    		// Completion is reported once here and the loop ends.
                    		Log.i( TAG, "ViewOnlyMediaController is stopping this train (2)." );
                    		// This path needs at least one earlier near-end poll, so a player
                    		// paused well before its end does not report completion.
                    		mOnCompletionListener.onCompletion( null );
                    		pos = -1;
	                    }
                    }
                }
                
                // Every path except a reported completion reschedules, so the loop keeps ticking
                // even while no player is set.
                if ( pos != -1 ) sendEmptyMessageDelayed( MSG_SHOW_PROGRESS, pos );
            }
        }
    };    
	
	
	public ViewOnlyMediaController( Context context )
	{
		super( context );
		init( context );
	}

	public ViewOnlyMediaController( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		init( context );
	}
	


	private void init( Context cxt )
	{
		LayoutInflater mInflater = ( LayoutInflater ) cxt.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		if ( mInflater != null )	mInflater.inflate( R.layout.view_only_controller, this );
	    
		mProgressBar = (SeekBar) findViewById( R.id.mediaControllerProgress );
		// The view is cast to SeekBar but kept as a ProgressBar. The touch listener blocks seeking
		// by the user.
		mProgressBar.setOnTouchListener( ignoreTouchListener );
		
		mTime = (TextView) findViewById( com.telvorio.api.R.id.time );
		mCurrentTime = (TextView) findViewById( R.id.time_current );
		
		// Polling starts at construction, before any player is set, and each tick reschedules
		// after one second until a player arrives.
		startupProgress();
	}
	

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        Log.v( TAG, "onDetachFromWindow" );
        // Removing the pending message ends the loop, so after detach the handler no longer
        // touches the views or the player.
        mHandler.removeMessages( MSG_SHOW_PROGRESS );
    }	
	

    private void startupProgress()
    {
        mHandler.sendEmptyMessage( MSG_SHOW_PROGRESS );
        
    }	
	
    public void setMediaPlayer( MediaPlayer mPlayer)
    {
        // The running loop picks up the new player on its next tick, and mEndCount keeps its
        // current value.
        this.mPlayer = mPlayer;
    }
    
    public void setOnCompletionListener( MediaPlayer.OnCompletionListener onCompletionListener )
    {
        this.mOnCompletionListener  = onCompletionListener;
    }
    

    
}
