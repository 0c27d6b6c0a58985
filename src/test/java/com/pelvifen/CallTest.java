/*
 * Drives two-party calls end to end and checks the events seen by each side and by the service
 * listener. It also checks how AudioManager's mode follows connect, hold and bye, and covers
 * rejection with ringtone control, in-call DTMF, headers and stats. Finally it checks how GSM call
 * state and ring-volume changes hold calls or silence the ringer.
 */
package com.pelvifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallTest extends PelvifenTestBase {
    private static final String kFrom = "sip:1001@" + kServer;
    private static final String kTo = "sip:1002@" + kServer;

    /**
     * Reads the hold state as an int through IdOutArg, so it can be compared with
     * HoldState.getValue().
     */
    private int holdState(int callId) {
        PelvifenCore.IdOutArg holdState = new PelvifenCore.IdOutArg();
        assertEquals(PelvifenCore.kOK, core.callGetHoldState(callId, holdState));
        return holdState.value;
    }

    @Test
    public void outgoingCallRoutesAudioUntilBye() {
        initialize(new IniData());
        int acc1 = account("1001");
        int acc2 = account("1002");
        AudioManager audioManager = app.getSystemService(AudioManager.class);

        DestData destData = new DestData();
        destData.setFromAccId(acc1);
        destData.setToExt("1002");
        // Without the invite helper, callInvite answers -1111, whose text AccountTest shows as the
        // microphone-permission error, and no line starting with "call" is logged.
        assertEquals(-1111, core.callInvite(destData, new PelvifenCore.IdOutArg()));
        idle();
        assertNull(model.last("call"));

        int out = invite(acc1, "1002", false);
        assertEquals(1, out);  // the refused invite took no id
        assertTrue(model.has("callProceeding " + out + " 180 Ringing"));
        int in = incomingCallId();
        String incoming = "callIncoming " + in + " " + acc2 + " false " + kFrom + " " + kTo;
        // An incoming call reaches both listeners as the same line and starts the ringer on the
        // service listener.
        assertTrue(model.has(incoming) && service.has(incoming) && service.has("ringerState true"));

        acceptIncoming(false);
        assertTrue(model.has("callConnected " + in + " " + kFrom + " " + kTo + " false"));
        assertTrue(model.has("callConnected " + out + " " + kFrom + " " + kTo + " false"));
        // The audio mode is MODE_IN_COMMUNICATION while a call is connected and returns to
        // MODE_NORMAL once both legs have ended.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());

        assertEquals(PelvifenCore.kOK, core.callBye(out));
        idle();
        for (Events events : new Events[] {model, service})
            assertTrue(events.has("callTerminated " + out + " 0") && events.has("callTerminated " + in + " 0"));
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());

        // Calling an extension with no account ends the call with status 404.
        int nobody = invite(acc1, "1999", false);
        assertEquals("callTerminated " + nobody + " 404", model.last("callTerminated"));
    }

    @Test
    public void incomingCallRingsAndIsRejected() {
        initialize(new IniData());
        int acc1 = account("1001");
        int acc2 = account("1002");
        int out = invite(acc1, "1002", true);
        int in = incomingCallId();
        // The invite's video flag shows on the incoming side as true.
        assertTrue(service.last("callIncoming").startsWith("callIncoming " + in + " " + acc2 + " true"));
        // Accepting from the calling side answers -1022.
        assertEquals(-1022, core.callAccept(out, false));

        // Stopping the ringtone ends the ringer but leaves the call pending, so it can still be
        // rejected, with 486 reported on both legs.
        assertEquals(PelvifenCore.kOK, core.callStopRingtone());
        idle();
        assertEquals("ringerState false", service.last("ringerState"));
        assertEquals(PelvifenCore.kOK, core.callReject(in));
        idle();
        assertTrue(service.has("callTerminated " + in + " 486") && model.has("callTerminated " + out + " 486"));
        // Rejecting a call that has already ended answers -1020, the same code as holding the
        // unknown id 99 below.
        assertEquals(-1020, core.callReject(in));
    }

    @Test
    public void inCallControls() {
        initialize(new IniData());
        int acc1 = account("1001");
        account("1002");
        int out = invite(acc1, "1002", false);
        // Renegotiating before the call connects answers -1022; after it connects, the same call
        // answers kOK.
        assertEquals(-1022, core.callRenegotiate(out));
        int in = acceptIncoming(false);
        AudioManager audioManager = app.getSystemService(AudioManager.class);

        // callHold toggles. The first call holds (LOCAL here, REMOTE on the peer) and releases the
        // audio mode; the second resumes both sides to NONE and restores MODE_IN_COMMUNICATION.
        assertEquals(PelvifenCore.kOK, core.callHold(out));
        idle();
        assertTrue(model.has("callHeld " + out + " LOCAL") && model.has("callHeld " + in + " REMOTE"));
        assertEquals(PelvifenCore.HoldState.REMOTE.getValue(), holdState(in));
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());  // held calls release audio
        core.callHold(out);
        idle();
        assertEquals("callHeld " + in + " NONE", model.last("callHeld"));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());

        // Four tones are sent: 1, 2, # and D. The invalid "1x" answers -1023 and is not counted,
        // so the stats report dtmfSent 4.
        assertEquals(PelvifenCore.kOK, core.callSendDtmf(in, "12#"));
        assertEquals(PelvifenCore.kOK, core.callSendDtmf(in, "D", 100, 40, PelvifenCore.DtmfMethod.INFO));
        assertEquals(-1023, core.callSendDtmf(in, "1x"));
        idle();
        // Received tones are reported under call id 1, with # as 11 and D as 15.
        assertEquals("[callDtmfReceived 1 1, callDtmfReceived 1 2, callDtmfReceived 1 11, callDtmfReceived 1 15]",
                model.lines.stream().filter(l -> l.startsWith("callDtmf")).toList().toString());

        // Looking up "from" returns the full URI kFrom.
        assertEquals(kFrom, core.callGetSipHeader(out, "from"));
        assertEquals(PelvifenCore.kOK, core.callMuteMic(in, true));
        assertEquals(PelvifenCore.kOK, core.callMuteCam(in, true));
        String stats = core.callGetStats(in);
        assertTrue(stats, stats.contains("\"muteMic\":true,\"muteCam\":true,\"dtmfSent\":4"));
        PelvifenCore.IdOutArg video = new PelvifenCore.IdOutArg();
        assertEquals(PelvifenCore.kOK, core.callGetVideoState(out, video));
        // An audio-only call reports a video state of 0.
        assertEquals(0, video.value);
        assertEquals(PelvifenCore.kOK, core.callRenegotiate(out));
        assertEquals(-1020, core.callHold(99));
    }

    @Test
    public void gsmCallHoldsCallsUntilIdle() {
        // Grants READ_PHONE_STATE and turns on setUseTelState before initialize; the test then
        // drives the call state through the shadow TelephonyManager.
        grant(Manifest.permission.READ_PHONE_STATE);
        IniData iniData = new IniData();
        iniData.setUseTelState(true);
        initialize(iniData);
        int acc1 = account("1001");
        account("1002");
        int out = invite(acc1, "1002", false);
        int in = acceptIncoming(false);
        TelephonyManager telephonyManager = app.getSystemService(TelephonyManager.class);

        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        idle();
        // Both sides are this module's calls, so each holds and is held.
        assertEquals(PelvifenCore.HoldState.LOCAL_AND_REMOTE.getValue(), holdState(out));
        assertEquals(PelvifenCore.HoldState.LOCAL_AND_REMOTE.getValue(), holdState(in));

        // Returning to CALL_STATE_IDLE resumes both calls to NONE.
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();
        assertEquals(PelvifenCore.HoldState.NONE.getValue(), holdState(out));
        assertEquals(PelvifenCore.HoldState.NONE.getValue(), holdState(in));
    }

    @Test
    public void ringVolumeChangeStopsRingtone() {
        IniData iniData = new IniData();
        iniData.setUseVolChange(true);
        initialize(iniData);
        int acc1 = account("1001");
        account("1002");
        invite(acc1, "1002", false);
        assertEquals("ringerState true", service.last("ringerState"));

        // The same intent is sent twice, and the second putExtra replaces the stream type; of the
        // two, only STREAM_RING stops the ringer.
        Intent volumeChanged = new Intent("android.media.VOLUME_CHANGED_ACTION");
        app.sendBroadcast(volumeChanged.putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC));
        idle();
        assertEquals("ringerState true", service.last("ringerState"));
        app.sendBroadcast(volumeChanged.putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_RING));
        idle();
        assertEquals("ringerState false", service.last("ringerState"));
    }
}
