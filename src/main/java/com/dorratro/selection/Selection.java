/*
 * An immutable pair of highlighted text and search mode, whose Bundle form the service reads under
 * the keys "hl" and "mode".
 */
package com.dorratro.selection;

import android.os.Bundle;

/**
 * The text the user highlighted, and how the service is to search it.
 */
public class Selection {

    public enum Mode {
        HIGHLIGHT,
        FULL_WEB
    }

    /**
     * Kept exactly as given; tests expect double spaces in it to reach the service unchanged.
     */
    private final String hl;
    private final Mode mode;

    public Selection(String hl, Mode mode) {
        this.hl = hl;
        this.mode = mode;
    }

    public String getHl() {
        return hl;
    }

    public Mode getMode() {
        return mode;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("hl", hl);
        // The mode is sent by its name, so renaming a constant changes the value the service
        // receives.
        bundle.putString("mode", mode.name());
        return bundle;
    }
}
