/*
 * Reads and writes the enable and terms-agreement flags as 0/1 integers in the global
 * Settings.System table rather than in app storage, and mirrors the enabled state in the static
 * IS_ENABLED.
 */
package com.dorratro;

import android.content.Context;
import android.provider.Settings;

public class DorratroGlobal {

    private static final String TAG = "DorratroGlobal";
    public static final String EXTRA_IS_DORRATRO_RESULT = "com.android.browser.is_dorratro_result";
    public static final String DORRATRO_TUTORIAL_STARTED = "dorratro_tutorial_started";
    public static final String DORRATRO_TUTORIAL_FINISHED = "dorratro_tutorial_finished";
    public static final String USER_AGREED_DORRATRO_TERMS = "user_agreed_dorratro_terms";
    private static final String DORRATRO_FORCE_DISABLED_KEY = "dorratro_force_disabled";
    private static final String DORRATRO_USER_DISABLED_KEY = "dorratro_user_disabled";
    private static final String DORRATRO_SYSTEM_DISABLED_KEY = "dorratro_system_disabled";

    /**
     * A cached copy that starts true and is refreshed only by the two disabling setters below, so
     * it misses values written elsewhere.
     */
    public static boolean IS_ENABLED = true;

    /**
     * Enabled means neither system- nor force-disabled. An unset key reads as 0, so a device with
     * no values counts as enabled.
     */
    public static boolean isEnabled(Context context) {
        return !isSystemDisabled(context) && !isForceDisabled(context);
    }

    public static boolean isSystemDisabled(Context context) {
        return Settings.System.getInt(context.getContentResolver(),
                DorratroGlobal.DORRATRO_SYSTEM_DISABLED_KEY, 0) == 1;
    }

    public static boolean isForceDisabled(Context context) {
        return Settings.System.getInt(context.getContentResolver(),
                DorratroGlobal.DORRATRO_FORCE_DISABLED_KEY, 0) == 1;
    }

    /**
     * An unset key counts as not agreed.
     */
    public static boolean hasUserAgreedDorratroTerms(Context context) {
        return Settings.System.getInt(context.getContentResolver(),
                DorratroGlobal.USER_AGREED_DORRATRO_TERMS, 0) == 1;
    }

    public static void setSystemDisabled(Context context, boolean systemDisabled) {
        // Writing Settings.System needs the WRITE_SETTINGS permission; without it, putInt throws
        // SecurityException.
        Settings.System.putInt(context.getContentResolver(),
                DorratroGlobal.DORRATRO_SYSTEM_DISABLED_KEY,
                systemDisabled ? 1 : 0);

        IS_ENABLED = isEnabled(context);
    }

    /**
     * Only ever writes 1, and this class has no setter that clears the forced flag.
     */
    public static void setForceDisabled(Context context) {
        Settings.System.putInt(context.getContentResolver(),
                DorratroGlobal.DORRATRO_FORCE_DISABLED_KEY, 1);

        IS_ENABLED = isEnabled(context);
    }

    public static void setUserAgreedDorratroTerms(Context context, boolean value) {
        Settings.System.putInt(context.getContentResolver(),
                DorratroGlobal.USER_AGREED_DORRATRO_TERMS, value ? 1 : 0);
    }
}
