/*
 * Hides and shows a bottom bar in a CoordinatorLayout by moving it up and down during vertical
 * nested scrolls. onLayoutChild records the bar's height. onNestedPreScroll shifts the bar by each
 * scroll delta, kept between 0 and that height. onStopNestedScroll then animates the bar fully in
 * or fully out, depending on whether the last offset passed half the height.
 */
package com.fendanex.godzilla.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

public class BottomNavigationBehavior extends CoordinatorLayout.Behavior<View> {
    private int height;
    /**
     * Last offset before the clamp at 0, so it may be negative; onStopNestedScroll decides from
     * it.
     */
    private float translationY = 0.0f;

    public BottomNavigationBehavior() {
        super();
    }

    public BottomNavigationBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public boolean onLayoutChild(@NonNull CoordinatorLayout parent, @NonNull View child, int layoutDirection) {
        this.height = child.getHeight();
        return super.onLayoutChild(parent, child, layoutDirection);
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull View child, @NonNull View directTargetChild, @NonNull View target, int axes, int type) {
        return axes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }

    @Override
    public void onNestedPreScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull View child, @NonNull View target, int dx, int dy, @NonNull int[] consumed, int type) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
        // Positive dy pushes the bar down. With height 56 and offset 10, dy 20 gives 30, while dy
        // -50 gives -40, which is stored but applied as 0.
        translationY = Math.min(child.getHeight(), child.getTranslationY() + dy);
        child.setTranslationY(Math.max(0, translationY));
    }

    @Override
    public void onStopNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull View child, @NonNull View target, int type) {
        super.onStopNestedScroll(coordinatorLayout, child, target, type);
        // Integer division: height 57 gives 28, and an offset of exactly 28 still slides up.
        float halfHeight = this.height / 2;
        if (translationY <= halfHeight) {
            slideUp(child);
        } else {
            slideDown(child);
        }
    }

    @Override
    public boolean layoutDependsOn(@NonNull CoordinatorLayout parent, @NonNull View child, @NonNull View dependency) {
        return super.layoutDependsOn(parent, child, dependency);
    }

    private void slideUp(View child) {
        child.clearAnimation();
        child.animate().translationY(0);
    }

    private void slideDown(View child) {
        child.clearAnimation();
        child.animate().translationY(this.height);
    }
}
