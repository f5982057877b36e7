/*
 * Captures the host's package name and the default locale once, at construction, and packs them
 * into a Bundle sent with each show.
 */
package com.dorratro.requests;

import android.content.Context;
import android.os.Bundle;

import java.util.Locale;

/**
 * What the service needs of the host for its searches.
 */
public class RequestSettings {

    private final String packageName;
    private final Locale locale;

    public RequestSettings(Context context) {
        packageName = context.getPackageName();
        locale = Locale.getDefault();
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("packageName", packageName);
        // Sent as a BCP 47 language tag, such as "en-US", rather than as a Locale object.
        bundle.putString("locale", locale.toLanguageTag());
        return bundle;
    }
}
