/*
 * Fallback renderer for devices without ES 2.0: it only clears the frame to the background colour
 * and ignores amplitude and line colour. The clear colour is read once in onSurfaceCreated.
 */
package com.telvorio.candidate.waveform;

import android.graphics.Color;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class WaveformVisualizerRendererES1 extends WaveformVisualizerRenderer {

	/** Current background color */
	private int mBackgroundColor = 0xFFFFFFFF;


	public void onDrawFrame(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {}

	public void setBackgroundColor(int mBackgroundColor) {
		// Takes effect only if it is set before the surface is created, because the clear colour
		// is applied there.
		this.mBackgroundColor = mBackgroundColor;
	}

	@Override
	public void setLineColor(int lineColor) {}

	public void onSurfaceCreated(GL10 gl, EGLConfig arg1) {
		// The colour channels are scaled to 0..1, and alpha is always 1.0 whatever
		// mBackgroundColor holds.
		gl.glClearColor(Color.red(mBackgroundColor) / 255f,
				Color.green(mBackgroundColor) / 255f,
				Color.blue(mBackgroundColor) / 255f, 1.0f);
	}

	@Override
	public void setAmplitude(float amplitude) {}

}
