/*
 * Checks that connectivity changes reach PelvifenCore's log, the model listener and account
 * registration, with Robolectric's ConnectivityManager shadow standing in for a phone's network
 * state. Each step sets the shadow's active network info first, then fires the event (a network
 * callback or the airplane mode broadcast), then runs the main looper with idle() so that the
 * resulting events are recorded before the asserts read them.
 */
package com.pelvifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest extends PelvifenTestBase {

    /**
     * Reads the whole log file again on each call, so contains() checks everything the core has
     * written so far, not just the latest step.
     */
    private String log() throws Exception {
        return new String(Files.readAllBytes(new File(core.getHomeFolder(), "pelvifen.log").toPath()));
    }

    private void airplaneMode(boolean on) {
        // Callers set the shadow's active network info before this, so what the core finds matches
        // the mode being simulated.
        app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", on));
        idle();
    }

    @Test
    public void networkCallbackAndAirplaneModeReachEngineAndListener() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        LinkProperties linkProperties = new LinkProperties();
        linkProperties.setDnsServers(Collections.singletonList(InetAddress.getByName("127.0.0.53")));
        linkProperties.addLinkAddress(new LinkAddress(InetAddress.getByName("127.0.0.2"), 8));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), linkProperties);
        initialize(new IniData());
        assertTrue(log().contains("Initialized: dns:[/127.0.0.53] ipv4:1 ipv6:0"));
        int accId = account("1001");

        // Robolectric's network infos have no type name, which a phone's have.
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // Takes the first callback the core registered and calls it directly, with the same link
        // properties.
        shadowOf(cm).getNetworkCallbacks().iterator().next().onLinkPropertiesChanged(cm.getActiveNetwork(), linkProperties);
        idle();
        assertEquals("networkState WIFI SWITCHED", model.last("networkState"));
        // Exactly two successes: one from account() and one from re-registering after the switch,
        // so the switch re-registers exactly once.
        assertEquals(2, model.lines.stream().filter(("accountRegState " + accId + " Success 200 OK")::equals).count());
        assertTrue(log().contains("Network changed: WIFI state:2 dns: ipv4:0 ipv6:0"));

        shadowOf(cm).setActiveNetworkInfo(null);
        airplaneMode(true);
        assertEquals("networkState NoNetwork LOST", model.last("networkState"));
        assertEquals("accountRegState " + accId + " InProgress Network lost", model.last("accountRegState"));

        shadowOf(cm).setActiveNetworkInfo(wifi);
        airplaneMode(false);
        assertEquals("networkState WIFI RESTORED", model.last("networkState"));
        assertEquals("accountRegState " + accId + " Success 200 OK", model.last("accountRegState"));

        // The only network disconnects while airplane mode stays off.
        Network network = cm.getActiveNetwork();
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).getNetworkCallbacks().iterator().next().onLost(network);
        idle();
        assertEquals("networkState NoNetwork LOST", model.last("networkState"));
    }
}
