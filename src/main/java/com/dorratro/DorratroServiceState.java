/*
 * Service states that print as lower-case names, e.g. "user_enabled", in any locale.
 */
package com.dorratro;

import java.util.Locale;

public enum DorratroServiceState {
    USER_ENABLED,
    USER_DISABLED,
    USER_CANCELED;

    public String toString() {
        return super.toString().toLowerCase(Locale.ENGLISH);
    }
}
