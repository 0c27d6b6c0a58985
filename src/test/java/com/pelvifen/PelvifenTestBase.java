/*
 * Shared setup for the Robolectric tests. Every helper asserts kOK on each core command and then
 * calls idle(), so a failing step stops the test where it happens, and later asserts see the
 * events that step caused. The helpers are used in sequence: account() returns the ids that
 * invite() needs, and acceptIncoming() reads the call id that the model recorder captured when the
 * invite's events arrived.
 */
package com.pelvifen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Creates a PelvifenCore as an app does, with recording listeners, and closes it after the test.
 * Events reach the listeners when the main looper runs (idle()).
 */
abstract class PelvifenTestBase {
    static final String kServer = "sip.test";

    Application app;
    PelvifenCore core;
    /**
     * Records the model listener's events as text lines, which tests query with last() and has().
     */
    final Events model = new Events();
    /**
     * Records the service listener's events separately from the model's.
     */
    final Events service = new Events();

    @Before
    public void createCore() {
        app = RuntimeEnvironment.getApplication();
        core = new PelvifenCore(app);
        core.setModelListener(model);
        core.setServiceListener(service);
    }

    @After
    public void closeCore() { core.close(); }

    void initialize(IniData iniData) {
        assertEquals(PelvifenCore.kOK, core.initialize(iniData));
        idle();
    }

    /**
     * Static so that helpers and subclasses can deliver pending events at any point. Without it,
     * listeners would see nothing.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    void grant(String... permissions) { shadowOf(app).grantPermissions(permissions); }

    /** Adds and registers an account on kServer; returns its id. */
    int account(String extension) {
        AccData accData = new AccData();
        accData.setSipServer(kServer);
        accData.setSipExtension(extension);
        PelvifenCore.IdOutArg accId = new PelvifenCore.IdOutArg();
        assertEquals(PelvifenCore.kOK, core.accountAdd(accData, accId));
        assertEquals(PelvifenCore.kOK, core.accountRegister(accId.value, 300));
        idle();
        return accId.value;
    }

    /** Invites toExtension from fromAccId (with RECORD_AUDIO granted); returns the call id. */
    int invite(int fromAccId, String toExtension, boolean video) {
        // Granted on every invite, so tests that place calls do not have to grant the permission
        // themselves.
        grant(Manifest.permission.RECORD_AUDIO);
        DestData destData = new DestData();
        destData.setFromAccId(fromAccId);
        destData.setToExt(toExtension);
        destData.setVideoCall(video);
        PelvifenCore.IdOutArg callId = new PelvifenCore.IdOutArg();
        assertEquals(PelvifenCore.kOK, core.callInvite(destData, callId));
        idle();
        return callId.value;
    }

    /** The id of the newest incoming call, from the model listener's events. */
    int incomingCallId() { return Integer.parseInt(model.last("callIncoming").split(" ")[1]); }

    /** Accepts the newest incoming call; returns its id. */
    int acceptIncoming(boolean video) {
        int callId = incomingCallId();
        assertEquals(PelvifenCore.kOK, core.callAccept(callId, video));
        idle();
        return callId;
    }
}
