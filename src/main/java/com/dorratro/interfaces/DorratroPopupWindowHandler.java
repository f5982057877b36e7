/*
 * Lets the library look up where each popup sits and whether it is showing, and show or dismiss
 * it, keyed by popup type.
 */
package com.dorratro.interfaces;

import android.graphics.Rect;

/**
 * Implemented by a host with popups around the selection, which the Dorratro bar may cover.
 */
public interface DorratroPopupWindowHandler {

    enum PopupWindowType {
        SELECTION_ACTIONS,
        PASTE
    }

    Rect getPopupWindowPosition(PopupWindowType type);

    boolean isPopupWindowShowing(PopupWindowType type);

    void showPopupWindow(PopupWindowType type);

    void dismissPopupWindow(PopupWindowType type);
}
