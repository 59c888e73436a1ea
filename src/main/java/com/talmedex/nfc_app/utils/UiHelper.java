/*
 * Small UI helpers: choosing an app language from the device locale, hiding the soft keyboard for
 * a view, and detecting large screens. The list of supported languages is filled once when the
 * class loads.
 */
package com.talmedex.nfc_app.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UiHelper {

    /**
     * Holds seven two-letter language codes, matched exactly against the locale's language.
     */
    private static List<String> supportedLanguages;

    static {
        supportedLanguages = new ArrayList<String>();
        supportedLanguages.add("ko");
        supportedLanguages.add("ja");
        supportedLanguages.add("zh");
        supportedLanguages.add("en");
        supportedLanguages.add("es");
        supportedLanguages.add("de");
        supportedLanguages.add("vi");
    }

    // Returns the device language if supported, otherwise "en"
    public static String getSupportedLanguage() {
        // getLanguage gives only the language part, so both zh_CN and zh_TW match "zh".
        String currentLanguage = Locale.getDefault().getLanguage();

        if (supportedLanguages != null && supportedLanguages.contains(currentLanguage)) {
            return currentLanguage;
        }
        return "en";
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the view's window token, so the view must belong to the window whose keyboard is
        // showing.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean isTablet(Context context) {
        // The mask extracts the screen-size bits. LARGE (3) and XLARGE (4) both pass, while SMALL
        // (1) and NORMAL (2) do not.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

}
