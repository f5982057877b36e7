package com.dorratro;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.CompatibilityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.android.internal.widget.ActionBarContextView;
import com.android.internal.widget.ActionBarView;
import com.dorratro.analytics.AnalyticsTracker;
import com.dorratro.analytics.AnalyticsTrackerEvent;
import com.dorratro.exception.DorratroCallbackHandlerException;
import com.dorratro.exception.DorratroCallbackHandlerExceptionEnum;
import com.dorratro.interfaces.DorratroCallbackHandler;
import com.dorratro.interfaces.DorratroContentViewHandler;
import com.dorratro.interfaces.DorratroPopupWindowHandler;
import com.dorratro.requests.RequestSettings;
import com.dorratro.selection.Selection;
import com.dorratro.theme.ThemeDetector;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * This is a wrapper class for managing Dorratro's sliding bar
 */
public class DorratroResultsViewController implements BarIncomingHandler.Callback,
		DorratroBarService.ServiceStateListener, Application.ActivityLifecycleCallbacks, View.OnAttachStateChangeListener {
	
	/**
	 * Log tag
	 */
	private static final String TAG = "DorratroResultsViewController";
	/**
	 * Padding set in dp
	 */
	public static final int SELECTION_TOP_PADDING = 20;

	/**
	 * Convert dp to pixels
	 * @param dp The desired size in dp to convert to Pixels
	 * @return the converted value in pixels.
	 */
	public static int dpToPixels(float dp, Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// The float result is truncated. For example, 20dp at density 1.5 gives 30px, and 56dp at
		// density 2.0 gives 112px.
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics); 
	}


	/**
	 * Used only as a comparison value and never modified.
	 */
	private static final Rect emptyRect = new Rect();
	private static final String PREFS_NAME = "DORRATRO_DISABLED_STATE";
	
	/**
	* Displays the "Dorratro is disabled" toast, unless the host is the Dorratro app itself.
	* The toast will only be displayed once, as recorded in the shared preferences.
	* 
	* @param context The application context to use for fetching the shared preferences.
	*/
	public static void showDorratroDisabledToast(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
		boolean hasShownDisabledMessage = prefs.getBoolean("com.dorratro.easySearch.disabled", false);
		
		// The flag is written even when the host is com.dorratro, so there the toast is never shown
		// at any time.
		if ( !hasShownDisabledMessage )
		{
			if ( !"com.dorratro".equals(context.getPackageName()) ) {
				RequestSettings settings = new RequestSettings(context);			
				DorratroBarService.showDorratroDisabledToast(context, settings.toBundle());
			}
			
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("com.dorratro.easySearch.disabled", true);
            editor.commit();
		}		
	}
	
	/**
	 * The view which has requested to open the dorratro results container
	 */
	private View mView = null;
	/**
	 * The callback handler which has been implemented from the host application so as to handles the required action dependent on the host application
	 */
	private DorratroCallbackHandler mHandler = null;
	/**
	 * The action bar container which is responsible to show the selected text along with Dorratro and Done button 
	 */
	private View mActionBarContainer = null;
	/**
	 * The split action bar container which is responsible to show the selected text along with Dorratro and Done button on a second row 
	 */
	private View mSplitActionBarContainer = null;
	/**
	 * The action bar context view which is used as the baseview for displaying the Dorratro and done button
	 */
	private ActionBarContextView mActionBarContextView = null;
	/**
	 * The current action mode that is used for showing the selection, Dorratro and done button
	 */
	private ActionMode mActionMode = null;
	/**
	 * The theme of Action bar context view 
	 */
	private ThemeDetector.DorratroTheme mActionBarContextViewTheme = ThemeDetector.DorratroTheme.SBROWSER;
	/**
	 * A reference to the content view handler
	 */
	private DorratroContentViewHandler mContentViewHandler = null;
	/**
	 * A reference to the popup window handler
	 */
	private DorratroPopupWindowHandler mPopupWindowHandler = null;
	/**
	 * Bar states
	 */
	private Rect mBarRect = new Rect();
	/**
	 * NO_GRAVITY means no bar position is known: no padding is reserved, handles are shown and
	 * popups are left alone.
	 */
	private int mBarGravity = Gravity.NO_GRAVITY;

	/**
	 * The DorratroBarService reference from which we can execute the show, hide, contentRect update, etc methods to interact with the DorratroBarService
	 */
	private DorratroBarService mDorratroBarService = null;

	/**
	 * The tutorial message handler callback object which has to be supplied by DorratroTutorialInstance
	 */
	private MessageHandlerCallback mTutorialMessageHandlerCallback = null;
	/**
	 * The request settings which needs to be send to the show method of DorratroBarService
	 */
	private Bundle mRequestSettings = null;
	
	/**
	 * Indicates the current selection to be send to the show method
	 */
	private Selection mSelection = null;
	
	/**
	 * Does the results view garuntee to be added to the its parent container
	 */
	private boolean mIsVisible = false;
	
	/**
	 * The current saved state of the Dorratro results view.
	 * This state is updated by DorratroBarService (through onSaveDorratroBarState) and handed back
	 * to the service when the results view is shown again
	 */
	private Bundle mDorratroResultsContainerState = null;
	
	/**
	 * Determines whether to store the saved state or undo it
	 */
	private boolean mShouldStoreResultsViewState = false;
	/**
	 * The current selection rect
	 */
	private Rect mSelectionRect = new Rect();
	/**
	 * The padding to be applied to the selection rect
	 */
	private int mSelectionPadding = 0;
	/**
	 * The padding to pushed over the content view.
	 */
	private Rect mContentPadding = new Rect();
	
	/**
	 * The theme detector instance type
	 */
	private ThemeDetector mThemeDetector = null;

	/**
	 * Is Tutorial for Dorratro is running currently
	 * 
	 * Note: Host Users cannot overwrite this variable
	 */
	private boolean mIsTutorial = false;

	/**
	 * If set to true Dorratro results view becomes forcedly minimized
	 * 
	 * Note: Host Users cannot overwrite this variable
	 */
	private boolean mIsResultsContainerForciblyMinimized = false;

	/**
	 * This callback runnable is called immediately after Dorratro Results View has been gone for Hide (to remove padding instantly and create a new view after hiding)
	 */
	private Runnable mCallbackOnDorratroHide = null;
	
	
	/**
	 * Prevents registering the attach listener on the CAB view twice. hide(true) resets it so the
	 * next show registers again.
	 */
	private boolean mIsListeningViewOnAttachStateChange = false;
	
	private String mCurrentQuery = null;

	private DorratroResultsViewControllerVisibility mDorratroResultsViewControllerVisibility;

	
	/**
	 * Constructor for receiving a Dorratro command handler
	 */
	public DorratroResultsViewController( DorratroCallbackHandler handler ) throws DorratroCallbackHandlerException {
		// A null handler, view or theme detector throws, so after construction mView, mHandler and
		// mThemeDetector are non-null.
		if ( handler != null ) {
			mHandler = handler;
			mView = mHandler.getView(); // a pre-check to make sure to obtain a view always. If any host user fails to save it then application would crash
			if(mView == null){
				throw new DorratroCallbackHandlerException(DorratroCallbackHandlerExceptionEnum.INVALID_VIEW);
			}
			mThemeDetector = mHandler.getThemeDetector();
			if(mThemeDetector == null){
				throw new DorratroCallbackHandlerException(DorratroCallbackHandlerExceptionEnum.INVALID_THEME_DETECTOR);
			}
			mContentViewHandler = mHandler.getContentViewHandler();
			mPopupWindowHandler = mHandler.getPopupWindowHandler();

			mRequestSettings = new RequestSettings( getContext()).toBundle();

			final View rootView = mView.getRootView();

			// These lookups may all fail here. show() retries the context view through reflection
			// when the CAB is used.
			if(mHandler.doesViewUsesCABForSelectionActionItems()){
				mActionBarContainer = rootView.findViewById( com.android.internal.R.id.action_bar_container );
				mSplitActionBarContainer = rootView.findViewById( com.android.internal.R.id.split_action_bar );
				mActionBarContextView = rootView.findViewById( com.android.internal.R.id.action_context_bar );
			}

			findActivityCABTheme();
			
			// Set DorraTro SERVICE HERE
			final Context context = getContext();
			mDorratroBarService = new DorratroBarService( context );
			mDorratroBarService.setBarIncomingListener( this );
			mDorratroBarService.setServiceStateListener( this );
			mDorratroBarService.connect();

			registerActivityLifecycleCallbacks(context);
			
			// The tutorial is recognised only by this exact activity class name inside the
			// com.dorratro package.
			if ( "DorratroTutorialActivity".equals( context.getClass().getSimpleName() ) && "com.dorratro".equals(context.getPackageName())) {
				mIsTutorial = true;
			}

			// Each layout of the root view resends the maximum container rect to the service.
			rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom,
				                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
					onApplicationWindowSizeChanged();
				}
			});

			DorratroGlobal.IS_ENABLED = DorratroGlobal.isEnabled(context);
		} else {
			throw new DorratroCallbackHandlerException(DorratroCallbackHandlerExceptionEnum.INVALID_CALLBACK_HANDLER);
		}
	}

	private void onApplicationWindowSizeChanged() {
		if ( mDorratroBarService != null && mContentViewHandler != null ) {
			mDorratroBarService.sendContainerRect( mContentViewHandler.getMaxDorratroResultsContainerRect() );
		}
	}
	
	/**
	 * Open the Dorratro results container
	 * @param actionMode the current ActionMode
	 * @param restore Restore the previously saved results view state
	 * @param openState Indicates if the results bar should be opened fullscreen or not
	 */
	public void show( ActionMode actionMode, boolean restore, DorratroBarState openState ) {
		if(mIsResultsContainerForciblyMinimized && restore){
			openState = DorratroBarState.FULL_CLOSE; // a forcibly minimized bar stays minimized when restored
		}
		show(actionMode, restore, false, openState);
	}
	
	/**
	 * Hide the Dorratro Results view
	 * @param shouldDestoryAll Discard the saved state and the bar references
	 * @return (boolean) Did hide process actually happen or not (during minimal period of DorratroBarService)
	 */
	public boolean hide(boolean shouldDestoryAll) {
		boolean isHided = false;
		
		mIsVisible = false;	// setting this value is important not to execute show() when it is disconnecting
		
		// if DorratroBarService is connected then it is active (maximum available period) 
		if ( mDorratroBarService.isConnected() ) {
			isHided = true;	
			// This must be set before calling the service, because the service may report the
			// state to save during its own hide.
			mShouldStoreResultsViewState = !shouldDestoryAll; 
			boolean success = mDorratroBarService.hide( !shouldDestoryAll );
			if ( !success ) { isHided = false; }
		}
		
		hideDorratroPaddingView();

		// Besides dropping the bar position, this detaches from the CAB so that attach events stop
		// reaching the service.
		if ( shouldDestoryAll ) {
			mActionMode = null;
			// All Unused references should be discarded in order to release memory
			mBarRect.setEmpty();
			mBarGravity = Gravity.NO_GRAVITY;
			
			if( mActionBarContextView != null ){
				mActionBarContextView.removeOnAttachStateChangeListener(this);
			}
			mIsListeningViewOnAttachStateChange = false;
		}
		
		return isHided;
	}
	
	/**
	 * This method only resets the selection and these values are only used through show()
	 * It should be called when selection changed or cab is closed
	 */
	public void resetSelection(){
		mSelection = null;
		mShouldStoreResultsViewState = false;
		mDorratroResultsContainerState = null;
		mActionMode = null;
		// All Unused references should be discarded in order to release memory
		mBarRect.setEmpty();
		mBarGravity = Gravity.NO_GRAVITY;
	}
	
	/**
	 * Is Dorratro Results View fully or partially visible
	 * @return (boolean) Value indiating whether the Dorratro results view is available for further interaction or not
	 */
	public boolean isVisible(){
		return mIsVisible;
	}
	
	/**
	 * Searching the respective query with it's modifiers (like full web or Full HL only)
	 * 
	 * @param selection Selection instance
	 */
	public void doDorratroSearch(Selection selection) {
		// The selection is stored even when hidden, so a later show() uses it. The search itself
		// runs only while visible, and only for a selection.
		mSelection = selection;
		if ( mIsVisible && mSelection != null ) {
			mDorratroBarService.doSearch(mSelection);
			mCurrentQuery = mSelection.getHl();
		}

		// A search that is not restoring starts from an empty container state.
		if ( !mShouldStoreResultsViewState ) {
			mDorratroResultsContainerState = null;
		}
		
		// Only highlight-mode selections are counted as a search.
		if ( selection != null && Selection.Mode.HIGHLIGHT == selection.getMode() ) {
			AnalyticsTracker.logEvent(getContext(), AnalyticsTrackerEvent.DORRATRO_SEARCH);	
		}		
	}
	
	/**
	 * Get the height of the Action Bar
	 *
	 * @return (int) the height of the Action bar
	 */
	public int getActionBarHeight(){
		// 56dp is only the fallback. It is replaced by the container height, then the context
		// view's content height, then the theme's actionBarSize. Whichever value is used is scaled
		// at the end.
		int actionBarHeight = dpToPixels(56, getContext()); // default height of CAB (By Google DPI Standards)

		if ( mActionBarContainer != null ) {
			actionBarHeight = mActionBarContainer.getHeight();

		}else if(mActionBarContextView != null){
			actionBarHeight = mActionBarContextView.getContentHeight();

		}else{
			final Context context = getContext();

			TypedValue heightValue = new TypedValue();
			context.getTheme().resolveAttribute( android.R.attr.actionBarSize , heightValue, true);

			actionBarHeight = TypedValue.complexToDimensionPixelSize(heightValue.data, context.getResources().getDisplayMetrics());
		}

		actionBarHeight = (int) ( actionBarHeight * getScalingFactor() );

		return actionBarHeight;
	}

	/**
	 * Get the top of the Action Bar including the status bar's height
	 *
	 * @return (int) the top of the Action Bar
	 */
	public int getActionBarTop(){
		int actionBarTop = 0;

		// For an Activity, this is the top of the visible display frame, which is below the status
		// bar. Otherwise it is the CAB's on-screen y, and 0 when no CAB is used or found.
		if(getContext() instanceof Activity == true){
			Rect proposedScreenRect = new Rect();
			Window window = ((Activity) getContext()).getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(proposedScreenRect);
			actionBarTop = proposedScreenRect.top;

		}else if(mHandler.doesViewUsesCABForSelectionActionItems()){
			int [] actionBarViewLocation = new int[2];

			if(mActionBarContainer != null){
				mActionBarContainer.getLocationOnScreen( actionBarViewLocation );
				actionBarTop = actionBarViewLocation[1];

			}else if(mActionBarContextView != null){
				mActionBarContextView.getLocationOnScreen( actionBarViewLocation );
				actionBarTop = actionBarViewLocation[1];
			}
		}

		actionBarTop = (int) ( actionBarTop * getScalingFactor() );

		return actionBarTop;
	}

	/**
	 * Get the height of the split Action Bar
	 *
	 * @return (int) the height of the split Action bar
	 */
	public int getSplitActionBarHeight(){
		int splitActionBarHeight = 0;

		if ( mSplitActionBarContainer != null ) {
			splitActionBarHeight = mSplitActionBarContainer.getHeight();
		}

		splitActionBarHeight = (int) ( splitActionBarHeight * getScalingFactor() );

		return splitActionBarHeight;
	}


	/**
	 * Get the size of the Screen
	 * @return the Screen's size as a rect
	 */
	public Rect getScreenSize() {
		final WindowManager wm = (WindowManager) getContext().getSystemService( Context.WINDOW_SERVICE );
	    Display display = wm.getDefaultDisplay();
	    DisplayMetrics metrics = new DisplayMetrics();
	    display.getMetrics(metrics);

	    float scalingFactor = getScalingFactor();
	    return new Rect( 0, 0, (int) ( metrics.widthPixels * scalingFactor ), (int) ( metrics.heightPixels * scalingFactor ) );
	}


	/**
	 * Sets the selection rect, scaled through CompatibilityMode, and the padding applied to it.
	 * @param rect The selection rect
	 */
	public void setSelectionRect(Rect rect) {
		// The rect is copied and then scaled, so the caller's rect is left unchanged.
		mSelectionRect.set(rect);
		mSelectionRect.scale(getScalingFactor());
        mSelectionPadding = dpToPixels(SELECTION_TOP_PADDING, getContext());
	}

	/**
	 * Get the padding taken by the Dorratro bar, depending on its gravity
	 *
	 * @return the padding rect, empty if the bar is neither at the top nor at the right
	 */
	public Rect getBarPadding() {
		// A right-hand bar reserves its width on the right, starting at its top edge. A top bar
		// reserves the space down to its bottom edge.
		if (mBarGravity == Gravity.TOP) {
			return new Rect(0, mBarRect.bottom, 0, 0);
		} else if (mBarGravity == Gravity.RIGHT) {
			return new Rect(0, mBarRect.top, mBarRect.width(), 0);
		} else {
			return new Rect();
		}
	}
	
	/**
	 * Apply padding to selection so that the Dorratro bar does not occlude the selection itself
	 * @param frame The rect defining the area drawn by the Dorratro Container bar
	 * @param gravity The gravity of the Dorratro Container bar
	 */
	public void makeSelectionVisible(Rect frame, int gravity) {
		// Bar updates that arrive while hidden are ignored, so mBarRect and mBarGravity keep their
		// previous values.
		if ( !mIsVisible ) return;

		this.mBarRect = frame;
		this.mBarGravity = gravity;

		if(mContentViewHandler != null) {
			final Rect contentViewRect = mContentViewHandler.getViewRectWithoutOffset();

			if (gravity == Gravity.TOP) {
				// The 100dp margin means a top bar that covers nearly the whole content view
				// pushes nothing and leaves the current padding as it is.
				if (frame.bottom > (contentViewRect.bottom - dpToPixels(100, getContext()))) {
					// A bar reaching close to the bottom of the content view is ignored
				}
				else if ((frame.bottom + mSelectionPadding) > mSelectionRect.top) {
					Rect contentPadding = new Rect();
					// For example, with frame.bottom 200, a padding of 40 and a selection top of
					// 180, the content is pushed down by 200 + 40 - 180 = 60.
					contentPadding.top = frame.bottom + mSelectionPadding - mSelectionRect.top;
					// When the gap between the selection and the top of the content view is
					// smaller than the padding, the push is the bar's overlap with the content
					// view instead. For example, with a content top of 160 the push is 200 - 160 =
					// 40.
					if (mSelectionPadding > (mSelectionRect.top - contentViewRect.top)) {
						contentPadding.top = frame.bottom - contentViewRect.top;
					}
					// The content view is pushed only when the padding actually changes, because
					// this runs on every bar rect change.
					if (!mContentPadding.equals(contentPadding)) {
						mContentPadding.set(contentPadding);
						// The pushed value is divided by the scaling factor to undo the scale
						// applied to the selection rect in setSelectionRect().
						mContentViewHandler.pushContentView(0, (int) (contentPadding.top / getScalingFactor()));
					}
				}
				else if (!mContentPadding.equals(emptyRect)) {
					mContentPadding.setEmpty();
					mContentViewHandler.pushContentView(0, 0);
				}
			}
			else if (gravity == Gravity.RIGHT) {
				// A right bar wider than the content view minus 100dp leaves the current padding
				// untouched.
				if (frame.width() > (contentViewRect.width() - dpToPixels(100, getContext()))) {
					// A bar nearly as wide as the content view is ignored
				}
				else if ((frame.left - mSelectionPadding) < mSelectionRect.right) {
					Rect contentPadding = new Rect();
					// For example, with a selection right of 700, frame.left of 720 and a padding
					// of 40, the overlap is 700 - 680 = 20. It is pushed as a negative x, which
					// moves the content left.
					contentPadding.right = mSelectionRect.right - (frame.left - mSelectionPadding);
					if (mSelectionPadding > (contentViewRect.right - mSelectionRect.right)) {
						contentPadding.right = contentViewRect.right - frame.left;
					}
					if (!mContentPadding.equals(contentPadding)) {
						mContentPadding.set(contentPadding);
						mContentViewHandler.pushContentView((int) -(contentPadding.right / getScalingFactor()), 0);
					}
				} else if (!mContentPadding.equals(emptyRect)) {
					mContentPadding.setEmpty();
					mContentViewHandler.pushContentView(0, 0);
				}
			}
		}

		// Every popup type is re-evaluated against the new bar rect once the padding has been
		// applied.
		for(int i=0; i<DorratroPopupWindowHandler.PopupWindowType.values().length; i++){
			updatePopupWindowVisibility( DorratroPopupWindowHandler.PopupWindowType.values()[i] );
		}
	}

	
	/**
	 * Function that is used for playing the DORRATROApp sound
	 */
	public void playDorratroSound() {
		// The service is connected on demand before playing the sound.
		if ( !mDorratroBarService.isConnected() ) {
			mDorratroBarService.connect();
		}
		
		mDorratroBarService.playDorratroSound();
	}
	
	/**
	 * Asks the Dorratro bar service to display the edit query window below the action bar
	 */
	public void showEditQueryWindow(){
		if(mHandler.doesViewUsesCABForSelectionActionItems()){
			mDorratroBarService.showEditQueryWindow(mView.getWindowToken(), getActionBarHeight());
		}
	}
	
	/**
	 * Is Dorratro Results view covering the selection handles
	 * 
	 * @param handlesRect The handles rect
	 * @return True if Dorratro Results view is NOT covering the selection handles, false otherwise.
	 */
	public boolean shouldShowSelectionHandles(Rect handlesRect) {
		// A null rect, or a bar with no TOP or RIGHT gravity, always allows the handles.
		if ( handlesRect != null ) {
			if ( mBarGravity == Gravity.TOP ) {
				return (handlesRect.top > mBarRect.bottom);
			} else if ( mBarGravity == Gravity.RIGHT ) {
				return (handlesRect.right < mBarRect.left);
			}
		}
		return true;
	}
	
	/**
	 * Analytics: Track a page load
	 * @param data Page load data
	 */
	public void trackPageLoad(Map<String, String> data) {
		Context context = getContext();
		AnalyticsTracker.logEvent(context, AnalyticsTrackerEvent.WEBVIEW_PAGE_LOADED, data);
	}
	
	/**
	 * Analytics: Track text copy
	 */
	public void trackCopyText() {
		Context context = getContext();
		AnalyticsTracker.logEvent(context, AnalyticsTrackerEvent.COPY);
	}

	/**
	 * Analytics: Track text translation
	 */
	public void trackTranslateText() {
		Context context = getContext();
		AnalyticsTracker.logEvent(context, AnalyticsTrackerEvent.TRANSLATE);
	}

	/**
	 * Analytics: Track text web search
	 */
	public void trackWebSearch() {
		Context context = getContext();
		AnalyticsTracker.logEvent(context, AnalyticsTrackerEvent.WEB_SEARCH);
	}

	/**
	 * Analytics: Track text selection
	 */
	public void trackSelectText() {
		Context context = getContext();
		AnalyticsTracker.logEvent(context, AnalyticsTrackerEvent.SELECT_TEXT);
	}
	
	public void notifyEnableDisable(boolean shouldEnable) {
		// Disabling tears down a visible bar, including its saved state, before the global flag
		// changes.
		if ( !shouldEnable ) {
			if (mIsVisible ) {
				hide(true);
			}
		}
		
	    DorratroGlobal.setSystemDisabled(getContext(), !shouldEnable);
	}
	
	/**
	 * Performs the necessary visibility changes to the popup window if needed.<br>
	 * <b>Rules for Decision:</b><br>
	 * A showing window will be dismissed if it reaches the Dorratro results view.<br>
	 * The same logic is reversed while showing<br>
	 * 
	 * @param popupWindowType the popupwindow type
	 */
	public void updatePopupWindowVisibility(DorratroPopupWindowHandler.PopupWindowType popupWindowType) {		
		// Without a popup handler, or without a known position for this type, popups are left
		// alone.
		if ( mPopupWindowHandler == null ) return;

		Rect popupRect = mPopupWindowHandler.getPopupWindowPosition(popupWindowType);

		if ( popupRect == null ) {
			return;
		}

		// Dismissing uses <= and >= while showing uses > and <, so exactly one of the two can
		// apply for a given rect. With NO_GRAVITY, nothing changes.
		if ( mPopupWindowHandler.isPopupWindowShowing(popupWindowType) == true ) {				
			if ( mBarGravity == Gravity.TOP) { // if Dorratro bar is at the top						
				if ( popupRect.top <= mBarRect.bottom ) {
					mPopupWindowHandler.dismissPopupWindow(popupWindowType);
				}
			} else if ( mBarGravity == Gravity.RIGHT ){ // if Dorratro bar is at the right
				if ( popupRect.right >= mBarRect.left ) {
					mPopupWindowHandler.dismissPopupWindow(popupWindowType);
				}
			}
		} else {
			if (mBarGravity == Gravity.TOP){
				if ( popupRect.top > mBarRect.bottom ) {
					mPopupWindowHandler.showPopupWindow(popupWindowType);
				}
			} else if ( mBarGravity == Gravity.RIGHT ){
				if ( popupRect.right < mBarRect.left ) {
					mPopupWindowHandler.showPopupWindow(popupWindowType);
				}				
			}		
		}
	}

	
	public boolean enableDoneInActionBarContextView(View view,boolean isEnabled){
		if(view != null	&& mHandler.doesViewUsesCABForSelectionActionItems()){
            final View rootView = view.getRootView();

            View actionModeContainer = rootView.findViewById(com.android.internal.R.id.action_bar_container);
            
            View actionBarContextView = null;
            if(actionModeContainer != null){
            	actionBarContextView =  actionModeContainer.findViewById( com.android.internal.R.id.action_context_bar );
            }else{
            	actionBarContextView =  rootView.findViewById( 16909141 );
            }
            if(actionBarContextView != null){
				// The done button is taken to be the second child. This returns true only when
				// that child exists and was updated.
				View doneView = ((ViewGroup)actionBarContextView).getChildAt(1);
				if(doneView != null){
					doneView.setEnabled(isEnabled);
					return true;
				}
			}
		}
		return false;		
	}

	
	/**
	 * Sets the tutorial message handler callback.<br>
	 * 
	 * @param messageHandlerCallback The messageHandlerCallback
	 * @see MessageHandlerCallback
	 *
	 */
	public void setTutorialMessageHandlerCallback(MessageHandlerCallback messageHandlerCallback) {
		mTutorialMessageHandlerCallback = messageHandlerCallback;
	}

	/**
	 * Used to reload the results view with the given state
	 * <i>CAUTION: only a com.dorratro.view.bar.ActionBarViewState is accepted, any other serializable object is rejected</i>
	 * @param stateInfo The Dorratro results container state
	 */
	public void setResultsViewState(Serializable stateInfo) {
		// The class name must match exactly, so subclasses are rejected too. The state is stored
		// under the key the service reads back.
		if(stateInfo != null && stateInfo.getClass().getName().equals("com.dorratro.view.bar.ActionBarViewState")){
			Bundle state = new Bundle();
		    state.putSerializable("barViewState", stateInfo);
			mDorratroResultsContainerState = state;

			// this method is used only to reload the results view.
			mShouldStoreResultsViewState = true;
		}else{
			Log.e(TAG, "invalid state "+stateInfo);
		}
	}

	/**
	 * @return mHandler
	 */
	public DorratroCallbackHandler getHandler() {
		return mHandler;
	}

	/**
	 * @param mHandler to set
	 */
	public void setHandler(DorratroCallbackHandler mHandler) {
		this.mHandler = mHandler;
	}

	/**
	 * @param mContentViewHandler to set
	 */
	public void setContentViewHandler(DorratroContentViewHandler mContentViewHandler) {
		this.mContentViewHandler = mContentViewHandler;
	}

	/**
	 * @return mBarRect
	 */
	public Rect getBarRect() {
		return mBarRect;
	}

	/**
	 * @return mBarGravity
	 */
	public int getBarGravity() {
		return mBarGravity;
	}

	/**
	 * Subroutine for <b>show(actionMode, restore, openState)</b>.
	 * If the results view is visible it is hidden first and shown again once the bar reports it is hiding.
	 */
	private void show( final ActionMode actionMode, final boolean restore, final boolean shouldForceToCreate, final DorratroBarState openState ) {
		// The public show() always passes false for shouldForceToCreate, so a restore request
		// while visible is ignored.
		if ( (mIsVisible && restore) && !shouldForceToCreate) {
			return;
		}
		// Nothing is shown until doDorratroSearch() has stored a selection. resetSelection() clears
		// it again.
		if( mSelection == null ) return ;

		if(mHandler.doesViewUsesCABForSelectionActionItems() && actionMode == null){
			return;
		}

		// The CAB view may not have been found yet, so look it up through reflection
		if(mHandler.doesViewUsesCABForSelectionActionItems() && mActionBarContextView == null) {
			ActionBarContextView actionBarContextView = getActionBarContextView();
			if(actionBarContextView != null) {
				mActionBarContextView = actionBarContextView;
			} else {
				Log.e(TAG, "Could not find the CAB view that's why cannot show the results");
				return;
			}
		}

		findActivityCABTheme();

		// hide(true) returns true only when the service was connected and accepted the hide. In
		// that case the new container must wait until the bar reports it is hiding, so the show is
		// parked in mCallbackOnDorratroHide and run from onBarIsHidding. Otherwise it is shown at
		// once.
		if ( mIsVisible == true && hide(true) == true ) {
			// There might be a minimal timing delay in hiding it from the DorratroBarService, which is difficult to determine
			mCallbackOnDorratroHide = new Runnable() {
				@Override
				public void run() {
					showDorratroResultsContainer(actionMode, restore, openState);
					mCallbackOnDorratroHide = null;
				}
			};
		} else {
			showDorratroResultsContainer(actionMode, restore, openState);
		}
	}

	private ActionBarContextView getActionBarContextView(){
		ActionBarContextView actionBarContextView = null;
		View view = mView.getRootView();
		if ( view != null ) {
			try {
				// Three sources are tried in order: the root view's private mActionModeView, the
				// context bar's id, then the ActionBarView's private mContextView. Any exception is logged
				// and whatever was found so far is returned.
				Field actionModeViewField = view.getClass().getDeclaredField("mActionModeView");
				// set the private field accessible
				actionModeViewField.setAccessible(true);
				actionBarContextView = (ActionBarContextView) actionModeViewField.get(view);
				// Access is reset after each read.
				actionModeViewField.setAccessible(false);

				if(actionBarContextView == null) {
					actionBarContextView = view.findViewById(com.android.internal.R.id.action_context_bar);
				}

				if(actionBarContextView == null) {
					ActionBarView actionBarView = view.findViewById(com.android.internal.R.id.action_bar);
					if(actionBarView != null) {
						actionModeViewField = actionBarView.getClass().getDeclaredField("mContextView");
						actionModeViewField.setAccessible(true);
						actionBarContextView = (ActionBarContextView) actionModeViewField.get(actionBarView);
						actionModeViewField.setAccessible(false);
					}
				}

			} catch (Exception e) {
				Log.e(TAG, "failed to retreive the cab's view", e);
			}
		}

		return actionBarContextView;
	}

	private void showDorratroResultsContainer( final ActionMode actionMode, boolean restore, DorratroBarState openState ) {
		mIsVisible = true;
		mActionMode = actionMode;

        try {
            // The fullscreen flag is rewritten into the shared settings bundle on every show,
            // since the window flags may change.
            mRequestSettings.putBoolean( "fullscreen", getIsFullscreen() );
            if ( !mDorratroBarService.isConnected() ) {
                mDorratroBarService.connect();
            }

			if(!mIsListeningViewOnAttachStateChange){ // making sure not to re-setup this listener
				if(mActionBarContextView != null){
					mActionBarContextView.addOnAttachStateChangeListener(this);
					mIsListeningViewOnAttachStateChange = true;
				}
			}

            Rect maxDorratroResultsContainerRect = null;
            if(mContentViewHandler != null) {
                maxDorratroResultsContainerRect = mContentViewHandler.getMaxDorratroResultsContainerRect();
            }

            // The computed rect is used when there is no content view handler or it returns null.
            if(maxDorratroResultsContainerRect == null) {
                maxDorratroResultsContainerRect = getMaxDorratroResContainerRect();
            }

            mDorratroBarService.show(mView.getWindowToken(), mSelection,
                    mRequestSettings, maxDorratroResultsContainerRect,
                    getWindowPaddingRect(), mActionBarContextViewTheme,
                    openState, restore || mIsTutorial ? mDorratroResultsContainerState : null, true);

            // From here on, states reported by the service are stored until a hide(true) or
            // resetSelection().
            mShouldStoreResultsViewState = true; // keep the states saved by the service while the results view is shown
            
            if(restore){
            	makeSelectionVisible(mBarRect, mBarGravity);
            }

			// On restore the CAB is updated to the last known query, which may have been rewritten
			// by the service. Otherwise the selection's text becomes the current query.
			if(mCurrentQuery != null && restore){
				mHandler.updateSelectionInCAB(mCurrentQuery);

			}else{
				mCurrentQuery = mSelection.getHl();
			}

			// Remembered so that a later restore through the public show() keeps the bar fully
			// closed.
			mIsResultsContainerForciblyMinimized = DorratroBarState.FULL_CLOSE == openState;

        } catch ( ActivityNotFoundException e ) {
            mIsVisible = false;
        }
	}
	
	private boolean getIsFullscreen() {
		boolean isFullscreen = false;

		if (mView != null) {
			Context context = getContext();
			if (context instanceof Activity) {
				Window window = ((Activity) context).getWindow();
				WindowManager.LayoutParams attrs = window.getAttributes();		
				if (attrs != null) {
					isFullscreen = (attrs.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
				}
			} 
		}
		
		return isFullscreen;
	}

	private Rect getWindowPaddingRect(){
		final Rect windowPaddingRect = new Rect();

		windowPaddingRect.top = getActionBarTop();

		return windowPaddingRect;
	}

	
	/**
	 * This method calculates the Maximum T->Bottom Rect
	 * It is used for getting maximum Dorratro Rect when Dorratro Results View is yet to be created
	 * @return Maximum T->Bottom Rect of DorratroResultsView Container Bar
	 */
	public Rect getMaxDorratroResContainerRect(){
		final Rect maxContainerRect = getScreenSize();

		int cabHeight = mHandler.doesViewUsesCABForSelectionActionItems() ? getActionBarHeight() : 0;

		int notificationBarHeight = getActionBarTop();

		int splitBarHeight = mHandler.doesViewUsesCABForSelectionActionItems() ? getSplitActionBarHeight() : 0;

		int totalTopBarsHeight = cabHeight + notificationBarHeight;
		// The top is the larger of the bars' total height and the screen top, which is always 0
		// here. For example, a 1080x1920 screen with a 112px CAB, a top of 50 and no split bar
		// gives (0, 162, 1080, 1920).
		int topCoordinate = totalTopBarsHeight > maxContainerRect.top ? totalTopBarsHeight : maxContainerRect.top;
		maxContainerRect.set( maxContainerRect.left, topCoordinate, maxContainerRect.right, maxContainerRect.bottom - splitBarHeight );

		return maxContainerRect;
	}

	/**
	 * Hide the padding that was applied to the window so that the Dorratro bar doesn't hide the selection
	 */
	private void hideDorratroPaddingView() {
		if ( mContentViewHandler != null ) {
			// This is to reset content padding, if required a forced padding can be added when any method is called later for padding
			mContentViewHandler.pushContentView( 0, 0 );
		}

		mContentPadding.setEmpty();
	}


	/**
	 * Method fetches the action bar theme for the view through the theme detector
	 */
	private void findActivityCABTheme() {
		if(mView != null && mThemeDetector != null){
			mActionBarContextViewTheme = mThemeDetector.getActionBarTheme(mView);
		}			
	}

	/**
	 * Gets the scale factor needed for compatibility mode
	 * @return The scaling factor
	 */
	private float getScalingFactor() {
		// Scaling applies only when compatibility info reports that the screen is not supported;
		// otherwise coordinates pass through unchanged.
		if ( !getContext().getResources().getCompatibilityInfo().supportsScreen() ) {
			return CompatibilityInfo.computeCompatibleScaling( getContext().getResources().getDisplayMetrics(), getContext().getResources().getDisplayMetrics() );		
		}
		return 1.0f;
	}
	/**
	 * Get the Application, where the context object provided is either a Activity
     * or returns the Context itself if it happens to be a Application 
	 * @param context Activity or Application context
	 * @return the Application, or null if none could be found
	 */
	private Application getApplication(Context context){
		Application application= null;
		if(context instanceof Activity){
			Activity activity = (Activity)context;
			application = activity.getApplication();
		}
		else if(context instanceof Application){
			application = (Application)context;
		}
		return application;
	}
	
	/**
	 * Register interest in activity callback (onResume)
	 * @param context Activity context
	 */
	private void registerActivityLifecycleCallbacks(Context context) {
		Application application = getApplication(context);

		if(application != null) {
			application.registerActivityLifecycleCallbacks(this);
		}
	}

	/**
	 * Unregister interest in activity callback (onResume)
	 * @param context Activity context
	 */
	private void unregisterActivityLifecycleCallbacks(Context context){
		Application application = getApplication(context);

		if(application != null) {
			application.unregisterActivityLifecycleCallbacks(this);
		}
	}

	/**
	 * Returns null only when mView is null, which the constructor rules out. The host view's own
	 * context is the Activity; the root view's is the window's DecorContext.
	 */
	private Context getContext() {
		if (mView != null) {
			return mView.getContext();
		}
		return null;
	}
	
	public interface DorratroResultsViewControllerVisibility {
		public void setVisibility(int visibility);
	}
	
	public void setDorratroResultsViewControllerVisibility(DorratroResultsViewControllerVisibility dorratroResultsViewControllerVisibilityInstance){
		mDorratroResultsViewControllerVisibility = dorratroResultsViewControllerVisibilityInstance;
	}

	public ActionMode getActionMode() {
		return mActionMode;
	}

	public ActionBarContextView getContextualActionBarView() {
		return mActionBarContextView;
	}

	public boolean sendMessage(int sendableMessageToBarService) {
		return mDorratroBarService.sendMessage(sendableMessageToBarService);
	}
	
	/* BarIncomingHandler.Callback callback */
	@Override
	public void onBarHidden() {
		mHandler.dismissSelection();
	}

	@Override
	public void onBarIsHidding() {
		hideDorratroPaddingView();
		// This runs after the padding has been reset, so a show parked by show() starts from
		// unpushed content. The runnable clears itself, so it fires only once.
		if(mCallbackOnDorratroHide != null){
			mCallbackOnDorratroHide.run();
		}
	}

	@Override
	public void onBarAnimationFinished() {
	}
	
	@Override
	public void onBarRectChanged(Rect frame, int gravity) {
		makeSelectionVisible(frame, gravity);
	}

	@Override
	public void onBarVisibilityChanged(int visibility) {
		if ( mDorratroResultsViewControllerVisibility != null )
			mDorratroResultsViewControllerVisibility.setVisibility(visibility);
	}

	@Override
	public void onBarMessage(Message msg) {
		/* Handle tutorial messages */
		Bundle data = msg.getData();		
		boolean isTutorialMessage = data.getBoolean("com.dorratro.isTutorialMessage", false);
		
		// Tutorial messages are forwarded only inside the tutorial and once a callback has been
		// set; all others are dropped.
		if ( isTutorialMessage && mIsTutorial && mTutorialMessageHandlerCallback != null ) {
			mTutorialMessageHandlerCallback.handleMessage(msg);
		}
	}

	@Override
	public void onDorratroDisabled(boolean forceDisabled) {
        final Context context = getContext();
		// Only a forced disable is stored and reported to the host.
		if ( forceDisabled ) {
			DorratroGlobal.setForceDisabled(context);
			mHandler.onForceDisabled();
		}
	}


	@Override
	public void onQueryRewritten(String originalQuery, String newQuery) {
		mCurrentQuery = newQuery;

		mHandler.updateSelection(originalQuery, newQuery);
	}
	
	@Override
	public void onQueryChanged(String newQuery) {
		mCurrentQuery = newQuery;
		mHandler.updateSelectionInCAB(newQuery);
	}

	@Override
	public void onSaveDorratroBarState(Bundle state) {
		// Saved bar state is kept only while mShouldStoreResultsViewState is set. hide(true)
		// clears that flag first, so the state the service reports while tearing down is dropped.
		// hide(false) keeps it for a later restore.
		mDorratroResultsContainerState = (mShouldStoreResultsViewState == true) ? state : null;
	}

	public void connectToDorratroBarService() {
		mDorratroBarService.connect();
	}

	/* Activity callbacks */

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

	}

	@Override
	public void onActivityStarted(Activity activity) {

	}

	@Override
	public void onActivityResumed(Activity activity) {
		// The enabled flag is refreshed on every resumed activity, since it may have changed while
		// the activity was away.
		DorratroGlobal.IS_ENABLED = DorratroGlobal.isEnabled(activity);
	}

	@Override
	public void onActivityPaused(Activity activity) {

	}

	@Override
	public void onActivityStopped(Activity activity) {

	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		if ( mDorratroBarService != null ) {
			// Several activities may report their destruction,
			// therefore ensure we should disconnect only when getContext() matches activity  
			if ( activity == getContext() ) {
				mDorratroBarService.disconnect();
				unregisterActivityLifecycleCallbacks(activity);
			}
		}
	}

	/**
	 * When the cab is attached to a window, its window token is sent to the dorratro bar service
	 * @param v the cab's view
     */
	@Override
	public void onViewAttachedToWindow(View v) {
		// Each time the CAB attaches, its window token is handed to the service.
		mDorratroBarService.sendCabWindowToken(v.getWindowToken(), true);
	}


	@Override
	public void onViewDetachedFromWindow(View v) {

	}

	@Override
	public void onServiceConnected() {
		
	}

	@Override
	public void onServiceDisconnected() {
		// A lost connection counts as hidden, and any content push is undone.
		mIsVisible = false;
		hideDorratroPaddingView();
	}

	@Override
	public void onUserAgreementNotAccepted() {
		mIsVisible = false;
	}
}
