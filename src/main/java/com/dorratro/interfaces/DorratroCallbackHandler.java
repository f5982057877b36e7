/*
 * A two-way contract: the getters supply the view, the theme detector and the content and popup
 * handlers the library uses. The void methods report selection rewrites, query updates, dismissals
 * and a forced disable back to the host.
 */
package com.dorratro.interfaces;

import android.view.View;

import com.dorratro.theme.ThemeDetector;

/**
 * Implemented by the host application: what the library needs of it, and what it is told.
 */
public interface DorratroCallbackHandler {
    View getView();

    ThemeDetector getThemeDetector();

    DorratroContentViewHandler getContentViewHandler();

    DorratroPopupWindowHandler getPopupWindowHandler();

    boolean doesViewUsesCABForSelectionActionItems();

    void updateSelectionInCAB(String query);

    void updateSelection(String oldQuery, String newQuery);

    void dismissSelection();

    void onForceDisabled();
}
