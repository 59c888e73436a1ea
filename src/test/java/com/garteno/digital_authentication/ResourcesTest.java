/*
 * Fails if any number pinned in Resources for a view id, layout or string no longer equals what
 * the generated R class gives the same name. A resource change that moves any of them then breaks
 * this test instead of the library's lookups at run time.
 */
package com.garteno.digital_authentication;

import static org.junit.Assert.assertEquals;

import com.talmedex.nfc_app.R;

import org.junit.Test;

/**
 * The library looks its views, layouts and messages up by the numbers in {@link Resources}; the
 * app's resource table (res/values/public.xml) must give those names exactly those numbers.
 */
public class ResourcesTest {

    @Test
    public void pinnedNumbersMatchTheAppResourceTable() {
        // View ids the library finds in its dialogs.
        assertEquals(Resources.IdRes.bt_ok, R.id.bt_ok);
        assertEquals(Resources.IdRes.bt_use, R.id.bt_use);
        assertEquals(Resources.IdRes.ed_password, R.id.ed_password);
        assertEquals(Resources.IdRes.imv_finger, R.id.imv_finger);
        assertEquals(Resources.IdRes.imv_finger_swipe, R.id.imv_finger_swipe);
        assertEquals(Resources.IdRes.vg_container, R.id.vg_container);
        assertEquals(Resources.IdRes.vg_pass_code, R.id.vg_pass_code);

        // The two dialog layouts it inflates.
        assertEquals(Resources.LayoutRes.finger_dialog, R.layout.finger_dialog);
        assertEquals(Resources.LayoutRes.finger_dialog_simple, R.layout.finger_dialog_simple);

        // The messages it shows on fingerprint errors and failures.
        assertEquals(Resources.StringRes.fingermodule_finger_not_support, R.string.fingermodule_finger_not_support);
        assertEquals(Resources.StringRes.fingermodule_finger_permission_required, R.string.fingermodule_finger_permission_required);
        assertEquals(Resources.StringRes.fingermodule_finger_register_required, R.string.fingermodule_finger_register_required);
        assertEquals(Resources.StringRes.fingermodule_finger_lock_screen_required, R.string.fingermodule_finger_lock_screen_required);
        assertEquals(Resources.StringRes.fingermodule_authenticate_failed, R.string.fingermodule_authenticate_failed);
        assertEquals(Resources.StringRes.fingermodule_use_screen_lock_type, R.string.fingermodule_use_screen_lock_type);
    }
}
