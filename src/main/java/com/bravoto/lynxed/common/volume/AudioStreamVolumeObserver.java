/*
 * Turns the change notices of the system settings store into volume reports for one audio stream.
 * start() calls stop() first, so each instance has at most one observer registered, and stop()
 * unregisters it. Each start needs a matching stop, or the observer stays registered.
 */
package com.bravoto.lynxed.common.volume;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

/**
 * Tells a listener each time the volume of one audio stream changes, while started.
 */
public class AudioStreamVolumeObserver {

    public interface OnAudioStreamVolumeChangedListener {
        void onAudioStreamVolumeChanged(int streamType, int volume);
    }

    private final Context context;
    private final AudioManager audioManager;
    private ContentObserver observer;

    public AudioStreamVolumeObserver(Context context) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void start(final int streamType, final OnAudioStreamVolumeChangedListener listener) {
        stop();
        observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
            // Set when start() runs, so the first notice is reported only if the volume has moved
            // from its starting value.
            private int lastVolume = audioManager.getStreamVolume(streamType);

            @Override
            public void onChange(boolean selfChange) {
                int volume = audioManager.getStreamVolume(streamType);
                // The whole settings URI is watched with its descendants, so notices come for any
                // setting. Comparing with the last volume drops the ones that left this stream
                // alone: 5 to 5 is ignored, and 5 to 6 reports 6.
                if (volume != lastVolume) {
                    lastVolume = volume;
                    listener.onAudioStreamVolumeChanged(streamType, volume);
                }
            }
        };
        context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, observer);
    }

    public void stop() {
        if (observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
    }
}
