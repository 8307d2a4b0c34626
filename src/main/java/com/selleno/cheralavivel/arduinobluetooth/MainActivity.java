/*
 * Drives a Bluetooth serial device by writing one-character commands to an RFCOMM socket. onCreate
 * asks for Bluetooth to be enabled and wires a connect button that opens ListDisplay; the chosen
 * address comes back through onActivityResult, which connects on a background thread. Commands
 * come from the click handlers and from two broadcast receivers registered in onCreate and
 * unregistered in onDestroy: battery changes and phone call states. All writers share newSocket,
 * skip writing while it is null and ignore write errors.
 */
package com.selleno.cheralavivel.arduinobluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.UUID;

public class MainActivity extends AppCompatActivity {

    Button ButtonConnect,ButtonLed1,ButtonLed2,ButtonLed3;

    /**
     * Request codes that let onActivityResult tell the enable-Bluetooth answer from the device
     * pick.
     */
    private static final int ACTIVE_BLUETOOTH = 1;
    private static final int ACTIVE_CONNECT = 2;

    BluetoothAdapter newBluetoothAdapter = null;
    BluetoothDevice newDevice = null;
    BluetoothSocket newSocket = null;
    /**
     * Becomes true only after a connect succeeds and false on disconnect or failure; it is only
     * changed on the UI thread.
     */
    Boolean connect = false;
    /**
     * Static, so the last chosen address outlives this activity instance.
     */
    private static String  MAC;
    /**
     * The standard Serial Port Profile UUID, asking the remote device for its serial channel.
     */
    UUID NEW_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    private TextView batteryTxt;



/**
 * Shows the level extra, which is 0 when absent, then parses that text back to pick a command:
 * level 50 gives "50", 50 >= 33, so turnOffLed sends "0"; level 20 makes turnOnLed send "1". The
 * battery broadcast is sticky, so registering delivers the current level at once, before any
 * socket exists, and that first call writes nothing.
 */
private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver(){
    @Override
    public void onReceive(Context context, Intent intent) {

        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        batteryTxt.setText(String.valueOf(level));

        if(Integer.parseInt(batteryTxt.getText().toString()) >=33 ){
            turnOffLed();
        }
        else{
            turnOnLed();
        }
    }

};

