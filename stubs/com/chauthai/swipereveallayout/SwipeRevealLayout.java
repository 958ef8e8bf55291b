// Stand-in for com.chauthai.swipereveallayout.SwipeRevealLayout (swipe-reveal-layout, not served on
// Maven Central). This is a stand-in written for this project: only the members the app calls.
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A row that slides its main view (the last child) to the left to reveal the secondary view (the
 * first child, laid out at the right edge behind it). A drag that ends past half the secondary
 * view's width opens the row, otherwise it closes.
 */
public class SwipeRevealLayout extends FrameLayout {

    interface StateListener {
        void onStateChanged(boolean open);
    }

    private final int touchSlop;
    private boolean lockDrag;
    private boolean open;
    private boolean dragging;
    private float downX, downY, startTranslation;
    StateListener stateListener;

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    /**
     * The attributes go only to FrameLayout. The real library reads its drag edge and mode from
     * them, while this stub always slides the main view left to reveal the first child.
     */
    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setLockDrag(boolean lock) {
        lockDrag = lock;
    }

    public void close(boolean animation) {
        setOpen(false, animation);
    }

    void setOpen(boolean open, boolean animation) {
        View main = getMainView();
        if (main == null)
            return;
        float target = open ? -getRevealWidth() : 0;
        main.animate().cancel();
        if (animation)
            main.animate().translationX(target).setDuration(200).start();
        else
            main.setTranslationX(target);
        if (this.open != open) {
            this.open = open;
            if (stateListener != null)
                stateListener.onStateChanged(open);
        }
    }

    private View getMainView() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    private int getRevealWidth() {
        return getChildCount() > 1 ? getChildAt(0).getWidth() : 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (lockDrag || getChildCount() < 2)
            return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                startTranslation = getMainView().getTranslationX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (lockDrag || getChildCount() < 2)
            return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                startTranslation = getMainView().getTranslationX();
                return true;
            case MotionEvent.ACTION_MOVE:
                dragging = true;
                float t = Math.max(-getRevealWidth(), Math.min(0, startTranslation + ev.getX() - downX));
                getMainView().setTranslationX(t);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging)
                    setOpen(getMainView().getTranslationX() < -getRevealWidth() / 2f, true);
                dragging = false;
                return true;
        }
        return super.onTouchEvent(ev);
    }
}
