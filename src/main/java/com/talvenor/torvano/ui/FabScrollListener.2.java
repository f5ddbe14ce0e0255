package com.talvenor.torvano.ui;

import android.view.View;
import android.widget.AbsListView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Shows the button only while the first row is the topmost visible one; any change of scroll state
 * shows it again.
 */
public final class FabScrollListener implements AbsListView.OnScrollListener {

  public final FloatingActionButton button;

  public FabScrollListener( FloatingActionButton button ) {
    this.button = button;
  }

  @Override
  public void onScrollStateChanged( AbsListView view, int scrollState ) {
    button.setVisibility( View.VISIBLE );    
  }

  @Override
  public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount ) {
    button.setVisibility( ( firstVisibleItem == 0 ) ? View.VISIBLE : View.INVISIBLE );    
  }

}