    // Hands each change of the call state to this activity's onReceive.
    private BroadcastReceiver mCallStateReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            MainActivity.this.onReceive(context, intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        batteryTxt = findViewById(R.id.batteryTxt);

        /*
         * Listen for changes
         * in the level of the battery.
         * */
        this.registerReceiver(this.mBatInfoReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // Unlike the battery receiver, this one only forwards to the activity's public onReceive.
        this.registerReceiver(this.mCallStateReceiver,
                new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));


        ButtonConnect = findViewById(R.id.ButtonConnect);

        ButtonLed1 = findViewById(R.id.Button1);
        ButtonLed2 = findViewById(R.id.Button2);
        ButtonLed3 = findViewById(R.id.Button3);



        // get default Bluetooth
        newBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter only a toast is shown; the connect button is still wired below.
        if(newBluetoothAdapter==null)
        {

            Toast.makeText(getApplicationContext(), "Bluetooth Not Available", Toast.LENGTH_LONG).show();
        }
        else
        {
            if (!newBluetoothAdapter.isEnabled())
            {

                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The user's answer arrives in onActivityResult under ACTIVE_BLUETOOTH.
                startActivityForResult(enableBluetooth, ACTIVE_BLUETOOTH);
            }
        }

        ButtonConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While connected a tap closes the socket; otherwise it opens ListDisplay, whose
                // choice returns under ACTIVE_CONNECT.
                if(connect)
                {
                    try{
                        newSocket.close();
                        connect=false;
                        ButtonConnect.setText("Connect");
                        Toast.makeText(getApplicationContext(), "DisConnected", Toast.LENGTH_LONG).show();
                    }
                    catch(IOException e)
                    {
                        // On a close error connect stays true and the button keeps reading
                        // Disconnect.
                        Toast.makeText(getApplicationContext(), "error occured to " + MAC, Toast.LENGTH_LONG).show();
                    }

                }
                else
                {
                    Intent intent = new Intent(MainActivity.this, ListDisplay.class);
                    startActivityForResult(intent, ACTIVE_CONNECT);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Both receivers must be unregistered here because onCreate registered them on this
        // activity.
        this.unregisterReceiver(this.mBatInfoReceiver);
        this.unregisterReceiver(this.mCallStateReceiver);
        // newSocket stays null until a device has been picked; a close error is ignored because
        // the activity is ending.
        if(newSocket!=null)
        {
            try
            {
                newSocket.close();
            }
            catch(IOException e)
            {

            }
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode){
            case ACTIVE_BLUETOOTH:
                if (resultCode == Activity.RESULT_OK)
                {
                    Toast.makeText(getApplicationContext(), "Bluetooth 1", Toast.LENGTH_LONG).show();
                }
                else
                {
                    // Declining the enable request finishes this activity.
                    Toast.makeText(getApplicationContext(), "Bluetooth is Available", Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
            case ACTIVE_CONNECT:
                if(resultCode == Activity.RESULT_OK)
                {
                    // ListDisplay stores the address under ListDisplay.EXTRA_ADDRESS, so reading
                    // the same field finds it.
                    MAC = data.getExtras().getString(ListDisplay.EXTRA_ADDRESS);
                    newDevice = newBluetoothAdapter.getRemoteDevice(MAC);

                    // Each successful pick starts its own thread; newSocket is assigned there and
                    // read by the UI-thread handlers and receivers.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                newSocket = newDevice.createRfcommSocketToServiceRecord(NEW_UUID);
                                // connect() blocks until the link is up or it throws, so it runs on
                                // this thread and the outcome is shown on the UI thread. On failure
                                // the socket is closed but newSocket still holds it, so later
                                // writes are attempted and their errors ignored.
                                newSocket.connect();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        connect = true;
                                        ButtonConnect.setText("Disconnect");
                                        Toast.makeText(getApplicationContext(), "Connected to " + MAC, Toast.LENGTH_LONG).show();
                                    }
                                });

                            } catch (final IOException e){
                                if(newSocket!=null)
                                {
                                    try
                                    {
                                        newSocket.close();
                                    }
                                    catch(IOException closeError)
                                    {

                                    }
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // On failure the button text is left unchanged, so it
                                        // still reads Connect.
                                        connect = false;
                                        Toast.makeText(getApplicationContext(), "error Occured "+e, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }).start();

                }
                else
                {
                    Toast.makeText(getApplicationContext(), "Failed to obtain Mac", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
    /**
     * Called by mCallStateReceiver for phone state broadcasts. Ringing shows the caller's number,
     * which prints as "null" if the extra is missing, and sends "0"; idle or off hook sends "1";
     * any other state does nothing.
     */
    public void onReceive(Context context, Intent intent) {
        String extra_state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

        if ( (extra_state.equals(TelephonyManager.EXTRA_STATE_RINGING))) {
            String phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            Toast.makeText(context, "Call from:" + phoneNumber, Toast.LENGTH_LONG).show();
          turnOffLed();
        }
        else if (extra_state.equals(TelephonyManager.EXTRA_STATE_IDLE) || extra_state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
          turnOnLed();
            Toast.makeText(context, "Detected call hangup event", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Sends "1", the same character Click1 sends; without a socket nothing is written.
     */
    private void turnOnLed(){
        if(newSocket!=null)
        {
            try
            {
                newSocket.getOutputStream().write("1".getBytes());
            }
            catch(IOException e)
            {

            }
        }
    }
    /**
     * Sends "0", which none of the click handlers sends.
     */
    private void turnOffLed(){
        if(newSocket!=null)
        {
            try
            {
                newSocket.getOutputStream().write("0".getBytes());
            }
            catch(IOException e)
            {

            }
        }
    }
    /**
     * Each ClickN handler writes one character through the socket's output stream, drops any write
     * error, and echoes the character in a short toast; the View argument is not used.
     */
    public void Click4(View v)
    {
        if(newSocket!=null)
        {
            try
            {
                newSocket.getOutputStream().write("4".getBytes());
            }
            catch(IOException e)
            {

            }
        }
        Toast.makeText(getApplicationContext(), "4", Toast.LENGTH_SHORT).show();
    }
    /**
     * Same pattern as Click4, sending "5".
     */
    public void Click5(View v)
    {
        if(newSocket!=null)
        {
            try
            {
                newSocket.getOutputStream().write("5".getBytes());
            }
            catch(IOException e)
            {

            }
        }
        Toast.makeText(getApplicationContext(), "5", Toast.LENGTH_SHORT).show();
    }
    /**
     * Same pattern, sending "6".
     */
    public void Click6(View v)
    {
        if(newSocket!=null)
        {
            try
            {
                newSocket.getOutputStream().write("6".getBytes());
            }
            catch(IOException e)
            {

            }
        }
        Toast.makeText(getApplicationContext(), "6", Toast.LENGTH_SHORT).show();
    }
    /**
     * Same pattern, sending "7".
     */
    public void Click7(View v)
    {
        if(newSocket!=null)
        {
            try
            {
                newSocket.getOutputStream().write("7".getBytes());
            }
            catch(IOException e)
            {

            }
        }
        Toast.makeText(getApplicationContext(), "7", Toast.LENGTH_SHORT).show();
    }
    /**
     * Same pattern, sending "8".
     */
    public void Click8(View v)
    {
        if(newSocket!=null)
        {
            try
            {
                newSocket.getOutputStream().write("8".getBytes());
            }
            catch(IOException e)
            {

            }
        }
        Toast.makeText(getApplicationContext(), "8", Toast.LENGTH_SHORT).show();
    }
    /**
     * Sends "1", the command turnOnLed also uses, so a button tap and a battery or call event can
     * overwrite each other's state.
     */
    public void Click1(View v)
    {
        if(newSocket!=null)
        {
            try
            {
                newSocket.getOutputStream().write("1".getBytes());
            }
            catch(IOException e)
            {

            }
        }
        Toast.makeText(getApplicationContext(), "1", Toast.LENGTH_SHORT).show();
    }
    /**
     * Click2, Click3 and Click9 show the toast before writing; the other handlers write first.
     */
    public void Click2(View v)
    {
        Toast.makeText(getApplicationContext(), "2", Toast.LENGTH_SHORT).show();
        if(newSocket!=null)
        {
            try
            {
                newSocket.getOutputStream().write("2".getBytes());
            }
            catch(IOException e)
            {


            }
        }
    }
    /**
     * Same pattern as Click2, sending "3".
     */
    public void Click3(View v)
    {
        Toast.makeText(getApplicationContext(), "3", Toast.LENGTH_SHORT).show();
        if(newSocket!=null)
        {
            try
            {
                newSocket.getOutputStream().write("3".getBytes());
            }
            catch(IOException e)
            {

            }
        }
    }
    /**
     * Sends "#" rather than "9", and the toast shows "#" too.
     */
    public void Click9(View v)
    {
        Toast.makeText(getApplicationContext(), "#", Toast.LENGTH_SHORT).show();
        if(newSocket!=null)
        {
            try
            {
                newSocket.getOutputStream().write("#".getBytes());
            }
            catch(IOException e)
            {

            }
        }
    }
}
