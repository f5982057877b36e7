/*
 * The ways a callback handler can be refused, each holding the text placed after its name in the
 * exception message.
 */
package com.dorratro.exception;

public enum DorratroCallbackHandlerExceptionEnum {
    INVALID_CALLBACK_HANDLER("the callback handler is null"),
    INVALID_VIEW("the callback handler gives no view"),
    INVALID_THEME_DETECTOR("the callback handler gives no theme detector");

    private final String message;

    DorratroCallbackHandlerExceptionEnum(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
