/*
 * Tracks which Bluetooth devices have an ACL connection, using the shared MyBTDevices list, and
 * tells the rest of the app when that set changes. The adapter turning off clears the list, a
 * connect adds the device and may start the app services, and a disconnect removes it. After any
 * such change two app-local broadcasts go out in order: BT_CONNECT without extras, then
 * BT_HANDLE_DRIVE with the current device list as a JSON string.
 */
package org.brineto.enerfy.obd;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.brineto.enerfy.AppNotStartedWorker;
import org.brineto.enerfy.EnerfyApp;

public class BTDeviceReceiver extends BroadcastReceiver {

    private static final String TAG = "BTDeviceReceiver";

    public static final String BT_CONNECT_INTENT = "eu.brineto.intent.BT_CONNECT";
    public static final String BT_HANDLE_DRIVE = "eu.brineto.intent.BT_HANDLE_DRIVE";

    public String PACKAGE_INTENT_RECEIVER;

    @Override
    public void onReceive(Context context, Intent intent) {
        MyBTDevices btDevices = MyBTDevices.getInstance(context);
        Log.d(TAG, "Got update on bt devices state changed");

        boolean stateChange = false;
        if(intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            // Other adapter states, such as turning on, leave stateChange false, so no broadcast
            // is sent.
            if((state == BluetoothAdapter.STATE_TURNING_OFF) || (state == BluetoothAdapter.STATE_OFF)) {
                btDevices.clean();
                stateChange = true;
            }
        }

        // Null for adapter state intents, but it is only used in the ACL branches, whose intents
        // carry a device.
        final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
            btDevices.add(device);
            stateChange = true;

            // start the app services if they aren't running
            checkAppNotStarted(context);
        }
        if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
            btDevices.remove(device);
            stateChange = true;
        }

        if (stateChange) {
            broadcast(context, null, BT_CONNECT_INTENT);

            Log.d(TAG, "Handle Drive, broadcasting: " + BT_HANDLE_DRIVE);
            // Read after the clean, add or remove above, so the list already reflects this event.
            broadcast(context, btDevices.getMyDevices(), BT_HANDLE_DRIVE);
        }

    }


    /**
     * With devices null the intent gets no "devices" extra, which is how BT_CONNECT is sent.
     */
    private void broadcast(Context context, JSONArray devices, String action) {

        PACKAGE_INTENT_RECEIVER = context.getPackageName();
        Intent intent = new Intent(action);
        intent.setPackage(PACKAGE_INTENT_RECEIVER);
        if (devices != null)
            intent.putExtra("devices", devices.toString());

        context.sendBroadcast(intent);
    }

    /**
     * When no OBD service exists, starts the services and queues one AppNotStartedWorker 10 s
     * later, with REPLACE dropping any check still pending.
     */
    private void checkAppNotStarted(Context context) {
        EnerfyApp app = EnerfyApp.getSingleton(context);
        if (app.getObdService() == null) {
            app.startupServices(false);

            Constraints constraints = new Constraints.Builder()
                    .setRequiresBatteryNotLow(false)
                    .setRequiresCharging(false)
                    .build();

            OneTimeWorkRequest checkMainActivityWork =
                    new OneTimeWorkRequest.Builder(AppNotStartedWorker.class)
                            .setInitialDelay(10, TimeUnit.SECONDS)
                            .setConstraints(constraints)
                            .build();


            WorkManager.getInstance(context).enqueueUniqueWork(AppNotStartedWorker.WORK_NAME,
                    ExistingWorkPolicy.REPLACE,
                    checkMainActivityWork);

        }
    }
}
