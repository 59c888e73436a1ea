// Stand-in for EasyPermissions' AppSettingsDialog (pub.devrel.easypermissions): opens
// AppSettingsDialogHolderActivity, which asks the user to grant the permissions in the app's
// settings; the caller gets the result under DEFAULT_SETTINGS_REQ_CODE.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.content.Intent;

public class AppSettingsDialog {
    public static final int DEFAULT_SETTINGS_REQ_CODE = 16061;

    private final Activity activity;

    private AppSettingsDialog(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        activity.startActivityForResult(new Intent(activity, AppSettingsDialogHolderActivity.class), DEFAULT_SETTINGS_REQ_CODE);
    }

    public static class Builder {
        private final Activity activity;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public AppSettingsDialog build() {
            return new AppSettingsDialog(activity);
        }
    }
}
