/*
 * Checks whether Bluetooth is switched on and builds a dialog that sends the user to the system
 * Bluetooth settings. isBluetoothEnabled takes the adapter from the BluetoothManager service above
 * API 17 and otherwise from the default adapter. When the device has no adapter, it shows a
 * centred toast. createBluetoothDialog only builds the dialog; the caller must show it.
 */
package com.talmedex.nfc_app.utils;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.talmedex.nfc_app.R;

public class BluetoothHelper {

    public static boolean isBluetoothEnabled(Context context) {
        // check android os version
        BluetoothAdapter bluetoothAdapter = null;

        // BluetoothManager exists from API 18, the first level above JELLY_BEAN_MR1 (17). Older
        // devices go straight to getDefaultAdapter.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // The BLUETOOTH_SERVICE is a representative Context handle Bluetooth through service.
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (null != bluetoothManager) {
                //bluetooth adapter retrieve
                bluetoothAdapter = bluetoothManager.getAdapter();
            } else {
                // Falls back to the default adapter when the service lookup returns null.
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            }

        } else {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        // A null adapter means the device has no Bluetooth. The user gets a toast, and the method
        // returns false just as it does when Bluetooth is off, so callers cannot tell the two
        // cases apart.
        if (null == bluetoothAdapter) {
            ToastHelper.showCenteredToast(context, context.getString(R.string.str_does_not_support_bluetooth));
            return false;
        }

        return bluetoothAdapter.isEnabled();
    }

    public static AlertDialog createBluetoothDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.dialog_title_bluetooth));
        builder.setMessage(context.getString(R.string.dialog_message_bluetooth));
        // With a null listener, Cancel only closes the dialog, because AlertDialog buttons dismiss
        // on click by default.
        builder.setNegativeButton(context.getString(R.string.cancel), null);
        DialogInterface.OnClickListener okDialog = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // This only opens the settings screen. Bluetooth is not on yet, so a
                        // caller has to call isBluetoothEnabled again afterwards.
                        context.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };
        builder.setPositiveButton(context.getString(R.string.ok), okDialog);
        // Back-button and outside-touch dismissal are disabled, so the user has to press one of
        // the two buttons.
        builder.setCancelable(false);
        return builder.create();
    }

}
