package com.talmedex.nfc_app.utils;

import android.content.Context;
import android.view.View;

/**
 * UiHelper.hideKeyboard under the name its callers use.
 */
public class KeyboardUtils {

    public static void hideKeyboard(Context context, View view) {
        UiHelper.hideKeyboard(context, view);
    }
}
