/*
 * Stand-in for the native WebRTC library's org.webrtc.AudioSource (not served by any registry
 * here): the microphone. While a peer connection sends it, it records from the device's
 * microphone with android.media.AudioRecord (as the library does), and the stats report the peak
 * of what was recorded as audioInputLevel (0..32767).
 */
package org.webrtc;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class AudioSource {

    private static final int SAMPLE_RATE = 16000;

    private AudioRecord record;

    AudioSource() {
    }

    synchronized void start() {
        if (record != null) {
            return;
        }
        int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT);
        try {
            // At least one second of 16-bit samples, so reads every 200 ms (the app's stats poll)
            // do not lose any.
            AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufferSize, 2 * SAMPLE_RATE));
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                audioRecord.release();
                Logging.e("AudioSource", "Microphone could not be opened");
                return;
            }
            audioRecord.startRecording();
            record = audioRecord;
        } catch (RuntimeException e) {
            Logging.e("AudioSource", "Microphone could not be opened: " + e);
        }
    }

    /** Peak sample of what the microphone gave since the last call; 0 when not recording. */
    synchronized int readLevel() {
        if (record == null) {
            return 0;
        }
        short[] samples = new short[SAMPLE_RATE];
        int read = record.read(samples, 0, samples.length, AudioRecord.READ_NON_BLOCKING);
        int peak = 0;
        for (int i = 0; i < read; i++) {
            peak = Math.max(peak, Math.abs(samples[i]));
        }
        return Math.min(peak, Short.MAX_VALUE);
    }

    synchronized void stop() {
        if (record != null) {
            record.stop();
            record.release();
            record = null;
        }
    }
}
