package com.telvorio.candidate.waveform;

import android.opengl.GLSurfaceView;

/**
 * The renderer a WaveformVisualizer draws with: the ES 2.0 one, or the ES 1 one where 2.0 is
 * missing. It is fed the live amplitude and the colors to draw in.
 */
public abstract class WaveformVisualizerRenderer implements GLSurfaceView.Renderer {

	public abstract void setAmplitude(float amplitude);

	public abstract void setLineColor(int lineColor);

	public abstract void setBackgroundColor(int backgroundColor);
}
