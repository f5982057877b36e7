/*
 * Tests DorratroBarService's connection life cycle against the bound DorratroSearchService. It
 * covers binding and registering on join, unbinding when the activity is destroyed, and the
 * controller constructor's checks on its handler. It also covers which messages a second service
 * instance queues while its bind is pending and sends once registered.
 */
package com.dorratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import com.dorratro.exception.DorratroCallbackHandlerException;
import com.dorratro.interfaces.DorratroCallbackHandler;
import com.dorratro.theme.ThemeDetector;

import org.junit.Test;

public class DorratroBarServiceTest extends HostTestCase {

    @Test
    public void bindsRegistersWithTheHostsComponentAndUnbindsWhenTheActivityIsDestroyed() throws Exception {
        join();
        // A join yields exactly one binding and one registered client, and the registered
        // component is the host activity's own.
        assertEquals(1, shadowOf(activity.getApplication()).getBoundServiceConnections().size());
        assertEquals(activity.getComponentName(), service.components.values().iterator().next());
        assertEquals(1, service.clients.size());

        // Destroying the activity must release that binding with no explicit call from the test.
        activityController.destroy();
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void constructorRejectsANullHandlerViewOrThemeDetector() throws Exception {
        join();
        // Anonymous HostTestCase subclasses serve as handlers. The second copies the outer view in
        // its initializer, so only its theme detector is missing.
        DorratroCallbackHandler noView = new HostTestCase() {
            @Override public android.view.View getView() { return null; }
        };
        DorratroCallbackHandler noThemeDetector = new HostTestCase() {
            { view = DorratroBarServiceTest.this.view; }
            @Override public ThemeDetector getThemeDetector() { return null; }
        };
        for (DorratroCallbackHandler handler : new DorratroCallbackHandler[] {null, noView, noThemeDetector}) {
            try {
                new DorratroResultsViewController(handler);
                fail("accepted " + handler);
            } catch (DorratroCallbackHandlerException expected) {
                // Matches the prefix because the exception message is the reason's name followed
                // by its text.
                assertTrue(expected.getMessage(), expected.getMessage().startsWith(
                        handler == null ? "INVALID_CALLBACK_HANDLER" : handler == noView ? "INVALID_VIEW" : "INVALID_THEME_DETECTOR"));
            }
        }
    }

    @Test
    public void queuesOnlyQueueableMessagesWhileBindingAndSendsThemAfterRegistration() throws Exception {
        join();
        // A second instance on the same activity is not yet connecting, so sendMessage and
        // playDorratroSound both return false.
        DorratroBarService barService = new DorratroBarService(activity);
        assertFalse(barService.sendMessage(DorratroBarService.MSG_GET_VISIBILITY));
        assertFalse(barService.playDorratroSound());

        // While the bind is pending, playDorratroSound still fails, and sendMessage returns false
        // for a message that is queued rather than sent.
        barService.connect();
        assertTrue(barService.isConnecting());
        assertFalse(barService.playDorratroSound());
        assertFalse(barService.sendMessage(DorratroBarService.MSG_ACTIVITY_RESTARTED));
        // Cleared so the assertion sees only what arrives after the pending bind completes.
        service.received.setLength(0);
        idle();
        // Exactly these two ids, in this order, must arrive, and the service then holds two
        // clients: the controller's and this instance.
        assertEquals("4 21 ", service.received.toString());
        assertEquals(2, service.clients.size());

        // Unregistering and then disconnecting returns the service to one client, and later sends
        // fail.
        assertTrue(barService.unregisterClient());
        barService.disconnect();
        idle();
        assertEquals(1, service.clients.size());
        assertFalse(barService.isConnected());
        assertFalse(barService.sendMessage(DorratroBarService.MSG_GET_VISIBILITY));
    }
}
