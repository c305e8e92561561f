/*
 * Stand-in: the phone's device part - its cameras, microphone, media player and PDF renderer - the
 * parts of the device Robolectric's shadows leave empty. The phone (Phone.java) installs it when it
 * launches the app and brings up each camera preview's surface as the window shows it, for the
 * start command and for the tests alike; its shadows are named in Phone's @Config and in
 * src/test/resources/robolectric.properties. It gives what a device would: camcorder profiles and
 * camera2 cameras (back and front), a preview surface, the bytes a recorder writes, a microphone
 * level and sound, media info for whatever the app plays, and PDF pages.
 */
package com.telvorio.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfProcessor;
import android.graphics.pdf.RenderParams;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.opengl.GLSurfaceView;
import android.os.ParcelFileDescriptor;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MediaDevice {
    /** The media players the app made, in order. */
    public static final List<ShadowMediaPlayer> players = new ArrayList<>();
    private static final Map<SurfaceView, Boolean> surfacesUp = new WeakHashMap<>();
    private static Application installedIn;

    private MediaDevice() {
    }

    /** Installs the device's parts once per app process (Robolectric resets its shadows' state per test). */
    static void install() {
        Application app = RuntimeEnvironment.getApplication();
        if (app == installedIn) return;
        installedIn = app;
        players.clear();
        for (int camera = 0; camera < 2; camera++) {
            for (int quality : new int[] {CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_480P}) {
                ShadowCamcorderProfile.addProfile(camera, quality, ShadowCamcorderProfile.createProfile(
                        30, quality, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                        2000000, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
            }
        }
        // Whatever the app plays can be played: a stream or bundled sound runs 4 s, a recorded file 12 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String s = ReflectionHelpers.getField(source, "dataSource");
            return new ShadowMediaPlayer.MediaInfo(s.startsWith("/") || s.startsWith("file:") ? 12000 : 4000, 0);
        });
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The camera2 view of the same back and front cameras (the WebRTC camera enumerator uses it).
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        try {
            if (cameras.getCameraIdList().length == 0) {
                for (int facing : new int[] {CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT}) {
                    CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
                    shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing);
                    shadowOf(cameras).addCamera(facing == CameraCharacteristics.LENS_FACING_BACK ? "0" : "1", c);
                }
            }
        } catch (CameraAccessException e) {
            throw new IllegalStateException(e);
        }
        // The microphone hears a voice-like 400 Hz tone.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    audio[offset + i] = (short) (i % 40 < 20 ? 3000 : -3000);
                }
                return size;
            }
        });
    }

    /** The short clip the recorder writes into the app's file while recording. */
    public static byte[] clip() {
        try {
            return Files.readAllBytes(new File("stubs/server/data/media/intro.mp4").toPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The window shows the activity: each visible (non-GL) SurfaceView's surface comes up, sized as laid out. */
    static boolean showSurfaces(Activity activity) {
        List<SurfaceView> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        for (SurfaceView view : views) {
            surfacesUp.put(view, true);
            SurfaceHolder holder = view.getHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
                callback.surfaceCreated(holder);
            }
            int width = view.getWidth() > 0 ? view.getWidth() : 480;
            int height = view.getHeight() > 0 ? view.getHeight() : 640;
            shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
        }
        return !views.isEmpty();
    }

    /** The activity is hidden: its surfaces go. */
    static void hideSurfaces(Activity activity) {
        for (SurfaceView view : new ArrayList<>(surfacesUp.keySet())) {
            if (view.getRootView() != activity.getWindow().getDecorView()) continue;
            surfacesUp.remove(view);
            for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
                callback.surfaceDestroyed(view.getHolder());
            }
        }
    }

    private static void collect(View v, List<SurfaceView> views) {
        if (v.getVisibility() != View.VISIBLE) return;
        // a GLSurfaceView's surface stays down: its GL thread needs the native EGL Robolectric lacks
        if (v instanceof SurfaceView && !(v instanceof GLSurfaceView) && !surfacesUp.containsKey(v)) views.add((SurfaceView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), views);
        }
    }

    /** The recorder: the clip written once recording starts, a microphone level that rises and falls, the last one prepared. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        public static MediaRecorder last;
        @RealObject private MediaRecorder real;
        private int reads;

        @Implementation
        protected int getMaxAmplitude() {
            return 2000 + (reads++ % 8) * 1000;
        }

        @Override
        @Implementation
        protected void prepare() {
            last = real;
            super.prepare();
        }

        @Override
        @Implementation
        protected void start() {
            super.start();
            FileDescriptor out = getOutputFileDescriptor();
            if (out == null) return;
            try {
                new FileOutputStream(out).write(clip()); // the app owns the descriptor and closes it
            } catch (IOException e) {
                throw new IllegalStateException("the recorder could not write", e);
            }
        }
    }

    /** The platform's PDF engine: pages counted and sized from the file, each page drawn in its own shade. */
    @Implements(PdfProcessor.class)
    public static class PdfEngine {
        public static int lastRendered = -1;
        private int pages;
        private int width;
        private int height;

        @Implementation
        protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
            String pdf;
            try (FileInputStream in = new FileInputStream(input.getFileDescriptor())) {
                pdf = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            }
            if (!pdf.startsWith("%PDF")) {
                throw new IOException("not a PDF");
            }
            Matcher page = Pattern.compile("/Type\\s*/Page(?!s)").matcher(pdf);
            while (page.find()) {
                pages++;
            }
            Matcher box = Pattern.compile("/MediaBox\\s*\\[\\s*0\\s+0\\s+(\\d+)\\s+(\\d+)").matcher(pdf);
            boolean sized = box.find();
            width = sized ? Integer.parseInt(box.group(1)) : 612;
            height = sized ? Integer.parseInt(box.group(2)) : 792;
        }

        @Implementation
        protected int getNumPages() {
            return pages;
        }

        @Implementation
        protected int getPageWidth(int page) {
            return width;
        }

        @Implementation
        protected int getPageHeight(int page) {
            return height;
        }

        @Implementation
        protected void retainPage(int page) {
        }

        @Implementation
        protected void releasePage(int page) {
        }

        @Implementation
        protected void renderPage(int page, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params, boolean form) {
            lastRendered = page;
            bitmap.eraseColor(page % 2 == 0 ? Color.WHITE : Color.LTGRAY);
        }

        @Implementation
        protected void ensurePdfDestroyed() {
        }
    }
}
