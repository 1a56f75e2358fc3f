/*
 * Checks that Wi-Fi network-state broadcasts refresh the SSID and IP fields of a set-up
 * MainActivity, first for a connected network and then for a broadcast with no network info.
 */
package com.ralnoza.udploglite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class WifiReceiverTest {

    @Test
    public void networkChangesUpdateTheScreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The activity must exist before the broadcasts, as the assertions read its fields through
        // MainActivity's static ssidTxt and ipTxt.
        Robolectric.buildActivity(MainActivity.class).setup();

        MainActivityTest.connectWifi("CafeNet", "10.0.0.7");
        Intent connected = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(
                WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(connected);
        // Broadcasts are delivered on the main looper, so it is idled before the fields are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("\"CafeNet\"", MainActivity.ssidTxt.getText().toString());
        assertEquals("10.0.0.7", MainActivity.ipTxt.getText().toString());

        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Disconnected", MainActivity.ssidTxt.getText().toString());
        assertEquals("0.0.0.0", MainActivity.ipTxt.getText().toString());
    }
}
