/*
 * Binds a SurfaceViewRenderer to the shared EGL context, which is read once in the constructor, so
 * a renderer built before PelvifenEglBase.create or after release is initialized with null.
 */
package com.pelvifen;

import android.content.Context;

import org.webrtc.SurfaceViewRenderer;

/**
 * A view that shows a call's remote video (see PelvifenCore.callSetVideoRenderer), drawn on the
 * shared context of PelvifenEglBase, which PelvifenCore.initialize creates.
 */
public class PelvifenVideoRenderer extends SurfaceViewRenderer {

    public PelvifenVideoRenderer(Context context) {
        super(context);
        init(PelvifenEglBase.getInstance().getContext(), null);
    }
}
