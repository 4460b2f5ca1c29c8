package com.google.android.material.bottomsheet;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.lang.ref.WeakReference;

/**
 * Stand-in for Material's bottom sheet behavior, with just the members that app.sheet reaches:
 * the sheet's view and its state.
 */
public class BottomSheetBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

    public WeakReference<V> viewRef;

    public int state;
}
