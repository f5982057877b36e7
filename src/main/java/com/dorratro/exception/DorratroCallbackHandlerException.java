/*
 * A checked exception whose message starts with the reason's constant name, which tests match by
 * prefix.
 */
package com.dorratro.exception;

/**
 * Thrown when a host hands the controller an unusable callback handler.
 */
public class DorratroCallbackHandlerException extends Exception {

    public DorratroCallbackHandlerException(DorratroCallbackHandlerExceptionEnum reason) {
        // For example, INVALID_VIEW gives "INVALID_VIEW: the callback handler gives no view".
        super(reason.name() + ": " + reason.getMessage());
    }
}
