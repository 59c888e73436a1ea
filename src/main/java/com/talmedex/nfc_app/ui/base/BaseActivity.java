/*
 * Base activity that gives its subclasses a shared loading dialog and loading-bar fragment,
 * prompts about mock locations, runtime permission requests and a Google Play Services check.
 * onCreate asks for READ_PHONE_STATE at once. Permission results come back through
 * onRequestPermissionsResult, which hands them to EasyPermissions; EasyPermissions then calls the
 * PermissionCallbacks methods and re-runs the annotated check. The fields progressDialog and
 * mockSettingsDialog hold at most one dialog of each kind, and lifecycle callbacks dismiss them so
 * they do not outlive the visible activity. Play Services error dialogs report back through
 * onActivityResult under a private request code.
 */
package com.talmedex.nfc_app.ui.base;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.ui.dialog.LoadingDialog;
import com.talmedex.nfc_app.utils.AppLogger;
import com.talmedex.nfc_app.utils.AppPreferences;
import com.talmedex.nfc_app.utils.TraceLogger;

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class BaseActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Set true in onResume but cleared only in onStop, so it stays true in the paused-but-visible
     * window between onPause and onStop.
     */
    protected boolean resumed;
    /**
     * Holds only the dialog created by showMockSettings; the one from showMockSettingsIfNeeded is
     * never stored here, so onPause does not dismiss that one.
     */
    private Dialog mockSettingsDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every creation, including recreation after rotation; it returns false and starts
        // a request whenever READ_PHONE_STATE is not yet granted.
        checkPermissionPhoneState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mockSettingsDialog != null && mockSettingsDialog.isShowing()) {
            mockSettingsDialog.dismiss();
            mockSettingsDialog = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        resumed = false;
        setKeepScreenOn(false);
        // The dialog is dismissed but the field is kept, so a later showProgress reuses this
        // instance and keeps its earlier message.
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    private LoadingDialog progressDialog;

    public final void showLoading() {
        showProgress(getString(R.string.loading));
    }

    public void showProgress(CharSequence message) {
        // The message is applied only when a new dialog is created; an existing instance keeps
        // whatever text it was built with.
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this);
            progressDialog.setMessage(message);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        // Set on every call, so a reused dialog still routes a cancel (for example the back key,
        // since only outside touches are disabled) to hideProgress(true) and then
        // onProgressHidden.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                setKeepScreenOn(false);
                hideProgress(true);
            }
        });
        if (!progressDialog.isShowing()) {
            TraceLogger.logError("Progress Activity", "SHOW");
            progressDialog.show();
        }
    }

    /**
     * Passing true marks the hide as a user cancel and fires the onProgressHidden hook; false only
     * dismisses the dialog and drops the reference.
     */
    public final void hideProgress(boolean isCanceled) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        TraceLogger.logError("Progress Activity", "HIDE");
        if (isCanceled) {
            onProgressHidden();
        }
    }

    /**
     * Empty hook for subclasses; it runs only for canceled hides, such as the cancel listener set
     * in showProgress.
     */
    protected void onProgressHidden() {
    }

    private void setKeepScreenOn(boolean keepScreenOn) {
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * One listener serves both buttons, so it must tell them apart by the which argument: btn1Txt
     * is the negative button and btn2txt the positive one. The dialog is not cancelable and is
     * returned unshown.
     */
    public AlertDialog buildDialog(Context context, String title, String msg, String btn1Txt, String btn2txt,
                                   DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(msg);

        builder.setNegativeButton(btn1Txt, listener);
        builder.setPositiveButton(btn2txt, listener);
        builder.setCancelable(false);

        return builder.create();
    }

    public AlertDialog buildNegativeDialog(Context context, String title, String msg, String btn1Txt,
                                           DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setNegativeButton(btn1Txt, listener);
        builder.setCancelable(false);

        return builder.create();
    }

    /**
     * On API 23 and above the result is true if any other installed app requests
     * ACCESS_MOCK_LOCATION and AppOps reports MODE_ALLOWED for its mock-location op. Below 23 the
     * result is true when the global ALLOW_MOCK_LOCATION setting is anything but "0". Any
     * exception is logged and yields false.
     */
    protected boolean isMockLocationEnabled(Context context) {
        boolean isMockLocation = false;
        try {
            if (android.os.Build.VERSION.SDK_INT >= 23) {
                AppOpsManager opsManager = (AppOpsManager) getApplicationContext()
                        .getSystemService(Context.APP_OPS_SERVICE);
                PackageManager pm = getPackageManager();
                for (ApplicationInfo applicationInfo : pm
                        .getInstalledApplications(PackageManager.GET_META_DATA)) {
                    try {
                        PackageInfo packageInfo = pm
                                .getPackageInfo(applicationInfo.packageName,
                                        PackageManager.GET_PERMISSIONS);

                        String[] requestedPermissions = packageInfo.requestedPermissions;
                        if (requestedPermissions != null) {
                            for (int i = 0; i < requestedPermissions.length; i++) {
                                if (requestedPermissions[i]
                                        .equals("android.permission.ACCESS_MOCK_LOCATION")
                                        && !applicationInfo.packageName.equals(context.getPackageName())) {
                                    if (opsManager.checkOp(AppOpsManager.OPSTR_MOCK_LOCATION,
                                            applicationInfo.uid, applicationInfo.packageName) == AppOpsManager.MODE_ALLOWED) {
                                        // One allowed app is enough; later apps must not clear it.
                                        return true;
                                    } else {
                                        isMockLocation = false;
                                    }
                                }
                            }
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        AppLogger.logError("Got exception NameNotFoundException " + e.getMessage());
                    }
                }
            } else {
                isMockLocation = !Settings.Secure.getString(getApplicationContext().getContentResolver(),
                        Settings.Secure.ALLOW_MOCK_LOCATION).equals("0");
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logError("Got exception " + e.getMessage());
        }

        return isMockLocation;
    }

    /**
     * Returns true only when a dialog was shown. In that case it also records the mock state in
     * AppPreferences, and the positive button opens developer settings.
     */
    protected boolean showMockSettingsIfNeeded(final Context context) {
        TraceLogger.logDebug("BaseAc", "wtf showMockSettingsIfNeed");
        if (isMockLocationEnabled(context)) {
            AppPreferences.setPreviousMockLocation(true);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setTitle(R.string.dialog_title_gps);
            // From API 23 the user has to choose no mock app, while older versions use a single
            // on/off switch, so the wording differs by version.
            alertDialogBuilder.setMessage(android.os.Build.VERSION.SDK_INT >= 23 ? R.string.str_gps_choose_nothing_mock_location
                    : R.string.str_gps_disable_mock_location);
            alertDialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    context.startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
                }
            });
            alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
            alertDialogBuilder.create().show();
            return true;
        } else {
            return false;
        }
    }

    /**
     * The dialog cannot be dismissed without a choice: Cancel finishes the given activity, and the
     * positive button tries to open developer settings, ignoring devices that have no such screen.
     */
    public void showMockSettings(final Activity activity) {
        TraceLogger.logDebug("BaseAc", "wtf showMockSettings");
        AppPreferences.setPreviousMockLocation(true);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(R.string.dialog_title_gps);
        alertDialogBuilder.setMessage(R.string.str_gps_disable_mock_location);
        alertDialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    if (activity != null) {
                        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
                    }
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (activity != null) {
                    activity.finish();
                }
            }
        });
        alertDialogBuilder.setCancelable(false);
        // Keeps one visible instance; calling again while it is showing leaves the current dialog
        // in place.
        if (mockSettingsDialog == null || !mockSettingsDialog.isShowing()) {
            mockSettingsDialog = alertDialogBuilder.create();
            mockSettingsDialog.show();
        }
    }

    /**
     * Request codes passed to EasyPermissions and echoed back in the permission callbacks to tell
     * the requests apart.
     */
    public final static int RC_PHONE_STATE = 124;
    public final static int RC_LOCATION = 122;


    // 124 - Phone State | 122 - Location
    // Runtime permissions are handled with EasyPermissions
    @AfterPermissionGranted(RC_PHONE_STATE)
    public boolean checkPermissionPhoneState() {
        String[] perms = {Manifest.permission.READ_PHONE_STATE};
        // If the permission is missing, the request is asynchronous and false is returned at once;
        // the annotation makes EasyPermissions call this method again after a grant under
        // RC_PHONE_STATE.
        if (EasyPermissions.hasPermissions(this, perms[0])) {
            return true;
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, getString(R.string.permission_rationale_deviceid), RC_PHONE_STATE, perms);
        }
        return false;
    }

    public boolean checkPermissionLocation(String reason) {
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // True only if both fine and coarse location are granted; otherwise it requests both with
        // the caller's rationale text and returns false.
        if (EasyPermissions.hasPermissions(this, perms)) {
            return true;
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, reason, RC_LOCATION, perms);
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        TraceLogger.logWarning("VKD", "requestCode : " + requestCode + " grantResults : " + grantResults);
        // Passing this as the receiver lets EasyPermissions dispatch to onPermissionsGranted or
        // onPermissionsDenied and to any @AfterPermissionGranted method matching the request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        TraceLogger.logDebug("VKD", "onPermissionsGranted: BaseGPSActivity" + requestCode + ":" + perms.size());
    }

    @Override
    public void onPermissionsDenied(int requestCode, final List<String> perms) {
        TraceLogger.logDebug("VKD", "onPermissionsDenied: BaseGPSActivity" + requestCode + ":" + perms.size());
        for (String perm : perms) {
            TraceLogger.logDebug("VKD", "PERM : " + perm);
        }
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (hasPhoneStatePermission(perms)) {
                    TraceLogger.logDebug("VKD", "permission phone state denied ");
                    finish();
                }
            }
        };

        // Check whether the user denied any permissions and checked "NEVER ASK AGAIN." This will display a dialog directing them to enable the permission in app settings.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result of the Play Services error dialog is handled here: canceling it finishes
        // the activity, and other request codes get no further handling.
        if (requestCode == REQUEST_CODE_RECOVER_PLAY_SERVICES) {
            if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, "Google Play Services must be installed.",
                        Toast.LENGTH_SHORT).show();
                finish();
            }
            return;
        }
    }

    /**
     * Linear scan for READ_PHONE_STATE; an empty list gives false.
     */
    public static boolean hasPhoneStatePermission(List<String> perms) {
        for (String perm : perms) {
            if (perm.equals(android.Manifest.permission.READ_PHONE_STATE)) {
                return true;
            }
        }
        return false;
    }

    /*
     * Google Play Services
     * ---------------------------------------------------------------------------------
     */

    private final static int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;

    /**
     * Returns true only on SUCCESS. A recoverable error shows the Play Services dialog, whose
     * outcome arrives in onActivityResult, and any other error finishes the activity. Both failure
     * paths return false.
     */
    protected boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        } else {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                showPlayServicesError(resultCode);
            } else {
                Toast.makeText(this, "This device is not supported.", Toast.LENGTH_LONG)
                        .show();
                finish();
            }
            return false;
        }
    }

    protected void showPlayServicesError(int errorCode) {
        Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, this, REQUEST_CODE_RECOVER_PLAY_SERVICES);
        errorDialog.show();
    }

    public void showLoadingFragment() {
        // The fragment is added only if this layout has the frame_process container and no
        // fragment with the tag exists yet, so repeated calls do not stack bars.
        if (findViewById(R.id.frame_process) != null
                && getSupportFragmentManager().findFragmentByTag("FRAGMENT_GENERAL_LOADING_BAR") == null) {
            LoadingBarFragment loading = new LoadingBarFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.frame_process, loading, "FRAGMENT_GENERAL_LOADING_BAR");
            transaction.commit();
        }
    }

    protected void hideLoadingFragment() {
        Fragment loading = getSupportFragmentManager().findFragmentByTag("FRAGMENT_GENERAL_LOADING_BAR");
        if (loading != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(loading);
            // Removal allows state loss, so hiding after onSaveInstanceState does not throw the
            // way a plain commit would; the add in showLoadingFragment uses a plain commit.
            transaction.commitAllowingStateLoss();
        }
    }
}
