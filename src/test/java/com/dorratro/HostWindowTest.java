/*
 * Checks, through Robolectric, what the host-side controller measures from the window and what it
 * sends the search service: container geometry, handling of the host's contextual action bar,
 * reconnecting after a lost connection, and usage logging. Each test calls join() first, after
 * setting usesCab when the host should have a contextual action bar. Results come from the
 * controller's getters or from fields the service records as messages arrive. The service handles
 * messages on the main looper, so assertions on its fields come after idle().
 */
package com.dorratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.dorratro.selection.Selection;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The window is 320x470 at mdpi, with a 56px action bar and no status bar. */
public class HostWindowTest extends HostTestCase {

    @Test
    public void measuresTheWindowAndSendsTheContainerOnEachLayout() throws Exception {
        // Set before join() so the joined host has a contextual action bar; the container then
        // starts below that bar's 56px.
        usesCab = true;
        join();
        assertEquals(56, controller.getActionBarHeight());
        assertEquals(0, controller.getActionBarTop());
        assertEquals(0, controller.getSplitActionBarHeight());
        assertEquals(new Rect(0, 0, 320, 470), controller.getScreenSize());
        // The largest container is the window minus the 56px bar above it. The bottom stays at 470
        // because there is no split action bar.
        assertEquals(new Rect(0, 56, 320, 470), controller.getMaxDorratroResContainerRect());
        // At mdpi the density is 1, so 30dp stays 30px.
        assertEquals(30, DorratroResultsViewController.dpToPixels(30, activity));

        // Clearing the field first proves that the rect asserted below came from this layout pass
        // and not from join().
        service.containerRect = null;
        view.getRootView().requestLayout();
        idle();
        assertEquals(new Rect(0, 56, 320, 470), service.containerRect);
    }

    @Test
    public void worksWithTheHostsCab() throws Exception {
        usesCab = true;
        join();
        // The done control is the CAB's second child. Each call returns true because a CAB exists,
        // and toggles that child's enabled state.
        View done = ((ViewGroup) controller.getContextualActionBarView()).getChildAt(1);
        assertTrue(controller.enableDoneInActionBarContextView(view, false));
        assertFalse(done.isEnabled());
        assertTrue(controller.enableDoneInActionBarContextView(view, true));
        assertTrue(done.isEnabled());

        controller.doDorratroSearch(new Selection(TEXT, Selection.Mode.HIGHLIGHT));
        // A show with a null first argument sends nothing to the service, as the null lastShow
        // proves; the show(HALF_OPEN) below is the one that arrives.
        controller.show(null, false, DorratroBarState.HALF_OPEN);
        idle();
        assertNull(service.lastShow);
        show(DorratroBarState.HALF_OPEN);
        // With a CAB, the bar rect handed over is the container below it: (0, 56) to (320, 470).
        assertEquals(new Rect(0, 56, 320, 470), service.lastShow.getParcelable("barRect"));
        assertSame(actionMode, controller.getActionMode());

        // After the CAB view is detached and re-added, the token the service holds must match the
        // window token the view now has.
        View cab = controller.getContextualActionBarView();
        ViewGroup cabParent = (ViewGroup) cab.getParent();
        cabParent.removeView(cab);
        cabParent.addView(cab);
        idle();
        assertEquals(cab.getWindowToken(), service.cabWindowToken);

        // The edit-query window carries the CAB's 56px height to the service.
        controller.showEditQueryWindow();
        idle();
        assertEquals(56, service.editQueryCabHeight);
    }

    @Test
    public void leavesTheCabAloneForAHostWithout() throws Exception {
        join();
        // Without a CAB there is nothing to enable, so the call reports false.
        assertFalse(controller.enableDoneInActionBarContextView(view, false));
        controller.showEditQueryWindow();
        idle();
        // -1 is also the service's starting value, so any CAB height that reached it would have
        // replaced it.
        assertEquals(-1, service.editQueryCabHeight);
    }

    @Test
    public void playsTheSoundReconnectingFirstWhenTheServiceWasLost() throws Exception {
        join();
        // Dropping the first bound connection leaves the controller without its messenger. The
        // sound still arrives exactly once after idle(), so it is neither lost nor repeated.
        shadowOf(activity.getApplication()).getBoundServiceConnections().get(0)
                .onServiceDisconnected(new ComponentName("com.dorratro", DorratroSearchService.class.getName()));
        controller.playDorratroSound();
        idle();
        assertEquals(1, service.soundsPlayed);
    }

    @Test
    public void tracksUsageEventsWithTheirData() throws Exception {
        join();
        // Only the page load carries data, and its map is logged after the event name in Map
        // toString form.
        controller.trackPageLoad(Collections.singletonMap("url", "https://example.com"));
        controller.trackCopyText();
        controller.trackTranslateText();
        controller.trackWebSearch();
        controller.trackSelectText();
        List<String> logged = new ArrayList<>();
        // ShadowLog keeps every logged message, so collecting this tag's entries in order checks
        // both their text and the call order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AnalyticsTracker")) {
            logged.add(item.msg);
        }
        // Every event names the host package it came from.
        String host = " from " + activity.getPackageName();
        assertEquals(List.of("WEBVIEW_PAGE_LOADED" + host + " {url=https://example.com}", "COPY" + host,
                "TRANSLATE" + host, "WEB_SEARCH" + host, "SELECT_TEXT" + host), logged);
    }
}
