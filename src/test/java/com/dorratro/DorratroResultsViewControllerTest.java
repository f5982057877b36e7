/*
 * Tests the controller's show, search, hide and restore behaviour as the service sees it. It
 * checks what a show sends and which searches go out and when. It also checks what hide keeps for
 * a later restore and how a saved bar state is used or ignored.
 */
package com.dorratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;

import com.dorratro.selection.Selection;
import com.dorratro.theme.ThemeDetector;
import com.dorratro.view.bar.ActionBarViewState;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

public class DorratroResultsViewControllerTest extends HostTestCase {

    @Test
    public void searchesWhileVisibleKeepsTheSelectionForTheNextShowAndLogsHighlightSearches() throws Exception {
        join();
        // While the bar is hidden a search sends nothing with the id checked here and logs no
        // analytics; the selection is held for the next show.
        controller.doDorratroSearch(new Selection("New  York", Selection.Mode.FULL_WEB));
        idle();
        assertFalse(service.received.toString().contains(" 7 "));
        assertTrue(ShadowLog.getLogsForTag("AnalyticsTracker").isEmpty());

        // The show carries the held FULL_WEB selection with its double space. The HIGHLIGHT search
        // made while visible goes out, updates the CAB text and logs one DORRATRO_SEARCH info
        // line.
        controller.show(null, false, DorratroBarState.HALF_OPEN);
        controller.doDorratroSearch(new Selection("New York", Selection.Mode.HIGHLIGHT));
        idle();
        assertEquals("New  York", service.lastShow.getBundle("selection").getString("hl"));
        assertTrue(service.received.toString().endsWith(" 5 7 "));
        assertEquals(Arrays.asList("cab New York"), calls);
        ShadowLog.LogItem logged = ShadowLog.getLogsForTag("AnalyticsTracker").get(0);
        assertTrue(logged.msg, logged.type == Log.INFO && logged.msg.startsWith("DORRATRO_SEARCH"));

        // A null selection sends nothing, so the received log still ends the same way.
        controller.doDorratroSearch(null);
        idle();
        assertTrue(service.received.toString().endsWith(" 5 7 "));
    }

    @Test
    public void showsTheBarWithWhatTheServiceNeedsAndHidesAVisibleBarFirst() throws Exception {
        join();
        // The show bundle carries the selection, the request settings with fullscreen false, the
        // bar and window rectangles, the LIGHT theme and the open state as ordinals, and no saved
        // state for a fresh show.
        show(DorratroBarState.HALF_OPEN);
        Bundle shown = service.lastShow;
        assertEquals(TEXT, shown.getBundle("selection").getString("hl"));
        assertEquals(activity.getPackageName(), shown.getBundle("requestSettings").getString("packageName"));
        assertFalse(shown.getBundle("requestSettings").getBoolean("fullscreen", true));
        assertEquals(new Rect(0, 0, 320, 470), shown.getParcelable("barRect"));
        assertEquals(new Rect(), shown.getParcelable("windowRect"));
        assertEquals(ThemeDetector.DorratroTheme.LIGHT.ordinal(), shown.getInt("theme"));
        assertEquals(DorratroBarState.HALF_OPEN.ordinal(), shown.getInt("openState"));
        assertNull(shown.getBundle("state"));
        assertTrue(controller.isVisible());

        service.received.setLength(0);
        // Showing while visible first hides the bar, so three ids arrive in this order, and the
        // bar keeps the same rectangle.
        show(DorratroBarState.FULL_OPEN);
        assertEquals("7 6 5 ", service.received.toString());
        assertEquals(new Rect(0, 0, 320, 470), service.barRect);
    }

    @Test
    public void hideKeepsTheSavedStateForARestoreOnlyWhenNotDestroyingAll() throws Exception {
        join();
        show(DorratroBarState.HALF_OPEN);
        // hide(false) reports success and keeps the bar state. A restoring show then sends it with
        // the query TEXT and pushes that query to the CAB.
        assertTrue(controller.hide(false));
        idle();
        assertFalse(controller.isVisible());
        controller.show(null, true, DorratroBarState.FULL_OPEN);
        idle();
        assertEquals(TEXT, ((ActionBarViewState) service.lastShow.getBundle("state").getSerializable("barViewState")).query);
        assertEquals(Arrays.asList("cab " + TEXT), calls);

        // hide(true) discards the saved state, so the next restoring show sends none.
        controller.hide(true);
        idle();
        controller.show(null, true, DorratroBarState.FULL_OPEN);
        idle();
        assertNull(service.lastShow.getBundle("state"));

        // With the selection reset after a plain hide, a restoring show has nothing to show and
        // sends no show at all.
        controller.hide(false);
        controller.resetSelection();
        service.lastShow = null;
        controller.show(null, true, DorratroBarState.FULL_OPEN);
        assertNull(service.lastShow);
    }

    @Test
    public void restoringAForciblyMinimizedBarKeepsItMinimized() throws Exception {
        join();
        // The bar was shown fully closed, so restoring it with FULL_OPEN must still send
        // FULL_CLOSE.
        show(DorratroBarState.FULL_CLOSE);
        controller.hide(false);
        controller.show(null, true, DorratroBarState.FULL_OPEN);
        idle();
        assertEquals(DorratroBarState.FULL_CLOSE.ordinal(), service.lastShow.getInt("openState"));
    }

    @Test
    public void reloadsResultsFromASavedBarStateAndRejectsOtherObjects() throws Exception {
        join();
        // A results state that is not an ActionBarViewState is ignored, and the restore searches
        // the selection, TEXT.
        controller.doDorratroSearch(new Selection(TEXT, Selection.Mode.HIGHLIGHT));
        controller.setResultsViewState("Paris");
        controller.show(null, true, DorratroBarState.HALF_OPEN);
        idle();
        assertEquals(TEXT, service.query);

        controller.hide(true);
        // A saved ActionBarViewState replaces the query with "Paris" on restore, while the bar
        // rectangle stays the same.
        controller.setResultsViewState(new ActionBarViewState("Paris", DorratroBarState.FULL_OPEN));
        controller.show(null, true, DorratroBarState.HALF_OPEN);
        idle();
        assertEquals("Paris", service.query);
        assertEquals(new Rect(0, 0, 320, 470), service.barRect);
    }
}
