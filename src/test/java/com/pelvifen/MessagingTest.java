/*
 * Checks dialog-state subscriptions and SIP MESSAGE delivery between two local accounts through
 * the subscription, NOTIFY, sent-state and incoming-message events. Both helpers call idle(), so
 * the results are logged before they return.
 */
package com.pelvifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest extends PelvifenTestBase {

    /**
     * Returns the new subscription id; the caller checks the Created or Destroyed event it causes.
     */
    private int subscribe(int fromAccId, String toExt) {
        SubscrData subscrData = new SubscrData();
        subscrData.setFromAccId(fromAccId);
        subscrData.setToExt(toExt);
        PelvifenCore.IdOutArg subscrId = new PelvifenCore.IdOutArg();
        assertEquals(PelvifenCore.kOK, core.subscrCreate(subscrData, subscrId));
        idle();
        return subscrId.value;
    }

    private int send(int fromAccId, String toExt, String body) {
        MsgData msgData = new MsgData();
        msgData.setFromAccId(fromAccId);
        msgData.setToExt(toExt);
        msgData.setBody(body);
        PelvifenCore.IdOutArg messageId = new PelvifenCore.IdOutArg();
        assertEquals(PelvifenCore.kOK, core.messageSend(msgData, messageId));
        idle();
        return messageId.value;
    }

    @Test
    public void subscriptionsNotifyDialogState() {
        initialize(new IniData());
        int acc1 = account("1001");
        account("1002");
        int subscrId = subscribe(acc1, "1002");
        assertTrue(model.has("subscriptionState " + subscrId + " Created 200 OK"));
        // With no call up, the NOTIFY body reports 1002's dialog as terminated; after a connected
        // call, a new subscription reports it as confirmed.
        assertEquals("sipNotify " + acc1 + " dialog 1002: terminated", model.last("sipNotify"));

        invite(acc1, "1002", false);
        acceptIncoming(false);
        subscribe(acc1, "1002");
        assertEquals("sipNotify " + acc1 + " dialog 1002: confirmed", model.last("sipNotify"));

        // Subscribing to an extension with no account is reported as Destroyed with 404 Not Found.
        int unknown = subscribe(acc1, "1999");
        assertEquals("subscriptionState " + unknown + " Destroyed 404 Not Found", model.last("subscriptionState"));
        assertEquals(PelvifenCore.kOK, core.subscrDestroy(subscrId));
        idle();
        assertEquals("subscriptionState " + subscrId + " Destroyed 200 OK", model.last("subscriptionState"));
        // Destroying the same subscription a second time answers -1040.
        assertEquals(-1040, core.subscrDestroy(subscrId));
    }

    @Test
    public void messagesReachTheirAccount() {
        initialize(new IniData());
        int acc1 = account("1001");
        int acc2 = account("1002");
        int messageId = send(acc1, "1002", "hello");
        String incoming = model.last("messageIncoming");
        // The incoming line ends with the receiving account, the sender's URI and the body, and
        // the service listener logs the identical line.
        assertTrue(incoming, incoming.endsWith(" " + acc2 + " sip:1001@" + kServer + " hello"));
        assertEquals(incoming, service.last("messageIncoming"));
        assertEquals("messageSentState " + messageId + " true 200 OK", model.last("messageSentState"));

        int lost = send(acc1, "1999", "anyone?");
        // A message to an extension with no account reports success false and 404 Not Found.
        assertEquals("messageSentState " + lost + " false 404 Not Found", model.last("messageSentState"));
    }
}
