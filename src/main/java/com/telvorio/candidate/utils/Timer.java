/*
 * Calls a Callback's tick over and over on the Looper of the thread that built the Timer, since
 * init creates its Handler there. start schedules the first tick one second ahead. Each run then
 * moves nextTick on by mTimeout and posts itself again. stop clears mIsRunning and removes any
 * pending post.
 */
package com.telvorio.candidate.utils;

import android.os.Handler;
import android.os.SystemClock;

public class Timer {

	protected Handler mHandler;
	protected boolean mIsRunning = false;
	protected Callback mCallback = null;
	long nextTick = 0;
	long mTimeout = 1000;
	
	public Timer(Callback callback){
		init(callback, 1000);
	}
	
	public Timer(Callback callback, long timeout){
		init(callback, timeout);
	}
	
	protected void init(Callback callback, long timeout){
		mTimeout = timeout;
		mCallback = callback;
		mHandler = new Handler();
	}

	public void start(){
		mIsRunning = true;
		nextTick = SystemClock.uptimeMillis() + 1000;
		mHandler.postAtTime(callCallback, nextTick);
	}

	public void stop() {
		mIsRunning = false;
		mHandler.removeCallbacks(callCallback);
	}
	
	public void restart(){
		stop();
		start();
	}

	public interface Callback{
		void tick();		
	}

	protected Runnable callCallback = new Runnable() {
		public void run() {
			if (!mIsRunning) return;
			if(mCallback != null) mCallback.tick();
			// Counting from the last scheduled time rather than from now keeps ticks on a fixed
			// grid: a tick that runs 20 ms late still leaves the next one exactly mTimeout after
			// the previous slot.
			nextTick += mTimeout;
			mHandler.postAtTime(this, nextTick);
		}
	};
}
