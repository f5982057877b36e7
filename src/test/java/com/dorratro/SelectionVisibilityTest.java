/*
 * Checks how the controller keeps the text selection, its handles and its popup windows out from
 * under the results bar. It scrolls the content view away from the bar, reports the covered strip
 * as bar padding, hides handles inside that strip, and dismisses or reshows popups. Each test sets
 * the selection rect, popup rects and showing set, then shows the bar. The bar is either placed by
 * the service or set by calling makeSelectionVisible with a bar rect and gravity. Results are read
 * as the content view's scroll, getBarPadding() and the showingPopups set, which changes as popups
 * are dismissed or shown.
 */
package com.dorratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.Gravity;

import com.dorratro.interfaces.DorratroPopupWindowHandler.PopupWindowType;

import org.junit.Test;

import java.util.EnumSet;

/** The content is 320x414 at (0, 56) of a 320x470 window; the selection padding is 20px. */
public class SelectionVisibilityTest extends HostTestCase {

    /**
     * A positive scrollX moves the content left. The right-bar tests read this value the way
     * top-bar tests read contentScrollY().
     */
    private int contentScrollX() {
        return view.getRootView().findViewById(android.R.id.content).getScrollX();
    }

    @Test
    public void keepsTheSelectionAndPopupsClearOfTheBar() throws Exception {
        join();
        controller.setSelectionRect(new Rect(0, 150, 100, 170));
        popupRects.put(PopupWindowType.SELECTION_ACTIONS, new Rect(0, 100, 100, 140));
        popupRects.put(PopupWindowType.PASTE, new Rect(0, 300, 100, 340));
        showingPopups.add(PopupWindowType.SELECTION_ACTIONS);
        show(DorratroBarState.HALF_OPEN);

        // With no CAB the container is the whole 470px window, and the service makes a half-open
        // bar half of it: 470 / 2 = 235.
        assertEquals(new Rect(0, 0, 320, 235), service.barRect);
        // The selection top at 150 must sit the 20px padding below the bar's bottom at 235. The
        // content therefore moves down 235 + 20 - 150 = 105, which is a scrollY of -105.
        assertEquals(-(235 + 20 - 150), contentScrollY());
        // Only the top is padded, by the bar's full 235px height.
        assertEquals(new Rect(0, 235, 0, 0), controller.getBarPadding());
        assertTrue(controller.shouldShowSelectionHandles(new Rect(0, 240, 10, 250)));
        // A handle that reaches above 235 is hidden, even though its bottom at 240 is below the
        // bar.
        assertFalse(controller.shouldShowSelectionHandles(new Rect(0, 230, 10, 240)));
        // SELECTION_ACTIONS, at y 100 to 140, lies under the bar and is dismissed. PASTE, at 300
        // to 340, is clear of the bar and is shown, although it was not showing before.
        assertEquals(EnumSet.of(PopupWindowType.PASTE), showingPopups);

        controller.hide(true);
        idle();
        // Hiding the bar undoes the scroll and the padding, so handles anywhere are shown again.
        assertEquals(0, contentScrollY());
        assertEquals(new Rect(), controller.getBarPadding());
        assertTrue(controller.shouldShowSelectionHandles(new Rect(0, 0, 10, 10)));
    }

    @Test
    public void pushesForATopBarOnlyWhatItCoversAndNothingForOneTooBig() throws Exception {
        join();
        controller.setSelectionRect(new Rect(0, 60, 100, 80));
        show(DorratroBarState.FULL_CLOSE);
        // Less room above the selection than the padding: the push is the bar's overlap with the content.
        controller.makeSelectionVisible(new Rect(0, 0, 320, 120), Gravity.TOP);
        // The selection top at 60 is only 4px below the content top at 56. The padding rule alone
        // would ask for 120 + 20 - 60 = 80, but the push is 120 - 56 = 64.
        assertEquals(-(120 - 56), contentScrollY());
        // A bar reaching down to 380 covers most of the 414px content. It changes nothing and
        // leaves the earlier -64 in place.
        controller.makeSelectionVisible(new Rect(0, 0, 320, 380), Gravity.TOP);
        assertEquals(-(120 - 56), contentScrollY());
        // A bar ending at 30 does not reach the content top at 56, so the push goes back to 0.
        controller.makeSelectionVisible(new Rect(0, 0, 320, 30), Gravity.TOP);
        assertEquals(0, contentScrollY());
        controller.hide(true);
        // Once the bar is hidden, the same 120px bar that pushed 64px above pushes nothing.
        controller.makeSelectionVisible(new Rect(0, 0, 320, 120), Gravity.TOP);
        assertEquals(0, contentScrollY());
    }

