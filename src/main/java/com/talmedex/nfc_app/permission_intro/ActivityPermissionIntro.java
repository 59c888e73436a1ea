/*
 * Shows the permissions the app needs and requests them before HomeActivity opens. onCreate loads
 * the name, description and icon of each permission from parallel resource arrays into an
 * expandable list. The accept button runs checkAllPermission, which starts HomeActivity if the
 * three permissions are held and otherwise asks for them with request code 125. The system result
 * goes to EasyPermissions, which calls onPermissionsGranted or onPermissionsDenied and, once every
 * permission is granted, calls checkAllPermission again. A permanent denial opens the settings
 * dialog, and returning from settings also leads to HomeActivity.
 */
package com.talmedex.nfc_app.permission_intro;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.permission_intro.model.PermissionModel;
import com.talmedex.nfc_app.ui.HomeActivity;
import com.talmedex.nfc_app.utils.TraceLogger;

import java.util.List;
import java.util.Vector;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class ActivityPermissionIntro extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {
    private TextView infoText;
    private ExpandableListView listView;
    private PermissionAdapter adapter;
    private Button acceptButton;

    /**
     * The same array is used for the granted check, the request and the check in the denial
     * callback, so adding a permission here covers all three.
     */
    String[] permissions = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
                   };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_intro);
        infoText = (TextView) findViewById(R.id.tv_info);
        // set icon for info text
        // Draw icon
        // From Lollipop onward the icon is loaded through AppCompatResources. Older versions build
        // the vector drawable through VectorDrawableCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Drawable attIcon = AppCompatResources.getDrawable(this, R.drawable.ic_alert_info);
            infoText.setCompoundDrawablesWithIntrinsicBounds(attIcon, null, null, null);
        } else {
            Drawable myIcon = VectorDrawableCompat.create(getResources(), R.drawable.ic_alert_info, null);
            infoText.setCompoundDrawablesWithIntrinsicBounds(myIcon, null, null, null);
        }

        listView = (ExpandableListView) findViewById(R.id.lvPermission);
        adapter = new PermissionAdapter(this);
        listView.setAdapter(adapter);
        // The adapter is attached before it has data; setPermissions then calls
        // notifyDataSetChanged to fill the list.
        adapter.setPermissions(buildPermissionList());

        acceptButton = (Button) findViewById(R.id.btnAcceptPermission);
        acceptButton.setOnClickListener(clickListener);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The listener is attached only to the accept button, and this id check keeps it from
            // acting on any other view it might be given.
            if (view.getId() == R.id.btnAcceptPermission) {
                TraceLogger.logError("VKD","clickclickclick: "+view.getId());
                checkAllPermission();
            }
        }
    };

    /**
     * build string list permission
     * @return List<PermissionModel>
     */
    private List<PermissionModel> buildPermissionList() {
        // The four resource arrays are read in parallel by index, looping over the length of idx,
        // so each of the others must have at least as many entries or the loop throws
        // ArrayIndexOutOfBoundsException.
        String idx[] = getResources().getStringArray(R.array.id_permissions);
        String nameArray[] = getResources().getStringArray(R.array.name_permissions);
        String descArray[] = getResources().getStringArray(R.array.desc_permissions);
        TypedArray iconsArray = getResources().obtainTypedArray(R.array.icon_permissions);
        List<PermissionModel> data = new Vector<>();
        for (int i = 0; i < idx.length; i++) {
            // getResourceId returns -1 when the icon array has no resource at index i.
            data.add(new PermissionModel(idx[i], nameArray[i], descArray[i], iconsArray.getResourceId(i, -1)));
        }
        // The TypedArray is recycled only after the loop, because getResourceId needs it open.
        iconsArray.recycle();
        return data;
    }

    /**
     * The 125 ties this method to the request code passed to requestPermissions below;
     * EasyPermissions calls this method again when every permission requested under that code has
     * been granted.
     */
    @AfterPermissionGranted(125)
    public void checkAllPermission() {
        if (EasyPermissions.hasPermissions(this, permissions)) {
            TraceLogger.logError("VKD","checkAllPermission okokok ");
            Intent intentHome = new Intent(this, HomeActivity.class);
            startActivity(intentHome);
            // finish() removes this screen, so pressing back from HomeActivity does not return to
            // the permission intro.
            finish();
        } else {
            // Shows the notice message as a rationale when the system says one is due, then
            // requests all the permissions in the array.
            EasyPermissions.requestPermissions(this, getString(R.string.permission_notice_message), 125, permissions);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        TraceLogger.logVerbose("VKD", "requestCode : " + requestCode);
        // EasyPermissions handles the request result.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        TraceLogger.logVerbose("VKD", "onPermissionsGranted");
        // Once every permission is granted, EasyPermissions runs checkAllPermission, which starts
        // HomeActivity; starting it here too would open it twice.
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // perms lists only the permissions denied under this request code.
        TraceLogger.logDebug("VKD", "onPermissionsDenied:" + requestCode + ":" + perms.size());
        DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (!EasyPermissions.hasPermissions(ActivityPermissionIntro.this, permissions)) {
                    TraceLogger.logDebug("VKD", "have permissions denied ");
                }
            }
        };
        // (Optional) Check whether the user denied any permissions and checked "NEVER ASK AGAIN."
        // This will display a dialog directing them to enable the permission in app settings.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            // AppSettingsDialog sends the user to the app's system settings; the return arrives in
            // onActivityResult with DEFAULT_SETTINGS_REQ_CODE.
            new AppSettingsDialog.Builder(this).build().show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the app settings that AppSettingsDialog opened: starts HomeActivity without
        // checking resultCode or the current permission state.
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            Intent intentHome = new Intent(this, HomeActivity.class);
            startActivity(intentHome);
            finish();
        }
    }
}
