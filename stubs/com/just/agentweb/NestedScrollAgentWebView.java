/*
 * Stand-in for the AgentWeb library (web view wrapper), which no registry here serves:
 * a web view that shares its vertical drags with nested scrolling parents such as
 * CoordinatorLayout, so app bars and bottom bars can follow the page.
 */
package com.just.agentweb;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollAgentWebView extends WebView {

    private final int[] consumed = new int[2];
    private final int[] offsetInWindow = new int[2];
    /** Last finger position, in a frame that stays put while a parent moves this view. */
    private int lastY;
    /** How far parents moved this view during the current drag. */
    private int offsetY;
    /** How much of the current drag parents took. */
    private int consumedY;

    public NestedScrollAgentWebView(Context context) {
        super(context);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            offsetY = 0;
            consumedY = 0;
        }
        int y = (int) ev.getY() + offsetY;
        // The page sees the drag without the part that the parents took.
        MotionEvent event = MotionEvent.obtain(ev);
        int moved = 0;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastY = y;
                startNestedScroll(SCROLL_AXIS_VERTICAL);
                break;
            case MotionEvent.ACTION_MOVE:
                int dy = lastY - y;
                lastY = y;
                if (dispatchNestedPreScroll(0, dy, consumed, offsetInWindow)) {
                    dy -= consumed[1];
                    consumedY += consumed[1];
                    moved += offsetInWindow[1];
                }
                // What the page cannot scroll any further goes to the parents.
                if (dy != 0 && !canScrollVertically(dy)
                        && dispatchNestedScroll(0, 0, 0, dy, offsetInWindow)) {
                    moved += offsetInWindow[1];
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                break;
            default:
                break;
        }
        event.offsetLocation(0, offsetY + consumedY);
        offsetY += moved;
        boolean handled = super.onTouchEvent(event);
        event.recycle();
        return handled;
    }
}
