/*
 * Checks the audio device list during a ringing outgoing call, and how selecting speakerphone or
 * earpiece drives AudioManager's speakerphone flag and a proximity wake lock.
 */
package com.pelvifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class AudioDeviceTest extends PelvifenTestBase {

    @Test
    public void devicesReportedAndSelected() {
        // Before initialize, grants WAKE_LOCK, makes the shadow PowerManager support the proximity
        // wake-lock level and reports a telephony feature, because the test expects
        // setUseProximity(true) to end with a held proximity lock.
        grant(Manifest.permission.WAKE_LOCK);
        shadowOf(app.getSystemService(PowerManager.class))
                .setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        IniData iniData = new IniData();
        iniData.setUseProximity(true);
        initialize(iniData);
        int acc1 = account("1001");
        account("1002");
        invite(acc1, "1002", false);

        assertTrue(model.has("devicesAudioChanged"));
        // There are two devices: indexes 0 and 1 give SpeakerPhone and Earpiece, and index 2, past
        // the end, gives None.
        assertEquals(2, core.dvcGetAudioDevices());
        assertEquals(PelvifenCore.AudioDevice.SpeakerPhone, core.dvcGetAudioDevice(0));
        assertEquals(PelvifenCore.AudioDevice.Earpiece, core.dvcGetAudioDevice(1));
        assertEquals(PelvifenCore.AudioDevice.None, core.dvcGetAudioDevice(2));
        // Takes the most recently created wake lock, which the assertions treat as the proximity
        // lock.
        PowerManager.WakeLock proximity = ShadowPowerManager.getLatestWakeLock();
        assertTrue(proximity.isHeld());

        AudioManager audioManager = app.getSystemService(AudioManager.class);
        // Selecting speakerphone turns the speaker flag on and releases the proximity lock;
        // selecting the earpiece below reverses both.
        core.dvcSetAudioDevice(PelvifenCore.AudioDevice.SpeakerPhone);
        assertTrue(audioManager.isSpeakerphoneOn());
        assertFalse(proximity.isHeld());
        assertEquals(PelvifenCore.AudioDevice.SpeakerPhone, core.dvcGetSelAudioDevice());

        core.dvcSetAudioDevice(PelvifenCore.AudioDevice.Earpiece);
        assertFalse(audioManager.isSpeakerphoneOn());
        assertTrue(proximity.isHeld());
        assertEquals(PelvifenCore.AudioDevice.Earpiece, core.dvcGetSelAudioDevice());
    }
}
