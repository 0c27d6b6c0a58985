/*
 * Stand-in for WebRTC's demo audio router (AppRTCAudioManager), which no package registry
 * serves. A small working replacement on android.media.AudioManager with only the members that
 * PelvifenCore uses: it really switches the route and reports the selected and available devices.
 */
package org.webrtc.apprtc;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.util.Log;

import java.util.EnumSet;
import java.util.Set;

public class AppRTCAudioManager {
    private static final String TAG = "AppRTCAudioManager";

    public enum AudioDevice { SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, BLUETOOTH, NONE }

    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final Context context_;
    private final AudioManager audioManager_;
    private AudioManagerEvents events_;
    private final Set<AudioDevice> available_ = EnumSet.noneOf(AudioDevice.class);
    private boolean running_;
    // What start() changed, restored by stop().
    private int savedMode_;
    private boolean savedSpeakerphoneOn_;

    private AppRTCAudioManager(Context context) {
        context_ = context;
        audioManager_ = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static AppRTCAudioManager create(Context context) { return new AppRTCAudioManager(context); }

    /**
     * Takes audio focus in communication mode and selects the best device found: Bluetooth SCO,
     * then a wired headset, then the earpiece where the device has telephony, else the speaker.
     * A second start while running does nothing.
     */
    @SuppressWarnings("deprecation")
    public void start(AudioManagerEvents events) {
        if (running_) return;
        running_ = true;
        events_ = events;
        savedMode_ = audioManager_.getMode();
        savedSpeakerphoneOn_ = audioManager_.isSpeakerphoneOn();
        audioManager_.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        audioManager_.setMode(AudioManager.MODE_IN_COMMUNICATION);

        available_.clear();
        available_.add(AudioDevice.SPEAKER_PHONE);
        if (context_.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
            available_.add(AudioDevice.EARPIECE);
        // The device list is read only once, in start(). WebRTC's AppRTCAudioManager also listens
        // for wired headsets and Bluetooth being connected or removed and updates the route; this
        // stub does not refresh the list until the next start().
        for (AudioDeviceInfo info : audioManager_.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            int type = info.getType();
            if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || type == AudioDeviceInfo.TYPE_USB_HEADSET)
                available_.add(AudioDevice.WIRED_HEADSET);
            else if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
                available_.add(AudioDevice.BLUETOOTH);
        }

        AudioDevice choice = AudioDevice.SPEAKER_PHONE;
        for (AudioDevice device : new AudioDevice[] {AudioDevice.BLUETOOTH, AudioDevice.WIRED_HEADSET, AudioDevice.EARPIECE}) {
            if (available_.contains(device)) {
                choice = device;
                break;
            }
        }
        selectAudioDevice(choice);
    }

    /**
     * Routes audio to a device found by start(); others, and any choice while stopped, are
     * ignored.
     */
    @SuppressWarnings("deprecation")
    public void selectAudioDevice(AudioDevice device) {
        if (!running_ || !available_.contains(device)) {
            Log.w(TAG, "Can't select " + device + " from " + available_);
            return;
        }
        audioManager_.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
        boolean bluetooth = device == AudioDevice.BLUETOOTH;
        if (bluetooth != audioManager_.isBluetoothScoOn()) {
            if (bluetooth) audioManager_.startBluetoothSco(); else audioManager_.stopBluetoothSco();
            audioManager_.setBluetoothScoOn(bluetooth);
        }
        events_.onAudioDeviceChanged(device, EnumSet.copyOf(available_));
    }

    /**
     * Gives the route, mode and audio focus back as they were before start().
     */
    @SuppressWarnings("deprecation")
    public void stop() {
        if (!running_) return;
        running_ = false;
        if (audioManager_.isBluetoothScoOn()) {
            audioManager_.stopBluetoothSco();
            audioManager_.setBluetoothScoOn(false);
        }
        audioManager_.setSpeakerphoneOn(savedSpeakerphoneOn_);
        audioManager_.setMode(savedMode_);
        audioManager_.abandonAudioFocus(null);
    }
}
