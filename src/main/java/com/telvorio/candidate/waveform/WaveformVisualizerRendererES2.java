/*
 * Draws a radial pulse that grows outward from the centre. Each frame stores the latest amplitude
 * in a 64-slot ring buffer and copies the ring into the shader's intensity array from
 * mHistoryStartIndex outward, newest first. The ring position then steps back one slot, so each
 * sample moves one circle outward per frame. setAmplitude may be called from other threads and
 * locks this, as onDrawFrame does. onSurfaceChanged must run before anything is drawn, because it
 * allocates the vertex buffer and sets the projection and start index.
 */
package com.telvorio.candidate.waveform;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.telvorio.accelerate.R;
import com.telvorio.api.logging.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class WaveformVisualizerRendererES2 extends WaveformVisualizerRenderer {

	private static final String TAG = WaveformVisualizerRenderer.class.getSimpleName();

	/**
	 * Also sizes the shader's intensity array through string concatenation, so the Java array and
	 * the uniform always match.
	 */
	private static final int NUMBER_OF_CIRCLES = 64;     // Must match the shader

	static final float WAVELENGTH = 0.01f;

	/**
	 * Uses static final constants declared below, which are inlined at compile time: 2 coordinates
	 * times 4 bytes gives an 8-byte stride.
	 */
	private int vertexStride = COORDS_PER_VERTEX * BYTES_PER_FLOAT;

	// number of coordinates per vertex in this array
	private static final int COORDS_PER_VERTEX = 2;

	private int mProgramHandle;

	private int mPositionHandle;
	private int mColorHandle;
	// This matrix member variable provides a hook to manipulate
    // the coordinates of the objects that use this vertex shader
    private int mMVPMatrixHandle;
    private int mCircleIntensityHandle;


    private final static String vertexShaderCode = 
			"uniform mat4 uMVPMatrix;" +
            "attribute vec4 vPosition;"+
            "varying vec2 outTexCoords;" +
            "void main() {" +
            "    outTexCoords = vPosition.xy; " +
            "    gl_Position = uMVPMatrix * vPosition;" +
            "}";

	/**
	 * p is the distance from the origin divided by sqrt(2), so (1,1) gives 1. s spreads that over
	 * the circle indices, and mix blends the two neighbouring intensities. Example: p=0.5 gives
	 * s=31.5, halfway between intensity[31] and intensity[32], then faded by 1-p to half strength.
	 */
	private final static String fragmentShaderCode = 
		"precision mediump float;" +
		"uniform vec4 vColor;" +
		"uniform float intensity[" + NUMBER_OF_CIRCLES + "];" +
		"varying vec2 outTexCoords;" +
		"void main() {" +
        // p = distance from center (0 to 1)
		"    float p = abs(sqrt(outTexCoords.x*outTexCoords.x + outTexCoords.y*outTexCoords.y) / sqrt(2.0));" +
        "    float s = p * " + (NUMBER_OF_CIRCLES - 1) + ".0;" +
        "    float l = intensity[int(s)];" +
        "    float r = intensity[int(s) + 1];" +
        "    float v = mix(l, r, fract(s)) * max(1.0 - p, 0.0);" +
        "    gl_FragColor = vec4(vColor.rgb * v, 1.0);" +
		"}";

	private final static int BYTES_PER_FLOAT = 4;

	private FloatBuffer vertexBuffer = null;
	private int vertexCount = 0;
	private float screenWidth = 0;
	
	/** Current color */
	float[] mColor = new float[] { 0.9f, 0.9f, 0.9f, 1.0f };
	private int mBackgroundColor = 0xFFFFFFFF;
	
	// transform matrices
	private float[] mProjectionMatrix = new float[16];
	private float[] mModelViewMatrix = new float[16];
	private float[] mMVPMatrix = new float[16];

	// state variables, synchronized on this
	private int mHistoryStartIndex = NUMBER_OF_CIRCLES - 1;
	private int mHistoryPosition = 0;
	/**
	 * Ring buffer of scaled amplitudes; mHistoryPosition is the slot written this frame.
	 */
	private float mAmplitudeHistory[] = new float[NUMBER_OF_CIRCLES];
	/**
	 * Entries below mHistoryStartIndex are zeroed in onSurfaceCreated, and this loop never writes
	 * them.
	 */
	private float mCircleIntensity[] = new float[NUMBER_OF_CIRCLES];
	private float amplitude = 0.0f;

	private float mIconSize;

    public interface OnShaderFailed {
	    void onShaderFailed();
    }

    private OnShaderFailed onShaderFailedCallback;

    public void setOnShaderFailedCallback(OnShaderFailed onShaderFailedCallback) {
        this.onShaderFailedCallback = onShaderFailedCallback;
    }

	public WaveformVisualizerRendererES2(Context context) {
		mIconSize = context.getResources().getDimension(R.dimen.audio_icon_size);

	}

	/**
	 * Returns 0 when compilation fails, after logging the info log and deleting the shader;
	 * callers test for 0.
	 */
	public static int loadShader(int type, String shaderCode){
		int shader = GLES20.glCreateShader(type);

		GLES20.glShaderSource(shader, shaderCode);
		GLES20.glCompileShader(shader);

        // Get compilation status.
        final int[] compileStatus = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

        // If the compilation failed, delete the shader.
        if (compileStatus[0] == 0) {
            Log.e(TAG, GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            shader = 0;
        }

		return shader;
	}

	public void onDrawFrame(GL10 gl) {

		synchronized (this) {
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            // Set the camera position (View matrix)
            Matrix.setLookAtM(mModelViewMatrix, 0, 0.0f, 0.0f, -3.0f, 0f, 0f, 0f, 0f, 1.0f, 0.0f);

            // Calculate the projection and view transformation
            Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mModelViewMatrix, 0);

            // Scaled by 2.5 and clamped to 1 when copied: 0.3 becomes 0.75, and 0.5 becomes 1.25,
            // shown as 1.0.
            mAmplitudeHistory[mHistoryPosition] = amplitude * 2.5f;

			// draw two triangles covering the screen
            if (vertexBuffer != null) {
                vertexBuffer.position(0);
                // Six vertices, two triangles, are rewritten every frame at plus or minus twice
                // the aspect ratio.
                float p = 2.0f * screenWidth;
                vertexBuffer.put(-p); vertexBuffer.put(-p);
                vertexBuffer.put(p); vertexBuffer.put(-p);
                vertexBuffer.put(p); vertexBuffer.put(p);
                vertexBuffer.put(p); vertexBuffer.put(p);
                vertexBuffer.put(-p); vertexBuffer.put(p);
                vertexBuffer.put(-p); vertexBuffer.put(-p);

                // Rewound so glVertexAttribPointer reads from the first coordinate.
                vertexBuffer.position(0);

                // Circle i reads ring slot (mHistoryPosition + index) % 64. With start 5 and
                // position 10, circle 5 gets slot 10, which is this frame's sample, and circle 6
                // gets slot 11, which was written the frame before.
                for (int i = mHistoryStartIndex, index = 0; i < mCircleIntensity.length; i++, index++) {
                    float circleIntensity = mAmplitudeHistory[(mHistoryPosition + index) % mCircleIntensity.length];
                    mCircleIntensity[i] = Math.min(1.0f, circleIntensity);
                }

                // Prepare the triangle coordinate data
                GLES20.glEnableVertexAttribArray(mPositionHandle);
                GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, vertexStride, vertexBuffer);
                // Draw
                GLES20.glLineWidth(3f);
                GLES20.glUniform4fv(mColorHandle, 1, mColor, 0);
                GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mMVPMatrix, 0);
                GLES20.glUniform1fv(mCircleIntensityHandle, mCircleIntensity.length, mCircleIntensity, 0);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);
                GLES20.glDisableVertexAttribArray(mPositionHandle);
            }

			// Moving back one slot wraps from 0 to 63, so older samples line up with ever larger
			// indices.
			mHistoryPosition--;
			if (mHistoryPosition < 0) {
				mHistoryPosition += mCircleIntensity.length;
			}
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glViewport(0, 0, width, height);

		float ratio = (float) width / height;

		// this projection matrix is applied to object coordinates
		// in the onDrawFrame() method
        screenWidth = ratio;

        // The icon's radius as a fraction of the longer side, times 64. A 96 px icon on a 1920 px
        // screen gives 96/2/1920*64 = 1.6, truncated to 1.
        mHistoryStartIndex = (int) (mIconSize / 2.0f / Math.max(width, height) * NUMBER_OF_CIRCLES);
        // Left is ratio and right is -ratio, which mirrors x. With the eye at z=-3 looking at the
        // origin, z=0 geometry sits 3 units away, the near plane.
        Matrix.orthoM(mProjectionMatrix, 0, ratio, -ratio, -1f, 1f, 3f, 7f);

        // round(1/0.01)+4 gives 104, so the buffer below is 104*2*4 = 832 bytes.
        vertexCount = Math.round(1f / WAVELENGTH) + 4; // coordinates plus 4 for end points
        Log.d(TAG, "Aspect ratio: " + ratio);
        Log.d(TAG, "Vertices: " + vertexCount);

		// GL reads client-side vertex arrays directly, so the buffer is direct and uses native
		// byte order.
		ByteBuffer bb = ByteBuffer.allocateDirect(vertexCount * COORDS_PER_VERTEX * BYTES_PER_FLOAT);
		bb.order(ByteOrder.nativeOrder());
		vertexBuffer = bb.asFloatBuffer();


	}

	public void setBackgroundColor(int backgroundColor) {
		mBackgroundColor = backgroundColor;
	}

	/**
	 * Alpha is stored, but the fragment shader uses only rgb and writes alpha 1.0.
	 */
	public void setLineColor(int lineColor) {
		mColor[0] = Color.red(lineColor) / 255f;
		mColor[1] = Color.green(lineColor) / 255f;
		mColor[2] = Color.blue(lineColor) / 255f;
		mColor[3] = Color.alpha(lineColor) / 255f;
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig arg1) {

		// Reads mBackgroundColor once; a change after surface creation does not reach the clear
		// colour until the surface is created again.
		GLES20.glClearColor(Color.red(mBackgroundColor) / 255f, Color.green(mBackgroundColor) / 255f, Color.blue(mBackgroundColor) / 255f, Color.alpha(mBackgroundColor) / 255f);

		int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
		int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);

        // Either shader returning 0 fires the callback.
        if ((vertexShader == 0 || fragmentShader == 0) && onShaderFailedCallback != null) {
            onShaderFailedCallback.onShaderFailed();
        }

		// create empty OpenGL ES Program
		mProgramHandle = GLES20.glCreateProgram();

		// add the vertex shader to program
		GLES20.glAttachShader(mProgramHandle, vertexShader);

		// add the fragment shader to program
		GLES20.glAttachShader(mProgramHandle, fragmentShader);

		// creates OpenGL ES program executables
		GLES20.glLinkProgram(mProgramHandle);
		// Add program to OpenGL environment
		GLES20.glUseProgram(mProgramHandle);

		// The shader sees zeros until the first frame fills the circles from mHistoryStartIndex
		// outward.
		for (int i = 0; i < mCircleIntensity.length; i++) {
			mCircleIntensity[i] = 0.0f;
		}

		// get handle to fragment shader's vColor member
		mColorHandle = GLES20.glGetUniformLocation(mProgramHandle, "vColor");

		// get handle to the vertex shader's vPosition member
		mPositionHandle = GLES20.glGetAttribLocation(mProgramHandle, "vPosition");

        // get handle to the vertex shader's uMVPMatrix member
        mMVPMatrixHandle = GLES20.glGetUniformLocation(mProgramHandle, "uMVPMatrix");

		// get handle to the fragment shader's intensity array
		mCircleIntensityHandle = GLES20.glGetUniformLocation(mProgramHandle, "intensity");
	}

	@Override
	public void setAmplitude(float a) {
		// Locks the same object as onDrawFrame, so a frame never reads a half-written amplitude.
		synchronized (this) {
			amplitude = a;
		}
	}
}
