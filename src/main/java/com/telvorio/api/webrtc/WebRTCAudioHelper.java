/*
 * Routes call audio on Android between speakerphone, wired headset and Bluetooth for a WebRTC
 * session. init saves the speakerphone and mute settings, takes voice-call audio focus, switches
 * to communication mode, registers this object for headset-plug and Bluetooth-connection
 * broadcasts, then picks an initial route. Each broadcast updates the two connection flags and
 * calls refreshStatus, which turns the speakerphone on only when neither device is present and
 * reports each change to the server logger. close unregisters, restores the saved settings and
 * releases focus, and does nothing unless init succeeded.
 */
package com.telvorio.api.webrtc;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import com.telvorio.api.logging.Log;

import java.lang.ref.WeakReference;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class WebRTCAudioHelper extends BroadcastReceiver implements AudioManager.OnAudioFocusChangeListener
{
    public static final String TAG = "WebRTCAudioHelper";
    WeakReference<Activity> weakActivity;
    LiveServerLogger serverLogger;
    private AudioManager audioManager;
    private boolean isHeadsetOn = false;
    private boolean isBluetoothOn = false;
    private boolean isRegistered = false;
    private boolean isInitialized = false;
    /**
     * Starts as Unknown so the first refreshStatus always applies a route, because setStatus skips
     * a status equal to the current one.
     */
    Status status = Status.Unknown;

    enum Status {
        Bluetooth,
        Headset,
        Speaker,
        Unknown
    }

    /**
     * Captured in init before any audio change and written back in close.
     */
    private boolean savedIsSpeakerPhoneOn = false;
    private boolean savedIsMicrophoneMute = false;

    public boolean isInitialized() {
        return isInitialized;
    }

    public boolean init(Activity activity, LiveServerLogger serverLogger)
    {
        if (Log.isV) Log.v(TAG, "init");

        this.weakActivity = new WeakReference<>(activity);
        this.serverLogger = serverLogger;

        this.audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

        // Save current settings for later restore
        savedIsSpeakerPhoneOn = this.audioManager.isSpeakerphoneOn();
        savedIsMicrophoneMute = this.audioManager.isMicrophoneMute();

        // Request audio focus
        int request = this.audioManager.requestAudioFocus(this, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
        // Returning here, before the mode or receivers change, leaves isInitialized false, so a
        // later close returns at once.
        if (request == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            Log.e(TAG, "Error gaining audio focus");
            return false;
        }

        this.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        setMicrophoneMute(false);

        // The Bluetooth flag is seeded from the A2DP state, while the headset flag stays false
        // until a plug broadcast arrives.
        this.isBluetoothOn = this.audioManager.isBluetoothA2dpOn();
        activity.registerReceiver(this, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        activity.registerReceiver(this, new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
        this.isRegistered = true;

        this.isInitialized = true;
        // Reset so the refreshStatus below applies a route even if an earlier session left a
        // matching status.
        this.status = Status.Unknown;

        refreshStatus();

        if (Log.isV) Log.v(TAG, "init: initialized = " + this.isInitialized + "  registered = " + this.isRegistered);

        return true;
    }

    public void close(Activity activity)
    {
        if (Log.isV) Log.v(TAG, "close: initialized = " + this.isInitialized + "  registered = " + this.isRegistered);

        if (!this.isInitialized)
            return;

        // Both filters registered this same receiver object, so one unregister removes both; the
        // exception for a receiver that is not registered is ignored.
        if (this.isRegistered) {
            try {
                activity.unregisterReceiver(this);
            } catch (IllegalArgumentException ignore) {}
            this.isRegistered = false;
        }

        // Restore audio states
        setSpeakerphoneOn(savedIsSpeakerPhoneOn);
        setMicrophoneMute(savedIsMicrophoneMute);
        this.audioManager.setMode(AudioManager.MODE_NORMAL);

        // Return audio focus
        this.audioManager.abandonAudioFocus(this);
        this.isInitialized = false;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus changes are only logged; routing and mute stay as they are. Any value other than
        // GAIN or LOSS, such as a transient loss, reaches the last branch.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            Log.i(TAG, "Gained audio focus");

        }
        else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            Log.i(TAG, "Lost audio focus to another app");

        }
        else {
            Log.i(TAG, "Transient audio took focus");

        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (Log.isV) Log.v(TAG, "Audio intent received: " + intent.getAction());

        // State 1 means plugged in; any other value, such as 0, clears the flag. An intent without
        // the extra leaves the flag unchanged.
        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            // Headset plugged in or unplugged
            if (intent.hasExtra("state"))
                this.isHeadsetOn = intent.getIntExtra("state", 0) == 1;
        }
        else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
            // Only STATE_CONNECTED counts as on, so a connecting or disconnecting state also
            // clears the flag.
            if (intent.hasExtra(BluetoothHeadset.EXTRA_STATE))
                this.isBluetoothOn = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, 0) == BluetoothHeadset.STATE_CONNECTED;
        }

        // Runs for every intent, but setStatus makes an unchanged route a no-op.
        refreshStatus();
    }

    private void refreshStatus()
    {
        // Bluetooth wins over a wired headset. For example, with both connected the status is
        // Bluetooth and the speakerphone is off.
        setStatus( (this.isBluetoothOn) ? Status.Bluetooth  :
                   (isHeadsetOn)        ? Status.Headset    :
                                          Status.Speaker );
    }

    private void setStatus(Status status)
    {
        if (status == this.status)
            return;

        if (Log.isV) Log.v(TAG, "Changing audio state: " + status);

        // Unknown has no case because refreshStatus never passes it.
        switch (status) {
            case Speaker:
                setSpeakerphoneOn(true);
                break;
            case Headset:
                setSpeakerphoneOn(false);
                break;
            case Bluetooth:
                setSpeakerphoneOn(false);
                break;
        }

        this.status = status;
        // Reached only when the route actually changes, so the server sees one entry per
        // transition.
        this.serverLogger.log("Audio method changed: " + this.status);
    }

    private void setSpeakerphoneOn(boolean enabled)
    {
        if (Log.isV) Log.v(TAG, "Changing speaker phone: now = " + audioManager.isSpeakerphoneOn() + "  want = " + enabled);
        this.audioManager.setSpeakerphoneOn(enabled);
    }

    private void setMicrophoneMute(boolean mute)
    {
        if (Log.isV) Log.v(TAG, "Changing mic mute: now = " + audioManager.isMicrophoneMute() + "  want = " + mute);
        this.audioManager.setMicrophoneMute(mute);
    }

}
