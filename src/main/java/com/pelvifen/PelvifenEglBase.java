/*
 * Holds one lazily created EglBase behind an eagerly built singleton. All three methods
 * synchronize on that instance, so create, getContext and release see one consistent value across
 * threads.
 */
package com.pelvifen;

import org.webrtc.EglBase;

/**
 * The EGL context shared by the codec factories, the camera and the video renderers.
 */
public class PelvifenEglBase {
    private static final PelvifenEglBase instance_ = new PelvifenEglBase();
    private EglBase eglBase_;

    public static PelvifenEglBase getInstance() { return instance_; }

    /**
     * Creates the context once; later calls keep it until release.
     */
    public synchronized void create() {
        if (eglBase_ == null) eglBase_ = EglBase.create();
    }

    public synchronized EglBase.Context getContext() {
        // Returns null before create and after release; calling create again after release builds
        // a new context.
        return eglBase_ == null ? null : eglBase_.getEglBaseContext();
    }

    public synchronized void release() {
        if (eglBase_ != null) eglBase_.release();
        eglBase_ = null;
    }
}
