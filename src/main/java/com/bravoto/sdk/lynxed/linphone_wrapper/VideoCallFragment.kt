/*
 * Shows a video call: it inflates a layout holding a remote-video surface and a local
 * capture-preview surface, and puts the preview on top. It then builds an AndroidVideoWindowImpl
 * whose listener passes each surface to the Linphone core when it becomes ready and clears it when
 * destroyed. The window object is only kept once the rendering surface reports ready. Until then,
 * onResume and onPause leave the core's video window alone. After that, they reattach and detach
 * the window under a lock on it, and resume or pause the view when it is a GLSurfaceView.
 * onDestroy drops the views and releases the window.
 */
package com.bravoto.sdk.lynxed.linphone_wrapper

import android.app.Fragment
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup

import com.bravoto.sdk.R

import org.linphone.mediastream.video.AndroidVideoWindowImpl

class VideoCallFragment : Fragment() {
    private var videoView: SurfaceView? = null
    private var captureView: SurfaceView? = null
    private var androidVideoWindowImpl: AndroidVideoWindowImpl? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState:
    Bundle?): View? {
        val view = inflater.inflate(R.layout.video, container, false)
        videoView = view.findViewById<SurfaceView>(R.id.videoSurface)
        captureView = view.findViewById<SurfaceView>(R.id.videoCaptureSurface)
        // The layout must contain both surface ids, since a missing one throws here or inside
        // fixZOrder.
        fixZOrder(videoView, captureView!!)

        // The window instance is kept once the rendering surface reports ready
        AndroidVideoWindowImpl(videoView, captureView,
                object : AndroidVideoWindowImpl.VideoWindowListener {
                    // Storing vw lets onResume reattach it later; if the manager or core is null,
                    // the core just doesn't get the window.
                    override fun onVideoRenderingSurfaceReady(vw: AndroidVideoWindowImpl, surface: SurfaceView) {
                        androidVideoWindowImpl = vw
                        val linphoneManager = LinphoneManager.getInstance()
                        val linphoneCore = linphoneManager?.getLinphoneCore()
                        linphoneCore?.setVideoWindow(vw)
                        videoView = surface
                    }

                    // The stored window reference is kept, so a later onResume can hand it to the
                    // core again.
                    override fun onVideoRenderingSurfaceDestroyed(vw: AndroidVideoWindowImpl) {
                        LinphoneManager.getInstance()?.getLinphoneCore()?.setVideoWindow(null)
                    }

                    override fun onVideoPreviewSurfaceReady(vw: AndroidVideoWindowImpl, surface: SurfaceView) {
                        captureView = surface
                        val linphoneManager = LinphoneManager.getInstance()
                        val linphoneCore = linphoneManager?.getLinphoneCore()
                        linphoneCore?.setPreviewWindow(captureView)
                    }

                    override fun onVideoPreviewSurfaceDestroyed(vw: AndroidVideoWindowImpl) {
                        LinphoneManager.getInstance()?.getLinphoneCore()?.setPreviewWindow(null)
                    }

                }

        )
        return view
    }


    /**
     * The two SurfaceViews overlap, so the preview is raised above the remote video to stay
     * visible.
     */
    private fun fixZOrder(video: SurfaceView?, preview: SurfaceView) {
        video!!.setZOrderOnTop(false)
        preview.setZOrderOnTop(true)
    }


    override fun onResume() {
        super.onResume()
        videoView?.let {
            if (videoView is GLSurfaceView)
                (videoView as GLSurfaceView).onResume()
        }
        // Nothing is reattached until onVideoRenderingSurfaceReady has stored a window.
        androidVideoWindowImpl?.let {
            synchronized(it) {
                LinphoneManager.getInstance()?.getLinphoneCore()
                        ?.setVideoWindow(androidVideoWindowImpl)
            }
        }
    }

    /**
     * The core is detached before the GL view pauses and before the superclass call.
     */
    override fun onPause() {
        androidVideoWindowImpl?.let {
            synchronized(it) {
                LinphoneManager.getInstance()?.getLinphoneCore()
                        ?.setVideoWindow(null)
            }
        }
        (videoView as? GLSurfaceView)?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        captureView = null
        videoView?.setOnTouchListener(null)
        videoView = null

        // Released after the views are cleared, and then nulled so the lifecycle methods skip it.
        androidVideoWindowImpl?.release()
        androidVideoWindowImpl = null

        super.onDestroy()
    }
}
