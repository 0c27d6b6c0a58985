/*
 * Tests video calls through PelvifenCore: upgrading an audio call to video, setting renderers, and
 * running the camera across accept, hold, camera switch and hang-up. Fake cameras are added to
 * Robolectric's CameraManager shadow, and WebRTC's java.util.logging output is collected in
 * webrtcLog. The camera runs on its own thread, so the waits poll either that log or
 * callGetStats() while idling the main looper, instead of asserting right away.
 */
package com.pelvifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.util.Range;
import android.util.Size;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

@RunWith(RobolectricTestRunner.class)
public class VideoTest extends PelvifenTestBase {

    private void addCamera(String id, int lensFacing) {
        // Gives each camera the characteristics the capture path reads: lens facing, orientation
        // 0, FULL hardware level, one 15 to 30 fps range, autofocus off, and two sizes. The size
        // 640x720 is the one requested later.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, lensFacing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 0);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[] {new Range<>(15, 30)});
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {CameraMetadata.CONTROL_AF_MODE_OFF});
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(640, 480)).addOutputSize(new Size(640, 720)).build());
        shadowOf(app.getSystemService(CameraManager.class)).addCamera(id, characteristics);
    }

    /**
     * A copy-on-write list, because the log handler adds to it from WebRTC's threads while the
     * test thread calls contains().
     */
    private final List<String> webrtcLog = new CopyOnWriteArrayList<>();

    /** Runs the main looper until WebRTC has logged the line (the camera runs on its own thread). */
    private void awaitLog(String line) throws InterruptedException {
        // Has no timeout of its own; only the test's 20000 ms timeout ends a wait for a line that
        // never arrives.
        while (!webrtcLog.contains(line)) {
            Thread.sleep(10);
            idle();
        }
    }

    private void awaitCameraStarted(int callId, boolean started) throws InterruptedException {
        // Matches the stats JSON as text. For example, started == false looks for
        // "cameraStarted":false.
        while (!core.callGetStats(callId).contains("\"cameraStarted\":" + started)) {
            Thread.sleep(10);
            idle();
        }
    }

    @Test
    public void upgradeToVideoAndRenderer() {
        initialize(new IniData());
        int acc1 = account("1001");
        account("1002");
        int out = invite(acc1, "1002", false);
        int in = acceptIncoming(true);  // video was not offered

        // The caller asks for the upgrade; the request reaches the callee under its own id, in.
        assertEquals(PelvifenCore.kOK, core.callUpgradeToVideo(out));
        idle();
        assertEquals("callVideoUpgradeRequested " + in, model.last("callVideoUpgradeRequested"));
        assertEquals(PelvifenCore.kOK, core.callAcceptVideoUpgrade(in, true));
        idle();
        assertTrue(model.has("callVideoUpgraded " + in + " true") && model.has("callVideoUpgraded " + out + " true"));
        PelvifenCore.IdOutArg video = new PelvifenCore.IdOutArg();
        core.callGetVideoState(out, video);
        // After the upgrade, the caller's video state reads 1.
        assertEquals(1, video.value);
        // A second upgrade on a call that already has video is refused with -1022.
        assertEquals(-1022, core.callUpgradeToVideo(out));

        assertEquals(PelvifenCore.kOK, core.callSetVideoRenderer(in, new PelvifenVideoRenderer(app)));
        // Id 99 is not one of this test's calls, and it gives -1020.
        assertEquals(-1020, core.callSetVideoRenderer(99, new PelvifenVideoRenderer(app)));
    }

    @Test(timeout = 20000)
    public void videoCallRunsCameraUntilItEnds() throws Exception {
        Handler logHandler = new Handler() {
            @Override public void publish(LogRecord record) { webrtcLog.add(record.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        };
        // The handler is attached to WebRTC's logger before any camera work starts, so the
        // "Opening camera" lines are captured.
        Logger.getLogger("org.webrtc.Logging").addHandler(logHandler);
        grant(Manifest.permission.CAMERA);
        // Camera 0 faces front and camera 1 faces back. The video call opens camera 0 first.
        addCamera("0", CameraMetadata.LENS_FACING_FRONT);
        addCamera("1", CameraMetadata.LENS_FACING_BACK);
        initialize(new IniData());
        VideoData videoData = new VideoData();
        videoData.setWidth(640);
        videoData.setHeight(720);
        // The result is not checked. The next call's default VideoData returns kOK and leaves
        // 640x720 in place, which the capture format asserted below confirms.
        core.dvcSetVideoParams(videoData);
        assertEquals(PelvifenCore.kOK, core.dvcSetVideoParams(new VideoData()));  // zeros keep 640x720
        int acc1 = account("1001");
        account("1002");

        int out = invite(acc1, "1002", true);
        acceptIncoming(true);
        // The camera starts asynchronously after accept, so the test waits on the stats before
        // reading the log.
        awaitCameraStarted(out, true);
        assertTrue(webrtcLog.contains("Camera2Session: Opening camera 0"));
        // The requested 640x720 size at the camera's only fps range, 15 to 30.
        assertTrue(webrtcLog.contains("Camera2Session: Using capture format: 640x720@[15.0:30.0]"));

        core.callHold(out);
        idle();
        awaitCameraStarted(out, false);
        // A second callHold on the held call resumes it, and the camera starts again.
        core.callHold(out);
        idle();
        awaitCameraStarted(out, true);
        core.dvcSwitchCamera();
        // Awaited through the log, because the switch happens on the camera thread.
        awaitLog("Camera2Session: Opening camera 1");

        // An audio-only call accepted meanwhile does not keep the camera after the video call.
        invite(acc1, "1002", false);
        acceptIncoming(false);
        core.callBye(out);
        idle();
        // Waits for the capture surface to be disposed, which shows the camera was released once
        // the video call ended.
        awaitLog("SurfaceTextureHelper: dispose()");
        // The logger is shared across the JVM, so the handler is removed to keep later tests from
        // writing into this list.
        Logger.getLogger("org.webrtc.Logging").removeHandler(logHandler);
    }
}
