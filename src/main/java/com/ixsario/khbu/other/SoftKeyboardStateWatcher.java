/*
 * Registers itself as a global-layout listener on the given root view and, on each layout pass,
 * compares the window's visible height with the root height. Only changes of state are reported.
 * Listeners hear opened once, with the height gap, and then closed once when the gap drops back;
 * the stored flag suppresses repeats.
 */
package com.ixsario.khbu.other;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.ixsario.khbu.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 由根布局的可见高度判断软键盘的打开与关闭
 */
public class SoftKeyboardStateWatcher implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface SoftKeyboardStateListener {
        void onSoftKeyboardOpened(int keyboardHeightInPx);

        void onSoftKeyboardClosed();
    }

    private final List<SoftKeyboardStateListener> listeners = new ArrayList<>();
    private final View activityRootView;
    //可见高度比整个窗口少出这么多，就认为键盘打开了
    private final int minKeyboardHeight;
    private boolean isSoftKeyboardOpened;

    public SoftKeyboardStateWatcher(View activityRootView, Context context) {
        this.activityRootView = activityRootView;
        // 100 dp in pixels, for example 300 px at density 3.
        this.minKeyboardHeight = AppUtils.dip2px(context, 100);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        activityRootView.getWindowVisibleDisplayFrame(r);
        // For example, a root of 2340 px and a visible frame of 1500 px give 840, which is above a
        // 300 px threshold, so opened is reported with 840.
        int heightDiff = activityRootView.getRootView().getHeight() - r.height();
        if (!isSoftKeyboardOpened && heightDiff >= minKeyboardHeight) {
            isSoftKeyboardOpened = true;
            for (SoftKeyboardStateListener listener : listeners) {
                listener.onSoftKeyboardOpened(heightDiff);
            }
        } else if (isSoftKeyboardOpened && heightDiff < minKeyboardHeight) {
            isSoftKeyboardOpened = false;
            for (SoftKeyboardStateListener listener : listeners) {
                listener.onSoftKeyboardClosed();
            }
        }
    }

    public void addSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        listeners.add(listener);
    }
}
