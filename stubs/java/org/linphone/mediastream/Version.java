/*
 * Stand-in for the Linphone Android SDK (mediastreamer part), which no registry serves.
 * Only the members the app calls are here.
 */
package org.linphone.mediastream;

public final class Version {
    private Version() {
    }

    /** Video needs a camera API, which every supported Android release has. */
    public static boolean isVideoCapable() {
        return true;
    }
}
