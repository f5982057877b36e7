/*
 * A single-method callback, usable as a lambda, for forwarded service messages.
 */
package com.dorratro;

import android.os.Message;

/**
 * Receives the service's tutorial messages while the Dorratro tutorial runs.
 */
public interface MessageHandlerCallback {
    void handleMessage(Message msg);
}
