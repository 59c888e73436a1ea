// Stand-in for EasyPermissions' AppSettingsDialogHolderActivity (pub.devrel.easypermissions): shows
// the "grant in settings" dialog; OK opens this app's details screen, and what that screen returns
// (or Cancel) is handed back to the activity that showed AppSettingsDialog.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

public class AppSettingsDialogHolderActivity extends Activity implements DialogInterface.OnClickListener {
    private static final int APP_SETTINGS_REQ_CODE = 7534;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AlertDialog.Builder(this)
                .setTitle("Permissions required")
                .setMessage("This app needs the permissions you refused. Open the app settings to grant them.")
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, this)
                .setCancelable(false)
                .show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getPackageName(), null)), APP_SETTINGS_REQ_CODE);
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setResult(resultCode, data);
        finish();
    }
}
