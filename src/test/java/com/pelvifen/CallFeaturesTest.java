/*
 * Covers in-call features between two local accounts. It plays and records WAV files and checks
 * the player events and error codes, then runs blind and attended transfers and checks the
 * redirect and termination events they cause. Last, it checks mixer switching and conferencing.
 */
package com.pelvifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallFeaturesTest extends PelvifenTestBase {

    /** Writes a mono 16-bit PCM WAV file holding the samples. */
    private File wav(short... samples) throws Exception {
        // A canonical WAV file is a 44-byte header followed by the data; at 2 bytes per 16-bit
        // sample, three samples give 50 bytes.
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * samples.length).order(ByteOrder.LITTLE_ENDIAN);
        // The header fields, in order: the RIFF size (file length minus 8, that is 36 plus the
        // data size), a 16-byte fmt chunk, PCM format 1, one channel, 8000 Hz, a byte rate of 8000
        // × 2 = 16000, a block align of 2, 16 bits, then the data chunk size.
        b.put("RIFF".getBytes()).putInt(36 + 2 * samples.length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(2 * samples.length);
        for (short sample : samples) b.putShort(sample);
        File file = new File(app.getCacheDir(), "tone.wav");
        Files.write(file.toPath(), b.array());
        return file;
    }

    @Test
    public void playAndRecordFiles() throws Exception {
        initialize(new IniData());
        int acc1 = account("1001");
        account("1002");
        int out = invite(acc1, "1002", false);
        acceptIncoming(false);

        // -16384 has the largest magnitude, half of 32768; after this file plays once, the test
        // expects a mic level of 50 and a speaker level of 0.
        String path = wav((short) 100, (short) -16384, (short) 8000).getPath();
        PelvifenCore.IdOutArg player = new PelvifenCore.IdOutArg();
        assertEquals(PelvifenCore.kOK, core.callPlayFile(out, path, false, player));
        idle();
        // With loop false the player starts and stops on its own, so both events appear after a
        // single idle().
        int once = player.value;
        assertTrue(model.has("playerState " + once + " STARTED") && model.has("playerState " + once + " STOPPED"));
        assertEquals("vuMeterLevel 50 0", model.last("vuMeterLevel"));

        // With loop true only STARTED appears until callStopPlayFile; a second stop answers -1032,
        // and a missing file answers -1030.
        assertEquals(PelvifenCore.kOK, core.callPlayFile(out, path, true, player));
        idle();
        assertEquals("playerState " + player.value + " STARTED", model.last("playerState"));
        assertEquals(PelvifenCore.kOK, core.callStopPlayFile(out));
        idle();
        assertEquals("playerState " + player.value + " STOPPED", model.last("playerState"));
        assertEquals(-1032, core.callStopPlayFile(out));
        assertEquals(-1030, core.callPlayFile(out, path + ".missing", false, player));

        File recorded = new File(app.getCacheDir(), "recorded.wav");
        assertEquals(PelvifenCore.kOK, core.callRecordFile(out, recorded.getPath()));
        // Right after recording starts, the file holds only the 44-byte header, which begins with
        // RIFF.
        assertEquals(44, recorded.length());
        assertEquals("RIFF", new String(Files.readAllBytes(recorded.toPath()), 0, 4));
        assertEquals(PelvifenCore.kOK, core.callStopRecordFile(out));
        assertEquals(-1032, core.callStopRecordFile(out));
        // The target's parent is the recorded.wav file rather than a directory, and callRecordFile
        // answers -1031.
        assertEquals(-1031, core.callRecordFile(out, new File(recorded, "sub.wav").getPath()));
    }

    @Test
    public void blindAndAttendedTransfers() {
        initialize(new IniData());
        int acc1 = account("1001");
        account("1002");
        int acc3 = account("1003");
        int out = invite(acc1, "1002", false);
        int in = acceptIncoming(false);

        assertEquals(PelvifenCore.kOK, core.callTransferBlind(out, "sip:1003@" + kServer));
        idle();
        assertTrue(model.has("callTransferred " + out + " 202"));
        String redirected = model.last("callRedirected");
        // Splits a line such as "callRedirected 2 3 sip:1003@..." and takes the third part, the
        // related call id (3 here), which is the new call to 1003.
        int newCall = Integer.parseInt(redirected.split(" ")[2]);
        assertEquals("callRedirected " + in + " " + newCall + " sip:1003@" + kServer, redirected);
        // The new call arrives on account 1003 with 1002 as the caller, and both legs of the
        // original call end with status 0.
        assertTrue(model.last("callIncoming").contains(" " + acc3 + " false sip:1002@"));
        assertTrue(model.has("callTerminated " + out + " 0") && model.has("callTerminated " + in + " 0"));
        core.callBye(newCall);

        // 1001 talks to 1002 (a) and to 1003 (b), then joins 1002 to 1003.
        int a = invite(acc1, "1002", false);
        int peerA = acceptIncoming(false);
        int b = invite(acc1, "1003", false);
        int peerB = acceptIncoming(false);
        idle();
        // Counts ringer starts before the attended transfer, so the later check can show that the
        // joined call rang no one.
        long ringing = service.lines.stream().filter("ringerState true"::equals).count();
        assertEquals(PelvifenCore.kOK, core.callTransferAttended(a, b));
        idle();
        assertTrue(model.has("callTransferred " + a + " 202"));
        redirected = model.last("callRedirected");
        assertTrue(redirected, redirected.startsWith("callRedirected " + peerA + " ") && redirected.endsWith(" 1003"));
        // The joined call is the related id in the redirect; it stays up while all four original
        // legs end.
        int joined = Integer.parseInt(redirected.split(" ")[2]);
        assertTrue(model.has("callConnected " + joined + " sip:1002@" + kServer + " sip:1003@" + kServer + " false"));
        assertEquals(ringing, service.lines.stream().filter("ringerState true"::equals).count());
        for (int ended : new int[] {a, peerA, b, peerB}) assertTrue(model.has("callTerminated " + ended + " 0"));
        assertFalse(model.has("callTerminated " + joined + " 0"));
    }

    @Test
    public void mixerSwitchesAndMakesConference() {
        initialize(new IniData());
        int acc1 = account("1001");
        account("1002");
        account("1003");
        int a = invite(acc1, "1002", false);
        // Switching to a call that has not been accepted yet answers -1022, and a conference with
        // only one call answers -1050.
        assertEquals(-1022, core.mixerSwitchToCall(a));
        acceptIncoming(false);
        assertEquals(PelvifenCore.kOK, core.mixerSwitchToCall(a));
        idle();
        assertEquals("callSwitched " + a, model.last("callSwitched"));
        assertEquals(-1050, core.mixerMakeConference());

        int b = invite(acc1, "1003", false);
        acceptIncoming(false);
        assertEquals(PelvifenCore.kOK, core.mixerMakeConference());
        // With two connected calls, the conference shows in the call's stats JSON.
        assertTrue(core.callGetStats(b).contains("\"conference\":true"));
    }
}
