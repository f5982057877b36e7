/*
 * Tests how the controller and BarIncomingHandler act on messages from the service. The first test
 * runs the whole path: searches go out, and the service's replies come back over the bound
 * connection as host callbacks and visibility-listener calls. The second feeds messages straight
 * into a handler with a recording proxy, pinning which message id reaches which callback method
 * with which Bundle values. The third checks that messages flagged as tutorial messages reach the
 * tutorial callback only when the host activity is the Dorratro tutorial.
 */
package com.dorratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.dorratro.selection.Selection;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BarIncomingHandlerTest extends HostTestCase {

    /** The Dorratro app's tutorial, which the controller recognises by its class and package. */
    public static class DorratroTutorialActivity extends Activity {
        @Override
        public String getPackageName() {
            return "com.dorratro";
        }
    }

    @Test
    public void followsTheServicesReplies() throws Exception {
        join();
        List<Integer> visibilities = new ArrayList<>();
        // Each visibility value the controller reports is appended, so the list shows how often a
        // change was reported, not just the final state.
        controller.setDorratroResultsViewControllerVisibility(visibilities::add);
        show(DorratroBarState.HALF_OPEN);
        // The padded, double-spaced query is expected back as a rewrite recorded as "selection New
        // York". "Paris" needs no change and comes back through updateSelectionInCAB.
        controller.doDorratroSearch(new Selection(" New  York ", Selection.Mode.HIGHLIGHT));
        controller.doDorratroSearch(new Selection("Paris", Selection.Mode.HIGHLIGHT));
        idle();
        service.sendToClients(DorratroBarService.MSG_HIDE_ACTION_BAR, null);
        // An id the controller does not recognise must cause no host call; only the hide message
        // adds "dismiss".
        service.sendToClients(99, null);
        idle();
        assertEquals(Arrays.asList("selection New York", "cab Paris", "dismiss"), calls);
        // A single VISIBLE: repeated searches and the hide-action-bar message do not report
        // visibility again.
        assertEquals(Arrays.asList(View.VISIBLE), visibilities);

        // After revoking the terms, show must leave the bar hidden. The hide and the refused show
        // together add only one GONE.
        controller.hide(true);
        DorratroGlobal.setUserAgreedDorratroTerms(activity, false);
        show(DorratroBarState.HALF_OPEN);
        assertFalse(controller.isVisible());
        assertEquals(Arrays.asList(View.VISIBLE, View.GONE), visibilities);
    }

    @Test
    public void dispatchesEachIdToItsCallbackAndPassesOthersOn() {
        List<String> received = new ArrayList<>();
        BarIncomingHandler handler = new BarIncomingHandler();
        // A dynamic proxy records each call as the method name plus its arguments. Arguments are
        // left off when there are none or the first is the Message itself, so the pass-through
        // method appears bare.
        handler.setCallback((BarIncomingHandler.Callback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {BarIncomingHandler.Callback.class}, (proxy, method, args) -> {
                    received.add(method.getName() + (args == null || args[0] instanceof Message ? "" : Arrays.toString(args)));
                    return null;
                }));
        // One bundle holds every key any callback reads, so each id shows which values its
        // callback takes from it.
        Bundle data = new Bundle();
        data.putString("com.dorratro.query", "q");
        data.putString("com.dorratro.oldQuery", "o");
        data.putString("com.dorratro.newQuery", "n");
        data.putParcelable("com.dorratro.bar.rect", new Rect(1, 2, 3, 4));
        data.putInt("com.dorratro.bar.gravity", 48);
        data.putInt("com.dorratro.bar.visibility", 8);
        data.putBoolean("com.dorratro.force.disabled", true);
        // Read against the expected list: 1 hides, 2 rewrites, 3 changes the query, 8 saves state
        // and so on. Both 13 and the unknown 99 fall through to onBarMessage, so unmatched ids are
        // passed on, not dropped.
        for (int what : new int[] {1, 2, 3, 8, 10, 12, 14, 17, 18, 23, 13, 99}) {
            Message msg = Message.obtain(null, what);
            // Id 8 gets an empty bundle so the expected "Bundle[{}]" proves the whole data bundle
            // is handed over unchanged.
            msg.setData(what == 8 ? new Bundle() : data);
            handler.handleMessage(msg);
        }
        // With no data at all, the missing keys fall back to false, null and 0, as the last two
        // expected entries show.
        handler.handleMessage(Message.obtain(null, DorratroBarService.MSG_ON_DORRATRO_DISABLED));
        handler.handleMessage(Message.obtain(null, DorratroBarService.MSG_DORRATRO_BAR_RECT_CHANGED));
        assertEquals(Arrays.asList("onBarHidden", "onQueryRewritten[o, n]", "onQueryChanged[q]",
                "onSaveDorratroBarState[Bundle[{}]]", "onBarIsHidding", "onBarRectChanged[Rect(1, 2 - 3, 4), 48]",
                "onBarVisibilityChanged[8]", "onBarAnimationFinished", "onDorratroDisabled[true]",
                "onUserAgreementNotAccepted", "onBarMessage", "onBarMessage", "onDorratroDisabled[false]",
                "onBarRectChanged[null, 0]"), received);
    }

    @Test
    public void forwardsTutorialMessagesOnlyInsideTheTutorial() throws Exception {
        List<Message> forwarded = new ArrayList<>();
        Bundle tutorial = new Bundle();
        tutorial.putBoolean("com.dorratro.isTutorialMessage", true);

        // A plain Activity host: the tutorial-flagged message must not be forwarded, even with a
        // callback set.
        join();
        controller.setTutorialMessageHandlerCallback(forwarded::add);
        service.sendToClients(30, tutorial);
        idle();
        assertTrue(forwarded.isEmpty());

        // Joins again with an activity whose class and "com.dorratro" package mark it as the
        // tutorial.
        join(DorratroTutorialActivity.class);
        // Copied because a Message delivered through a Looper is recycled after dispatch, which
        // would reset its what before the assertion reads it.
        controller.setTutorialMessageHandlerCallback(msg -> forwarded.add(Message.obtain(msg)));
        // Id 31 lacks the tutorial flag, so only id 30 is forwarded and the list ends with exactly
        // one entry.
        service.sendToClients(31, new Bundle());
        service.sendToClients(30, tutorial);
        idle();
        assertEquals(1, forwarded.size());
        assertEquals(30, forwarded.get(0).what);
    }
}
