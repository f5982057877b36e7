/*
 * Runs the Dorratro library end to end inside a Robolectric test, with a minimal host activity as
 * the callback handler and a locally bound DorratroSearchService answering the library's bind
 * intent. run() binds the service, agrees to the terms, and builds the results controller around
 * the activity's text view. It then asks DorratroCore for the entity around a touched word and
 * searches and shows the bar over the text's first line. Finally it hides the bar and prints what
 * the service recorded after each step. Each step whose effect travels through the service
 * connection is followed by idle().
 */
package com.dorratro.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dorratro.DorratroBarState;
import com.dorratro.DorratroContentViewPusher;
import com.dorratro.DorratroCore;
import com.dorratro.DorratroGlobal;
import com.dorratro.DorratroResultsViewController;
import com.dorratro.DorratroSearchService;
import com.dorratro.Range;
import com.dorratro.interfaces.DorratroCallbackHandler;
import com.dorratro.interfaces.DorratroContentViewHandler;
import com.dorratro.interfaces.DorratroPopupWindowHandler;
import com.dorratro.selection.Selection;
import com.dorratro.theme.ThemeDetector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * An example host: a browser-like Activity showing one line of text, with the Dorratro app's
 * search service played by the stand-in in stubs/. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /**
     * The two spaces after "fly" are part of the text, and offsets below come from indexOf, so
     * they count both spaces.
     */
    static final String TEXT = "Tomorrow I fly  to New York City";

    /**
     * The only DorratroCallbackHandler in this example: it supplies the view, theme detector and
     * content handler, and prints every notification it receives.
     */
    public static class HostActivity extends Activity implements DorratroCallbackHandler {
        TextView textView;
        DorratroContentViewPusher pusher;
        DorratroResultsViewController controller;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            textView = new TextView(this);
            textView.setText(TEXT);
            setContentView(textView);
            // Built here so getContentViewHandler has a value from creation on; its link to the
            // controller is made in run, once the controller exists.
            pusher = new DorratroContentViewPusher(textView);
        }

        @Override public View getView() { return textView; }
        @Override public ThemeDetector getThemeDetector() { return new ThemeDetector(); }
        @Override public DorratroContentViewHandler getContentViewHandler() { return pusher; }
        /**
         * Null means this host reports no popup windows for the bar to avoid.
         */
        @Override public DorratroPopupWindowHandler getPopupWindowHandler() { return null; }
        @Override public boolean doesViewUsesCABForSelectionActionItems() { return false; }
        @Override public void updateSelectionInCAB(String query) { System.out.println("host: query in CAB '" + query + "'"); }
        @Override public void updateSelection(String oldQuery, String newQuery) {
            System.out.println("host: selection '" + oldQuery + "' rewritten to '" + newQuery + "'");
        }
        @Override public void dismissSelection() { System.out.println("host: selection dismissed"); }
        @Override public void onForceDisabled() { System.out.println("host: Dorratro force-disabled"); }
    }

    @Test
    public void run() throws Exception {
        // setup() drives the activity through create, start and resume, so onCreate has run and
        // textView and pusher are set.
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        // The service's onBind binder is registered for the library's bind intent, so a
        // bindService with that intent connects to this instance.
        DorratroSearchService service = Robolectric.setupService(DorratroSearchService.class);
        Intent intent = new Intent("com.dorratro.DorratroSearchService").setPackage("com.dorratro");
        shadowOf(host.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.dorratro", DorratroSearchService.class.getName()), service.onBind(intent));
        // Without this, show leaves the bar hidden, as BarIncomingHandlerTest checks after
        // revoking the terms.
        DorratroGlobal.setUserAgreedDorratroTerms(host, true);

        // The constructor can throw DorratroCallbackHandlerException for an unusable handler,
        // which is one reason run declares throws Exception.
        host.controller = new DorratroResultsViewController(host);
        host.pusher.setDorratroResultsViewController(host.controller);
        // Runs the main-looper work queued by the bind, so the controller is connected before the
        // first search.
        idle();

        int touchStart = TEXT.indexOf("York");
        // For this TEXT, indexOf("York") is 23, so the touched word spans offsets 23 to 27.
        Range range = DorratroCore.nativeGetTextEntity("York", touchStart, touchStart + 4, TEXT);
        System.out.println("entity around 'York': '" + range.getValue() + "' " + range + " type "
                + range.getSelectionType() + " language " + range.getSelectionLanguage());

        // The whole text is selected: its first line, where the bar opens over it.
        int[] location = new int[2];
        host.textView.getLocationInWindow(location);
        // The rectangle starts at the view's window position, spans the view's width, and is one
        // line tall.
        host.controller.setSelectionRect(new Rect(location[0], location[1],
                location[0] + host.textView.getWidth(), location[1] + host.textView.getLineHeight()));
        // A search before show only stores the selection, and show then carries it; the repeat
        // after show is sent to the bar that is now visible.
        host.controller.doDorratroSearch(new Selection(TEXT, Selection.Mode.HIGHLIGHT));
        host.controller.show(null, false, DorratroBarState.HALF_OPEN);
        idle();
        host.controller.doDorratroSearch(new Selection(TEXT, Selection.Mode.HIGHLIGHT));
        idle();
        System.out.println("bar rect " + service.barRect.toShortString() + " over the selection at "
                + location[1] + ", content pushed down by " + contentOffset(host) + "px");

        // Passing true also drops the saved bar state, so a later restoring show has nothing to
        // reuse.
        host.controller.hide(true);
        idle();
        System.out.println("bar visible after hide: " + (service.visibility == View.VISIBLE)
                + ", content pushed down by " + contentOffset(host) + "px");
    }

    /**
     * Negates the scroll of the window's content frame, so moving the content down by a positive
     * amount prints as that amount.
     */
    private static int contentOffset(HostActivity host) {
        return -host.textView.getRootView().findViewById(android.R.id.content).getScrollY();
    }

    /**
     * Runs every message queued on the main looper, which is where the service connection and its
     * replies are delivered.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
