/*
 * Walks the core through initialize, a repeated initialize, logging, unInitialize and a fresh
 * initialize. Along the way it checks the default home folder, the version data and that the
 * trial-mode event fires only once across the first two initialize calls.
 */
package com.pelvifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest extends PelvifenTestBase {

    @Test
    public void initializeLogUnInitializeAndInitializeAgain() throws Exception {
        assertFalse(core.isInitialized());
        initialize(new IniData());
        assertTrue(core.isInitialized());
        // With no home folder set, the core uses the app's external files dir with a trailing
        // separator.
        assertEquals(app.getExternalFilesDir("").getAbsolutePath() + File.separator, core.getHomeFolder());
        assertFalse(core.getVersion().isEmpty());
        assertTrue(core.getVersionCode() > 0);

        assertTrue(model.has("trialMode"));
        assertTrue(core.isTrialMode());
        // A second initialize answers kOK without setting up again.
        initialize(new IniData());
        assertEquals(1, model.lines.stream().filter("trialMode"::equals).count());

        core.moduleWriteLog("hello from the app");
        // Log lines go to pelvifen.log in the home folder, each ending with a newline.
        String log = new String(Files.readAllBytes(new File(core.getHomeFolder(), "pelvifen.log").toPath()));
        assertTrue(log.contains("hello from the app\n"));

        // After unInitialize, a new initialize sets everything up again.
        assertEquals(PelvifenCore.kOK, core.unInitialize());
        assertFalse(core.isInitialized());
        initialize(new IniData());
        assertTrue(core.isInitialized());
    }
}
