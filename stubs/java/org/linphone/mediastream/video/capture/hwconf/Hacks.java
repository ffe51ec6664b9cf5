/*
 * Stand-in for the Linphone Android SDK (mediastreamer part), which no registry serves.
 * Only the members the app calls are here.
 */
package org.linphone.mediastream.video.capture.hwconf;

/** Device-specific audio workarounds; none applies on the devices the stand-in runs on. */
public final class Hacks {
    private Hacks() {
    }

    public static boolean needGalaxySAudioHack() {
        return false;
    }

    public static boolean needSoftvolume() {
        return false;
    }
}
