/*
 * Drives the app's activities under Robolectric against a simulated adapter that has one bonded
 * device. Each test launches the launcher activity and follows the Connect button, the device
 * list, and the result handed back to the main activity. It then checks toasts, button labels and
 * the bytes written to the socket. The helpers must run in a fixed order (launch, pick,
 * tapFirstRow, handBack, awaitToast), because each one consumes what the previous left on the
 * shadow activities. Bytes are read from the socket's output sink, so assertions see every write
 * since connecting, concatenated.
 */
package com.selleno.cheralavivel.arduinobluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

/** Tests the app's activities, started as Android starts them; Robolectric's Bluetooth shadows are the device. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The list row and the connect toast are both expected to show this exact address.
     */
    private static final String ADDRESS = "00:11:22:AA:BB:CC";

    private BluetoothAdapter adapter;
    private BluetoothDevice device;

    /**
     * Runs before each test, so every test starts with Bluetooth enabled and exactly one bonded
     * device named "Arduino". Tests that need a disabled adapter override this before launching.
     */
    @Before
    public void pairDevice() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("Arduino");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
    }

    /** Starts the activity that the manifest's launcher intent names, as a launcher does. */
    private MainActivity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Resolving the class from the launch intent means a manifest that launches some other
        // activity makes the cast below throw. setup() runs create, start and resume, so requests
        // started in onCreate are already recorded.
        Class<? extends Activity> activity =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return (MainActivity) Robolectric.buildActivity(activity, launcher).setup().get();
    }

    /** Taps "Connect" and builds ListDisplay from the very intent that MainActivity started. */
    private ListDisplay pick(MainActivity main) {
        main.findViewById(R.id.ButtonConnect).performClick();
        // This consumes the recorded request, so each pick needs its own click. If the click
        // started nothing, started is null and the next line throws.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        return Robolectric.buildActivity(ListDisplay.class, started.intent).setup().get();
    }

    private static void tapFirstRow(ListDisplay list) {
        ListView rows = list.getListView();
        // performItemClick needs a row view, so one is built from the adapter for position 0. This
        // throws if the list is empty.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
    }

    private static void handBack(MainActivity main, ListDisplay list) {
        // Clearing toasts first makes awaitToast wait for a new toast, so the latest toast must
        // come from this hand-back. Passing list.getIntent() as the request lets the shadow match
        // the result to the intent MainActivity started.
        ShadowToast.reset();
        shadowOf(main).receiveResult(list.getIntent(), shadowOf(list).getResultCode(),
                shadowOf(list).getResultIntent());
    }

    /** Runs the main looper until the connecting thread has posted the toast that tells its outcome. */
    private static void awaitToast() throws InterruptedException {
        // Polls at most 500 times, 10 ms apart (about 5 seconds), idling the main looper each pass
        // so runnables posted from the connecting thread run. On timeout it returns quietly and
        // the caller's assertions report the failure.
        for (int i = 0; i < 500 && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The full happy path, which relies on the bonded device accepting the connection.
     */
    private MainActivity connected() throws Exception {
        MainActivity main = launch();
        ListDisplay list = pick(main);
        tapFirstRow(list);
        handBack(main, list);
        awaitToast();
        return main;
    }

    private static String written(MainActivity main) throws IOException {
        InputStream sink = shadowOf(main.newSocket).getOutputStreamSink();
        // available() covers everything queued in the sink, so successive writes come back joined,
        // such as "0" then "1" giving "01".
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return new String(bytes);
    }

    @Test
    public void launchShowsTheLayoutAndAsksToEnableBluetooth() throws Exception {
        // The adapter is disabled before launch so that the activity must ask for Bluetooth to be
        // enabled.
        shadowOf(adapter).setEnabled(false);
        MainActivity main = launch();

        assertNotNull(main.getSupportActionBar());
        assertNotNull(main.findViewById(R.id.batteryTxt));
        assertEquals("Connect", ((Button) main.findViewById(R.id.ButtonConnect)).getText().toString());
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());

        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertEquals("Bluetooth 1", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
    }

    @Test
    public void bluetoothDeclinedFinishesAndNoAdapterIsToldOf() throws Exception {
        shadowOf(adapter).setEnabled(false);
        MainActivity main = launch();
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertEquals("Bluetooth is Available", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());

        // When no adapter is reported, launching should only toast, and no enable request may be
        // recorded.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        main = launch();
        assertEquals("Bluetooth Not Available", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    /**
     * The timeout guards the blocked connect below: if connecting ran on the main thread, handBack
     * would never return.
     */
    @Test(timeout = 10000)
    public void pickedDeviceIsConnectedWithoutBlockingTheMainThread() throws Exception {
        MainActivity main = launch();
        ListDisplay list = pick(main);
        ListView rows = list.getListView();
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("Arduino\n" + ADDRESS, rows.getAdapter().getItem(0));

        tapFirstRow(list);
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // Relies on the shadow device handing out the same socket for this UUID that the activity
        // later gets, so blocking it here stalls the activity's connect.
        ShadowBluetoothSocket slowDevice = shadowOf(device.createRfcommSocketToServiceRecord(main.NEW_UUID));
        slowDevice.blockConnect();
        handBack(main, list);
        // The label is still "Connect" while connect is blocked, which shows handBack returned
        // before the connection finished.
        assertEquals("Connect", main.ButtonConnect.getText().toString());
        slowDevice.unblockConnect();
        awaitToast();

        assertTrue(main.newSocket.isConnected());
        assertEquals("Disconnect", main.ButtonConnect.getText().toString());
        assertEquals("Connected to " + ADDRESS, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backFromTheListOrAFailedConnectLeavesItUnconnected() throws Exception {
        MainActivity main = launch();
        ListDisplay list = pick(main);
        // Backing out of the list leaves no picked address, which the activity reports with this
        // toast.
        list.onBackPressed();
        handBack(main, list);
        assertEquals("Failed to obtain Mac", ShadowToast.getTextOfLatestToast());

        // Closing the shared socket for this UUID in advance makes the activity's connect attempt
        // fail.
        device.createRfcommSocketToServiceRecord(main.NEW_UUID).close();
        list = pick(main);
        tapFirstRow(list);
        handBack(main, list);
        awaitToast();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("error Occured "));
        assertEquals("Connect", main.ButtonConnect.getText().toString());
    }

    @Test
    public void disconnectClosesTheSocket() throws Exception {
        MainActivity main = connected();
        // A second click on the same button, once connected, disconnects.
        main.ButtonConnect.performClick();

        assertFalse(main.newSocket.isConnected());
        assertEquals("Connect", main.ButtonConnect.getText().toString());
        assertEquals("DisConnected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachCommandButtonWritesItsCharacter() throws Exception {
        MainActivity main = launch();
        // Without a connection, a command button still toasts its label, and there is no socket to
        // write to.
        main.ButtonLed1.performClick();
        assertEquals("1", ShadowToast.getTextOfLatestToast());

        main = connected();
        // Walks the Connect button's siblings in layout order. Their joined labels must equal the
        // written bytes, so each button writes exactly its own label once.
        ViewGroup layout = (ViewGroup) main.ButtonConnect.getParent();
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            if (view instanceof Button && view != main.ButtonConnect) {
                labels.append(((Button) view).getText());
                view.performClick();
                assertEquals(((Button) view).getText().toString(), ShadowToast.getTextOfLatestToast());
            }
        }
        assertEquals("12345678#", labels.toString());
        assertEquals("12345678#", written(main));
    }

    @Test
    public void batteryLevelIsShownAndBelow33Writes1() throws Exception {
        MainActivity main = connected();
        TextView batteryTxt = main.findViewById(R.id.batteryTxt);

        // Level 33 and then 32 are expected to leave "0" and then "1" in the sink, one character
        // per broadcast. The text view must show each level.
        main.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 33));
        // The receiver runs only when the main looper is idled, so each broadcast is followed by
        // idle() before asserting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("33", batteryTxt.getText().toString());
        main.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 32));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("32", batteryTxt.getText().toString());
        assertEquals("01", written(main));
    }

    @Test
    public void ringingWrites0AndHangupWrites1() throws Exception {
        MainActivity main = connected();
        // The incoming number is expected to appear in the toast.
        main.sendBroadcast(callState(TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5551234"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Call from:5551234", ShadowToast.getTextOfLatestToast());

        main.sendBroadcast(callState(TelephonyManager.EXTRA_STATE_OFFHOOK));
        main.sendBroadcast(callState(TelephonyManager.EXTRA_STATE_IDLE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Detected call hangup event", ShadowToast.getTextOfLatestToast());
        // The three bytes accumulate across all three broadcasts: "0" for ringing first, "1" for
        // the hang-up last.
        assertEquals("011", written(main));
    }

    /**
     * Builds a phone-state broadcast with only the state extra. Callers add the number when it
     * matters.
     */
    private static Intent callState(String state) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
    }
}
