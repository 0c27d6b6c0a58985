/*
 * Exercises the account lifecycle against kServer: add, register, update, duplicate detection,
 * unregister and delete. It then checks the error codes and texts for calls made before initialize
 * or with empty or unknown input.
 */
package com.pelvifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends PelvifenTestBase {

    /**
     * Builds an AccData with both text fields set; empty strings pass through unchanged, so the
     * bad-input test can trigger its codes.
     */
    private static AccData accData(String server, String extension) {
        AccData accData = new AccData();
        accData.setSipServer(server);
        accData.setSipExtension(extension);
        return accData;
    }

    @Test
    public void addRegisterUpdateUnregisterDelete() {
        initialize(new IniData());
        PelvifenCore.IdOutArg accId = new PelvifenCore.IdOutArg();
        assertEquals(PelvifenCore.kOK, core.accountAdd(accData(kServer, "1001"), accId));
        int id = accId.value;
        assertEquals(PelvifenCore.kOK, core.accountRegister(id, 300));
        idle();
        // The registration result arrives as an event, so it is read only after idle(); the line
        // joins the id, the RegState name and the response.
        assertEquals("accountRegState " + id + " Success 200 OK", model.last("accountRegState"));

        // After the update 1001 is free again, and 1005 is taken.
        assertEquals(PelvifenCore.kOK, core.accountUpdate(accData(kServer, "1005"), id));
        assertEquals(PelvifenCore.kOK, core.accountAdd(accData(kServer, "1001"), new PelvifenCore.IdOutArg()));
        PelvifenCore.IdOutArg duplicate = new PelvifenCore.IdOutArg();
        // Adding an extension that is already taken answers -1013 and still fills the out
        // argument, here with the id of the account that holds 1005.
        assertEquals(-1013, core.accountAdd(accData(kServer, "1005"), duplicate));
        assertEquals(id, duplicate.value);

        assertEquals(PelvifenCore.kOK, core.accountUnregister(id));
        idle();
        assertEquals("accountRegState " + id + " Removed 200 OK", model.last("accountRegState"));
        assertEquals(PelvifenCore.kOK, core.accountDelete(id));
        // -1010 is also what accountUpdate answers for the never-used id 99 in the next test.
        assertEquals(-1010, core.accountRegister(id, 300));
        assertNotEquals(core.accountGenInstId(), core.accountGenInstId());
    }

    @Test
    public void badInputAnswersCodesWithTexts() {
        // Before initialize, accountAdd answers -1001.
        assertEquals(-1001, core.accountAdd(accData(kServer, "1001"), new PelvifenCore.IdOutArg()));
        initialize(new IniData());
        int code = core.accountAdd(accData("", "1001"), new PelvifenCore.IdOutArg());
        assertEquals(-1011, code);
        assertEquals("SIP server is empty", core.getErrText(code));
        assertEquals(-1012, core.accountAdd(accData(kServer, ""), new PelvifenCore.IdOutArg()));
        assertEquals(-1010, core.accountUpdate(accData(kServer, "1001"), 99));
        assertEquals("Microphone permission required", core.getErrText(-1111));
        assertEquals("Unknown error", core.getErrText(-5));
    }
}
