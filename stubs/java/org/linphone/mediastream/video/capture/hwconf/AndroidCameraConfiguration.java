/*
 * Stand-in for the Linphone Android SDK (mediastreamer part), which no registry serves.
 * Only the members the app calls are here.
 */
package org.linphone.mediastream.video.capture.hwconf;

import android.hardware.Camera;

/** The device's cameras, as android.hardware.Camera reports them. */
public final class AndroidCameraConfiguration {
    private AndroidCameraConfiguration() {
    }

    public static class AndroidCamera {
        public final int id;
        public final boolean frontFacing;

        AndroidCamera(int id, boolean frontFacing) {
            this.id = id;
            this.frontFacing = frontFacing;
        }
    }

    public static AndroidCamera[] retrieveCameras() {
        AndroidCamera[] cameras = new AndroidCamera[Camera.getNumberOfCameras()];
        for (int id = 0; id < cameras.length; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(id, info);
            cameras[id] = new AndroidCamera(id, info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
        }
        return cameras;
    }
}