    @Test
    public void pushesLeftForARightBar() throws Exception {
        join();
        controller.setSelectionRect(new Rect(200, 150, 280, 170));
        show(DorratroBarState.FULL_CLOSE);
        // For a right bar, the selection's right edge at 280 must end 20px before the bar's left
        // edge at 250. The content therefore moves left by 280 - 230 = 50.
        controller.makeSelectionVisible(new Rect(250, 56, 320, 470), Gravity.RIGHT);
        assertEquals(280 - (250 - 20), contentScrollX());
        assertEquals(0, contentScrollY());
        // The right padding is the bar's width, 320 - 250 = 70, and the bottom is not padded.
        assertEquals(new Rect(0, 56, 70, 0), controller.getBarPadding());
        assertTrue(controller.shouldShowSelectionHandles(new Rect(200, 150, 240, 170)));
        // Handles are compared with the bar's left edge at 250: one ending at 240 is shown, and
        // one spanning 240 to 260 is hidden.
        assertFalse(controller.shouldShowSelectionHandles(new Rect(240, 150, 260, 170)));

        // A bar starting at 10 leaves almost no room, so the earlier 50px push is kept unchanged.
        controller.makeSelectionVisible(new Rect(10, 56, 320, 470), Gravity.RIGHT);
        assertEquals(50, contentScrollX());
        controller.setSelectionRect(new Rect(20, 150, 60, 170));
        // A selection ending at 60 is well clear of 230, so the scroll goes back to 0 instead of
        // keeping the earlier push.
        controller.makeSelectionVisible(new Rect(250, 56, 320, 470), Gravity.RIGHT);
        assertEquals(0, contentScrollX());
    }

    @Test
    public void showsOrDismissesPopupsForARightBarAndLeavesUnplacedOnesAlone() throws Exception {
        join();
        popupRects.put(PopupWindowType.SELECTION_ACTIONS, new Rect(200, 100, 250, 140));
        showingPopups.add(PopupWindowType.SELECTION_ACTIONS);
        show(DorratroBarState.FULL_CLOSE);
        // The popup spans x 200 to 250. With the bar starting at 250 it is dismissed, and with the
        // bar moved to 260 it is shown again.
        controller.makeSelectionVisible(new Rect(250, 56, 320, 470), Gravity.RIGHT);
        assertEquals(EnumSet.noneOf(PopupWindowType.class), showingPopups);
        controller.makeSelectionVisible(new Rect(260, 56, 320, 470), Gravity.RIGHT);
        assertEquals(EnumSet.of(PopupWindowType.SELECTION_ACTIONS), showingPopups);

        // PASTE is now showing but has no rect in popupRects.
        showingPopups.add(PopupWindowType.PASTE);
        // An empty rect with no gravity dismisses nothing, so both popups stay.
        controller.makeSelectionVisible(new Rect(0, 0, 0, 0), Gravity.NO_GRAVITY);
        assertEquals(EnumSet.allOf(PopupWindowType.class), showingPopups);
        // A top bar down to 460 covers SELECTION_ACTIONS at y 100 to 140, which is dismissed.
        // PASTE has no rect and is left showing.
        controller.makeSelectionVisible(new Rect(0, 0, 320, 460), Gravity.TOP);
        assertEquals(EnumSet.of(PopupWindowType.PASTE), showingPopups);
    }
}
