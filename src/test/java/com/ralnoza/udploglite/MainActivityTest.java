/*
 * Drives MainActivity under Robolectric with a faked Wi-Fi connection and checks its screen, UDP
 * listener, port dialog, log exports and clear command. Helpers click menu items and dialog
 * buttons, send real datagrams over loopback, and poll the main looper until a screen text or a
 * "UDP" log line appears, since the listener's results arrive asynchronously.
 */
package com.ralnoza.udploglite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String NAME = "udploglite-test";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // Wi-Fi is faked before setup so the activity reads this network when it first fills its
        // fields.
        connectWifi("HomeNet", "192.168.1.23");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Creates the directory the exports go into, so writing to /sdcard/<name> has a parent
        // directory on the host file system.
        new File("/sdcard").mkdirs();
    }

    /** Sets the connection that WifiManager reports, for the activity and the receiver alike. */
    static void connectWifi(String ssid, String ip) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                .setConnectionInfo(info);
    }

    @After
    public void deleteExports() {
        // Without this cleanup the CSV test's first export would hit the "File already exists"
        // error on a rerun.
        new File("/sdcard/" + NAME + ".csv").delete();
        new File("/sdcard/" + NAME + ".txt").delete();
    }

    @Test
    public void startShowsWifiAndClosedPort() {
        // The SSID is expected with its surrounding double quotes; the default port is 1515 and
        // the listener starts closed.
        assertEquals("\"HomeNet\"", text(R.id.txtSSID));
        assertEquals("192.168.1.23", text(R.id.txtIP));
        assertEquals("1515", text(R.id.txtPort));
        assertEquals("Port Closed", text(R.id.tglListener));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgClosed).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imgOpen).getVisibility());
        assertEquals("Port Closed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listenerLogsDatagramsNewestFirst() throws Exception {
        tapToggle();
        assertEquals("Port Open", text(R.id.tglListener));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgOpen).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imgClosed).getVisibility());
        // Waits for the listener to report it is listening before sending, so the first datagram
        // is not sent to a closed port.
        await(() -> logged("Listening for packets"));
        send(1515, "first");
        await(() -> text(R.id.txtLog).equals("first\n"));
        send(1515, "second");
        // Each datagram's text goes on its own line at the top of the log, so the older entry
        // moves down.
        await(() -> text(R.id.txtLog).equals("second\nfirst\n"));
        closePort();

        // Clearing the log makes the next waits see only messages from the second opening, not
        // from the first.
        ShadowLog.clear();
        tapToggle();
        await(() -> logged("Listening for packets"));
        controller.destroy();
        await(() -> logged("Listener ending"));
    }

    @Test
    public void changePortRebindsOnlyOnValidNumbers() throws Exception {
        // Text that is not a number and a number above 65535, the highest UDP port, are both
        // refused and leave 1515 shown.
        for (String invalid : new String[] {"abc", "70000"}) {
            answer(R.id.action_port, invalid);
            assertEquals("Invalid value entered for port", ShadowToast.getTextOfLatestToast());
            assertEquals("1515", text(R.id.txtPort));
        }

        tapToggle();
        // Changing the port while listening closes the listener and unchecks the toggle; nothing
        // listens on 4242 until it is turned on again.
        answer(R.id.action_port, "4242");
        assertEquals("4242", text(R.id.txtPort));
        assertFalse(((ToggleButton) activity.findViewById(R.id.tglListener)).isChecked());
        assertEquals("Port Closed", text(R.id.tglListener));
        await(() -> logged("Listener ending"));

        ShadowLog.clear();
        tapToggle();
        await(() -> logged("Listening for packets"));
        send(4242, "moved");
        await(() -> text(R.id.txtLog).equals("moved\n"));
        closePort();
    }

    @Test
    public void exportCsvWritesLogOnceUnderAName() throws Exception {
        logTxt().setText("b\na\n");
        // An empty name is answered with a toast asking for one.
        answer(R.id.action_export_csv, "");
        assertEquals("Please enter a file name", ShadowToast.getTextOfLatestToast());

        answer(R.id.action_export_csv, NAME);
        assertEquals("file created: /sdcard/" + NAME + ".csv", ShadowToast.getTextOfLatestToast());
        assertEquals("b\na\n", Files.readString(new File("/sdcard/" + NAME + ".csv").toPath()));

        // The same name a second time gives an error toast, as the file now exists.
        answer(R.id.action_export_csv, NAME);
        assertEquals("Export Error: File already exists", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportTxtWritesLog() throws Exception {
        logTxt().setText("b\na\n");
        answer(R.id.action_export_txt, NAME);
        assertEquals("b\na\n", Files.readString(new File("/sdcard/" + NAME + ".txt").toPath()));
    }

    @Test
    public void clearLogOnlyOnYes() {
        logTxt().setText("a\n");
        shadowOf(activity).clickMenuItem(R.id.action_clear);
        // In this dialog the positive button leaves the log as it is and the negative button
        // empties it.
        clickButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("a\n", text(R.id.txtLog));

        shadowOf(activity).clickMenuItem(R.id.action_clear);
        clickButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("", text(R.id.txtLog));
    }

    /** Chooses the menu item, types into its dialog's field and presses the confirming (negative) button. */
    private void answer(int item, String input) {
        shadowOf(activity).clickMenuItem(item);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(input);
        clickButton(AlertDialog.BUTTON_NEGATIVE);
    }

    private void clickButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tapToggle() {
        activity.findViewById(R.id.tglListener).performClick();
    }

    private void closePort() throws Exception {
        tapToggle();
        assertEquals("Port Closed", text(R.id.tglListener));
        await(() -> logged("Listener ending"));
    }

    private static boolean logged(String msg) {
        return ShadowLog.getLogsForTag("UDP").stream().anyMatch(item -> item.msg.equals(msg));
    }

    private static void send(int port, String data) throws Exception {
        // An unbound socket gets a free local port; the datagram goes to loopback at the given
        // port, and the socket closes right after sending.
        try (DatagramSocket socket = new DatagramSocket()) {
            byte[] bytes = data.getBytes();
            socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), port));
        }
    }

    /** Runs the main looper until the condition holds, for at most 5 s. */
    private static void await(BooleanSupplier condition) throws Exception {
        // Checks first, so a true condition returns without sleeping; the looper is idled after
        // each sleep so results posted to the main thread can make the condition true.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private TextView logTxt() {
        return activity.findViewById(R.id.txtLog);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
