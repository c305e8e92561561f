/*
 * Stands in as the GL renderer for the renderer it is given. setRenderer stores that renderer and
 * registers this view, so each GL callback is forwarded to it. After surface creation, the GL
 * clear color is set from the packed ARGB backgroundColor.
 */
package com.telvorio.api.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A GLSurfaceView that wraps the renderer it is given and clears the surface to a background color.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class WebRTCGLView extends GLSurfaceView implements GLSurfaceView.Renderer {
	int backgroundColor;
	Renderer wrappedRenderer;
	public WebRTCGLView(Context context, int backgroundColor) {
		super(context);
		this.backgroundColor = backgroundColor;
	}

	@Override
	public void setRenderer(Renderer renderer) { //Keep the given renderer and render through this view.
		this.wrappedRenderer = renderer;
		super.setRenderer(this);
	}
	
	@Override
	public void setPreserveEGLContextOnPause(boolean preserve) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			super.setPreserveEGLContextOnPause(preserve);
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// setRenderer must have run first, since wrappedRenderer is only assigned there.
		wrappedRenderer.onSurfaceCreated(gl, config);	
		// Each 0–255 channel is divided by 255 to give the 0–1 floats glClearColor takes, so red
		// 255 becomes 1.0. This runs after the wrapped renderer's callback, so it overrides any
		// clear color set there.
		GLES20.glClearColor(Color.red(backgroundColor) / 255f, Color.green(backgroundColor) / 255f,
				Color.blue(backgroundColor) / 255f, Color.alpha(backgroundColor) / 255f);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		wrappedRenderer.onSurfaceChanged(gl, width, height);		
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		wrappedRenderer.onDrawFrame(gl);
	}

}
