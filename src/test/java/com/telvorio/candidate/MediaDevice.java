/*
 * Stand-in: the phone's camera, microphone, media player and PDF renderer for the media job tests,
 * the parts of the device the phone driver (stubs/phone) leaves to Robolectric's shadows. It gives
 * what a device would: camcorder profiles for its cameras, a preview surface, the bytes a recorder
 * writes, a microphone level, media info for what the app plays, and PDF pages.
 */
package com.telvorio.candidate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfProcessor;
import android.graphics.pdf.RenderParams;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.ParcelFileDescriptor;
import android.view.SurfaceView;

import com.telvorio.accelerate.R;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MediaDevice {
    /** The media players the app made, in order. Test classes name Microphone and PdfEngine in @Config(shadows). */
    static final List<ShadowMediaPlayer> players = new ArrayList<>();

    private MediaDevice() {
    }

    /** Camcorder profiles of the phone's two cameras; the stand-in's videos (9001-9003) can be played. */
    static void setUp(String serverUrl) {
        players.clear();
        for (int camera = 0; camera < 2; camera++) {
            for (int quality : new int[] {CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_480P}) {
                ShadowCamcorderProfile.addProfile(camera, quality, ShadowCamcorderProfile.createProfile(
                        30, quality, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                        2000000, 30, 640, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
            }
        }
        for (int video = 9001; video <= 9003; video++) {
            playable(serverUrl + "/media/videos/" + video + "/index.m3u8", 4000);
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    static void playable(String source, int millis) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    /** The camera preview's surface comes up (as the window lays it out on a device). */
    static void surface(Activity activity) {
        SurfaceView preview = (SurfaceView) activity.findViewById(R.id.camera_preview);
        shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(0, 480, 640);
    }

    /** What the recorder wrote into the app's file while recording: a short clip, playable afterwards. */
    static byte[] recorded(Activity activity, String name) throws IOException {
        File file = new File(activity.getFilesDir(), name);
        byte[] clip = Files.readAllBytes(new File("stubs/server/data/media/intro.mp4").toPath());
        Files.write(file.toPath(), clip);
        playable(file.getAbsolutePath(), 12000);
        return clip;
    }

    /** The microphone: a level that rises and falls; the last recorder prepared, to report its errors. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        static MediaRecorder last;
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
    }

    /** The platform's PDF engine: pages counted and sized from the file, each page drawn in its own shade. */
    @Implements(PdfProcessor.class)
    public static class PdfEngine {
        static int lastRendered = -1;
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
