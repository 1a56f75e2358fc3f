/*
 * Updates MainActivity's static SSID and IP views when a broadcast reports a connected network,
 * and shows a disconnected state otherwise.
 */
package com.ralnoza.udploglite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;

public class WifiReceiver extends BroadcastReceiver {

    String LOG = "Exception";
    static String toastMsg;

    @Override
    public void onReceive(Context context, Intent intent) {

        // A network that is not connected, or an intent without the network info extra, is shown
        // as disconnected once MainActivity has created the views.
        NetworkInfo ni = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (ni != null && ni.isConnected()) {

            // The SSID and address are read from WifiManager rather than from the intent, so they
            // reflect the current connection.
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String ssid = wifiInfo.getSSID();
            String ip = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());

            // These views are null if MainActivity has not been created in this process; the
            // resulting exception is caught and logged.
            try {
                MainActivity.ssidTxt.setText(ssid);
                MainActivity.ipTxt.setText(ip);
            } catch (Exception e) {
                Log.e(LOG, "WiFi change NullPointerException" + e);
            }
        } else if (MainActivity.ssidTxt != null) {
            MainActivity.ssidTxt.setText("Disconnected");
            MainActivity.ipTxt.setText("0.0.0.0");
        }
    }
}
