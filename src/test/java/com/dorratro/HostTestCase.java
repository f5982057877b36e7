/*
 * A base class for the library tests. @Before binds a DorratroSearchService so that the library's
 * bind intent reaches it, and join then starts an activity showing TEXT and builds the pusher and
 * controller around it. The class itself serves as the callback and popup handler: it records host
 * callbacks as short strings in calls and keeps popup state in its maps, so assertions compare
 * what the library asked of the host. Call idle after any step whose effect travels through the
 * service connection.
 */
package com.dorratro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.dorratro.exception.DorratroCallbackHandlerException;
import com.dorratro.interfaces.DorratroCallbackHandler;
import com.dorratro.interfaces.DorratroContentViewHandler;
import com.dorratro.interfaces.DorratroPopupWindowHandler;
import com.dorratro.selection.Selection;
import com.dorratro.theme.ThemeDetector;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A host app under Robolectric: an Activity's text view that the library joins as a host joins
 * it, with the stand-in search service bound. Its callbacks record what they receive.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestCase implements DorratroCallbackHandler, DorratroPopupWindowHandler {

    /**
     * The double space after "Dorratro" lets tests check that selection text reaches the service
     * unchanged.
     */
    protected static final String TEXT = "Dorratro  finds New York City";

    /**
     * Kept so tests can destroy, pause or resume the host activity after joining.
     */
    protected ActivityController<? extends Activity> activityController;
    protected Activity activity;
    protected TextView view;
    protected DorratroSearchService service;
    protected DorratroContentViewPusher pusher;
    protected DorratroResultsViewController controller;
    protected ActionMode actionMode;
    /**
     * Set before join to make join start an action mode, and reported to the library as the host's
     * CAB use.
     */
    protected boolean usesCab;
    /**
     * Entries read "cab q", "selection new", "dismiss" or "force disabled", in call order.
     */
    protected final List<String> calls = new ArrayList<>();
    /**
     * Types never given a rectangle report a null position.
     */
    protected final Map<PopupWindowType, Rect> popupRects = new EnumMap<>(PopupWindowType.class);
    protected final Set<PopupWindowType> showingPopups = EnumSet.noneOf(PopupWindowType.class);

    @Before
    public void bindService() {
        // setupService creates the service, and its onBind binder is mapped to the library's bind
        // intent and component.
        service = Robolectric.setupService(DorratroSearchService.class);
        Intent intent = new Intent("com.dorratro.DorratroSearchService").setPackage("com.dorratro");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.dorratro", DorratroSearchService.class.getName()), service.onBind(intent));
        // Agreed before any join so shows are allowed; tests needing the refused case revoke it on
        // the activity.
        DorratroGlobal.setUserAgreedDorratroTerms(service, true);
    }

    /** Starts the host activity showing TEXT, and joins the library to it. */
    protected void join(Class<? extends Activity> activityClass) throws DorratroCallbackHandlerException {
        // setup() brings the activity to resumed before its content is replaced.
        activityController = Robolectric.buildActivity(activityClass).setup();
        activity = activityController.get();
        view = new TextView(activity);
        view.setText(TEXT);
        activity.setContentView(view);
        // Runs the main-looper work queued by the content change before the library joins.
        idle();
        // CAB hosts get a live action mode with a Dorratro item, which show then receives.
        if (usesCab) {
            actionMode = view.startActionMode(new ActionMode.Callback() {
                @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) { menu.add("Dorratro"); return true; }
                @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return true; }
                @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
                @Override public void onDestroyActionMode(ActionMode mode) { }
            });
            idle();
        }
        // The pusher exists before the controller is built, so getContentViewHandler never returns
        // null once the controller exists. The pusher's link back to the controller can only be
        // made afterwards.
        pusher = new DorratroContentViewPusher(view);
        controller = new DorratroResultsViewController(this);
        pusher.setDorratroResultsViewController(controller);
        // Lets the bind and registration complete, so each test starts with a connected controller
        // holding one client.
        idle();
    }

    protected void join() throws DorratroCallbackHandlerException {
        join(Activity.class);
    }

    /** Searches TEXT and shows the bar as the host does when the user picks Dorratro. */
    protected void show(DorratroBarState openState) {
        // The search comes first so the show carries TEXT as its selection.
        controller.doDorratroSearch(new Selection(TEXT, Selection.Mode.HIGHLIGHT));
        // actionMode is null unless usesCab was set before join.
        controller.show(actionMode, false, openState);
        idle();
    }

    protected int contentScrollY() {
        return view.getRootView().findViewById(android.R.id.content).getScrollY();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override public View getView() { return view; }
    /**
     * A new detector on each call; it holds no state.
     */
    @Override public ThemeDetector getThemeDetector() { return new ThemeDetector(); }
    @Override public DorratroContentViewHandler getContentViewHandler() { return pusher; }
    @Override public DorratroPopupWindowHandler getPopupWindowHandler() { return this; }
    @Override public boolean doesViewUsesCABForSelectionActionItems() { return usesCab; }
    @Override public void updateSelectionInCAB(String query) { calls.add("cab " + query); }
    /**
     * Only the new query is recorded, so the old one is not asserted.
     */
    @Override public void updateSelection(String oldQuery, String newQuery) { calls.add("selection " + newQuery); }
    @Override public void dismissSelection() { calls.add("dismiss"); }
    @Override public void onForceDisabled() { calls.add("force disabled"); }

    @Override public Rect getPopupWindowPosition(PopupWindowType type) { return popupRects.get(type); }
    @Override public boolean isPopupWindowShowing(PopupWindowType type) { return showingPopups.contains(type); }
    @Override public void showPopupWindow(PopupWindowType type) { showingPopups.add(type); }
    @Override public void dismissPopupWindow(PopupWindowType type) { showingPopups.remove(type); }
}
