/*
 * Declares two setters, each taking one view to be used as an empty view.
 */
package com.ixnonex.android.libr.pullrefresh;

import android.view.View;

public interface EmptyViewMethodAccessor {

	public void setEmptyView(View emptyView);

	public void setEmptyViewInternal(View emptyView);
}
