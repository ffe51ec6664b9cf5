/*
 * Stand-in for the Linphone Android SDK (mediastreamer part), which no registry serves.
 * Only the members the app calls are here.
 */
package org.linphone.mediastream.video;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Binds the remote video and the preview surfaces to the engine: the listener hears when each
 * surface is ready or destroyed. The stand-in renders nothing on them.
 */
public class AndroidVideoWindowImpl {
    public interface VideoWindowListener {
        void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);

        void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw);

        void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);

        void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw);
    }

    private final SurfaceView video;
    private final SurfaceView preview;
    private final SurfaceHolder.Callback videoCallback;
    private final SurfaceHolder.Callback previewCallback;

    public AndroidVideoWindowImpl(SurfaceView video, SurfaceView preview, VideoWindowListener listener) {
        this.video = video;
        this.preview = preview;
        videoCallback = new Callback(() -> listener.onVideoRenderingSurfaceReady(this, video),
                () -> listener.onVideoRenderingSurfaceDestroyed(this));
        previewCallback = new Callback(() -> listener.onVideoPreviewSurfaceReady(this, preview),
                () -> listener.onVideoPreviewSurfaceDestroyed(this));
        video.getHolder().addCallback(videoCallback);
        preview.getHolder().addCallback(previewCallback);
    }

    public void release() {
        video.getHolder().removeCallback(videoCallback);
        preview.getHolder().removeCallback(previewCallback);
    }

    private static class Callback implements SurfaceHolder.Callback {
        private final Runnable ready;
        private final Runnable destroyed;

        Callback(Runnable ready, Runnable destroyed) {
            this.ready = ready;
            this.destroyed = destroyed;
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            ready.run();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            destroyed.run();
        }
    }
}
