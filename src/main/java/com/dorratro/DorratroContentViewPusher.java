package com.dorratro;

import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import com.dorratro.interfaces.DorratroContentViewHandler;

public class DorratroContentViewPusher implements DorratroContentViewHandler{
	
	private FrameLayout mParentContentView = null;
	private DorratroResultsViewController mDorratroResultsViewController = null;
	/**
	 * Any view in the window reaches the same content frame; it is taken to be a FrameLayout.
	 */
	public DorratroContentViewPusher(View selectionView) {
		//find the window's content view
		View rootView = selectionView.getRootView();
    	mParentContentView = rootView.findViewById(android.R.id.content);
	}
	
	/**
	 * Scrolls the content frame's children, so a positive offsetY moves them down and a negative
	 * paddingX moves them left.
	 */
	public void pushContentView(int paddingX, int offsetY)
	{
		mParentContentView.scrollTo(-paddingX, -offsetY);
	}		
	
	/**
	 * The frame's rect in its window, which scrolling its children leaves alone.
	 */
	public Rect getViewRectWithoutOffset()
	{
		int[] location = new int[2];
		mParentContentView.getLocationInWindow(location);
		return new Rect(location[0], location[1], location[0] + mParentContentView.getWidth(),
				location[1] + mParentContentView.getHeight());
	}

	@Override
	public Rect getMaxDorratroResultsContainerRect() {
		// Null until setDorratroResultsViewController supplies a controller.
		return ((mDorratroResultsViewController != null) ? 
				mDorratroResultsViewController.getMaxDorratroResContainerRect() : null); 
	}
	
	public void setDorratroResultsViewController(
			DorratroResultsViewController dorratroResultsViewController){
		mDorratroResultsViewController = dorratroResultsViewController;
	}


}
