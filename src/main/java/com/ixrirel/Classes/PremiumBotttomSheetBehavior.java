/*
 * Bottom sheet behavior whose drag, touch and nested-scroll handling can be turned off at runtime
 * through setLocked. Each overridden callback checks the shared locked flag before doing anything.
 * While the flag is set, the boolean callbacks return false without reaching BottomSheetBehavior
 * and the void callbacks do nothing, so the sheet stays where it is. While it is clear, these
 * calls pass straight to the superclass.
 */
package com.ixrirel.Classes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * A {@link BottomSheetBehavior} whose touch and nested scroll handling can be switched off.
 * While {@link PremiumBotttomSheetBehavior#locked} is set, these events are not passed on
 * to the default behavior.
 *
 * @param <V>
 */
public class PremiumBotttomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    private boolean locked = false;

    public PremiumBotttomSheetBehavior() {
        super();
    }

    // constructor used for XML inflation
    public PremiumBotttomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild, View target, int nestedScrollAxes, int type) {
        // Returning false here tells CoordinatorLayout that this behavior does not take part in
        // the nested scroll, so it is not sent the later scroll events of that gesture. The
        // short-circuit means super is not consulted at all while locked.
        return !locked && super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes, type);

    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, V child, View target, int type) {
        // While locked, the superclass does not get the end-of-scroll call that it would otherwise
        // use to settle the sheet.
        if (!locked) {
            super.onStopNestedScroll(coordinatorLayout, child, target, type);
        }
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout coordinatorLayout, V child, MotionEvent event) {
        // Returning false while locked means the sheet does not react to the drag.
        return !locked && super.onTouchEvent(coordinatorLayout, child, event);
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        // Not intercepting while locked leaves the touch stream to the sheet's child views.
        return !locked && super.onInterceptTouchEvent(parent, child, event);
    }

    @Override
    public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout, V child, View target, float velocityX, float velocityY) {
        return !locked && super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dx, int dy, int[] consumed, int type) {
        // While locked, the consumed array is left untouched, so the scrolling child keeps the
        // whole dy for itself instead of the sheet moving.
        if (!locked) {
            super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
        }
    }

    /**
     * Takes effect on the next event that reaches this behavior.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }


}
