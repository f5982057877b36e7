/*
 * Implemented by DorratroContentViewPusher, which hosts build around their view and return from
 * getContentViewHandler.
 */
package com.dorratro.interfaces;

import android.graphics.Rect;

/**
 * Moves the host's content so that the Dorratro bar does not cover the selection.
 */
public interface DorratroContentViewHandler {
    void pushContentView(int paddingX, int offsetY);

    Rect getViewRectWithoutOffset();

    Rect getMaxDorratroResultsContainerRect();
}
