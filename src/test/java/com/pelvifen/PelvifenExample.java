/*
 * Drives PelvifenCore through a two-account call under Robolectric and prints what happens. A
 * reflective proxy serves as the model listener: it prints every event and keeps the id from
 * onCallIncoming. Each command is followed by deliverEvents(), so the events it caused have
 * arrived before the next command runs. This ordering matters for callAccept, which needs
 * incomingCallId to have been set by the invite's events.
 */
package com.pelvifen;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: an app's part, run under Robolectric (see README.md). Two accounts register, one
 * calls the other, the call is accepted, DTMF is sent and the call ends. It prints each command's
 * result and every event; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class PelvifenExample {
    private PelvifenCore core;
    /**
     * Holds 0 until onCallIncoming has been delivered. It is the callee's id for the call, not the
     * caller's callId.
     */
    private int incomingCallId;

    private void show(String command, int code) {
        // kOK prints as OK. Any other code prints as the number followed by the core's text for
        // it.
        System.out.println(command + ": " + (code == PelvifenCore.kOK ? "OK" : code + " " + core.getErrText(code)));
    }

    // On a phone the main looper runs by itself; here it runs when asked.
    private static void deliverEvents() { shadowOf(Looper.getMainLooper()).idle(); }

    private int addAccount(String extension) {
        AccData accData = new AccData();
        accData.setSipServer("sip.example.com");
        accData.setSipExtension(extension);
        PelvifenCore.IdOutArg accId = new PelvifenCore.IdOutArg();
        show("accountAdd " + extension, core.accountAdd(accData, accId));
        show("accountRegister " + extension, core.accountRegister(accId.value, 300));
        deliverEvents();
        // Nothing is asserted, so the id is returned even if accountAdd or accountRegister failed.
        return accId.value;
    }

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);  // as the user would

        core = new PelvifenCore(app);
        // Returning null from the handler suits void methods. Any listener method with a primitive
        // return type would throw NullPointerException when the null is unboxed.
        core.setModelListener((IPelvifenModelListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IPelvifenModelListener.class}, (proxy, method, args) -> {
                    // args is null for methods that take no parameters, which is why it is
                    // checked.
                    System.out.println("  event " + method.getName() + (args == null ? "" : Arrays.toString(args)));
                    if (method.getName().equals("onCallIncoming")) incomingCallId = (Integer) args[0];
                    return null;
                }));
        show("initialize", core.initialize(new IniData()));
        deliverEvents();

        int acc1001 = addAccount("1001");
        // The second account's id is not needed; the account only has to be registered so that it
        // can receive the call.
        addAccount("1002");

        DestData destData = new DestData();
        destData.setFromAccId(acc1001);
        destData.setToExt("1002");
        PelvifenCore.IdOutArg callId = new PelvifenCore.IdOutArg();
        show("callInvite 1002", core.callInvite(destData, callId));
        deliverEvents();
        // Accepts on the callee's side, using the id from the event. DTMF and bye then use
        // callId.value, the caller's side of the same call.
        show("callAccept", core.callAccept(incomingCallId, false));
        deliverEvents();
        show("callSendDtmf 12#", core.callSendDtmf(callId.value, "12#"));
        deliverEvents();
        show("callBye", core.callBye(callId.value));
        deliverEvents();
        show("unInitialize", core.unInitialize());
    }
}
