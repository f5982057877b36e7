/*
 * Tests the global enable state. A user disable hides the bar and writes a system setting. A
 * forced disable sent by the service is stored, reported to the host and re-read on resume. The
 * disabled toast is requested from the Dorratro app's service at most once, and never from inside
 * that app.
 */
package com.dorratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class DorratroGlobalTest extends HostTestCase {

    @Test
    public void disablingHidesAVisibleBarAndWritesTheSetting() throws Exception {
        join();
        show(DorratroBarState.HALF_OPEN);
        // Disabling must hide the visible bar, tell the service GONE, write 1 to the system
        // setting, and clear both the read-through check and the cached IS_ENABLED flag.
        controller.notifyEnableDisable(false);
        idle();
        assertFalse(controller.isVisible());
        assertEquals(View.GONE, service.visibility);
        assertEquals(1, Settings.System.getInt(activity.getContentResolver(), "dorratro_system_disabled"));
        assertFalse(DorratroGlobal.isEnabled(activity));
        assertFalse(DorratroGlobal.IS_ENABLED);

        // Re-enabling restores the cached flag at once, and the state's string form is its
        // lower-case name.
        controller.notifyEnableDisable(true);
        assertTrue(DorratroGlobal.IS_ENABLED);
        assertEquals("user_disabled", DorratroServiceState.USER_DISABLED.toString());
    }

    @Test
    public void aForcedDisableIsStoredAndToldToTheHostAndResumeRefreshesTheFlag() throws Exception {
        join();
        // A disabled message without the force flag reads it as false: no host call, and the
        // library stays enabled.
        service.sendToClients(DorratroBarService.MSG_ON_DORRATRO_DISABLED, new Bundle());
        idle();
        assertTrue(calls.isEmpty());
        assertTrue(DorratroGlobal.IS_ENABLED);

        Bundle forced = new Bundle();
        forced.putBoolean("com.dorratro.force.disabled", true);
        service.sendToClients(DorratroBarService.MSG_ON_DORRATRO_DISABLED, forced);
        idle();
        assertEquals("force disabled", calls.get(0));
        assertTrue(DorratroGlobal.isForceDisabled(activity));
        assertFalse(DorratroGlobal.IS_ENABLED);

        // Clearing the setting directly leaves the cached flag stale until a pause and resume
        // refresh it.
        Settings.System.putInt(activity.getContentResolver(), "dorratro_force_disabled", 0);
        assertFalse(DorratroGlobal.IS_ENABLED);
        activityController.pause().resume();
        assertTrue(DorratroGlobal.IS_ENABLED);
    }

    @Test
    public void theDisabledToastIsShownOnceAndNeverInsideTheDorratroApp() throws Exception {
        join();
        // Cleared so the next started service is the toast request made below.
        shadowOf(activity.getApplication()).clearStartedServices();
        DorratroResultsViewController.showDorratroDisabledToast(activity);
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals("com.dorratro", started.getPackage());
        // The toast appears only once the Dorratro app's service handles the start request, which
        // is driven by hand here.
        Robolectric.buildService(DorratroSearchService.class, started).create().startCommand(0, 1);
        assertEquals("Dorratro is disabled", ShadowToast.getTextOfLatestToast());
        // A second request starts nothing, because the first left a once-only mark.
        DorratroResultsViewController.showDorratroDisabledToast(activity);
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());

        // Clearing this preferences file removes the mark, so the refusal below comes only from
        // the caller's package being the Dorratro app's.
        activity.getSharedPreferences("DORRATRO_DISABLED_STATE", 0).edit().clear().commit();
        Context dorratroApp = new ContextWrapper(activity) {
            @Override public String getPackageName() { return "com.dorratro"; }
        };
        DorratroResultsViewController.showDorratroDisabledToast(dorratroApp);
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }
}
