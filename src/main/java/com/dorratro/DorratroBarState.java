/*
 * Ordered open states of the bar, from closed to fully open.
 */
package com.dorratro;

/**
 * Open states of the Dorratro bar. They travel to the service as ordinals, so the order is part of
 * the protocol.
 */
public enum DorratroBarState {
    FULL_CLOSE,
    HALF_OPEN,
    FULL_OPEN
}
