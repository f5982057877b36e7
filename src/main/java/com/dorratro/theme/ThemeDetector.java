/*
 * Reads android:isLightTheme from the theme of the view's context and answers LIGHT or DARK;
 * SBROWSER is never returned here.
 */
package com.dorratro.theme;

import android.util.TypedValue;
import android.view.View;

/**
 * Tells the service which theme the host's action bar uses, so the bar matches it.
 */
public class ThemeDetector {

    public enum DorratroTheme {
        SBROWSER,
        LIGHT,
        DARK
    }

    public DorratroTheme getActionBarTheme(View view) {
        TypedValue isLightTheme = new TypedValue();
        boolean resolved = view.getContext().getTheme()
                .resolveAttribute(android.R.attr.isLightTheme, isLightTheme, true);
        // An unresolved attribute, or a value of zero, gives DARK, so a theme without the
        // attribute counts as dark.
        return resolved && isLightTheme.data != 0 ? DorratroTheme.LIGHT : DorratroTheme.DARK;
    }
}
