package com.dorratro;

import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import com.dorratro.interfaces.DorratroContentViewHandler;

public class DorratroContentViewPusher implements DorratroContentViewHandler{
	
	private FrameLayout mParentContentView = null;
	private DorratroResultsViewController mDorratroResultsViewController = null;
	/**
	 * Any view in the window reaches the same content frame; the cast assumes it is a FrameLayout.
	 */
	public DorratroContentViewPusher(View selectionView) {
		//find the window's content view
		View rootView = selectionView.getRootView();
    	mParentContentView = (FrameLayout)rootView.findViewById(android.R.id.content);
	}
	
	public void pushContentView(int paddingX, int offsetY)
	{
		mParentContentView.setContentOffset(paddingX,offsetY);
	}		
	
	public Rect getViewRectWithoutOffset()
	{
		return mParentContentView.getWindowRectWithoutOffset();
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
