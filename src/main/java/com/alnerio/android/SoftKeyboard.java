package com.alnerio.android;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

/**
 * Watches a layout for the soft keyboard: the window shrinks the layout while the keyboard shows,
 * so a layout clearly shorter than its tallest height means the keyboard is up. Each change is
 * reported to the callback.
 */
public class SoftKeyboard implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface SoftKeyboardChanged {
        void onSoftKeyboardHide();

        void onSoftKeyboardShow();
    }

    private final ViewGroup layout;
    private final InputMethodManager im;
    private SoftKeyboardChanged callback;
    private int fullHeight = 0;
    private boolean shown = false;

    public SoftKeyboard(ViewGroup layout, InputMethodManager im) {
        this.layout = layout;
        this.im = im;
        layout.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void setSoftKeyboardCallback(SoftKeyboardChanged callback) {
        this.callback = callback;
    }

    public void unRegisterSoftKeyboardCallback() {
        callback = null;
        layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    public void openSoftKeyboard() {
        if (!shown) im.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public void closeSoftKeyboard() {
        im.hideSoftInputFromWindow(layout.getWindowToken(), 0);
    }

    @Override
    public void onGlobalLayout() {
        int height = layout.getHeight();
        fullHeight = Math.max(fullHeight, height);
        boolean nowShown = height < fullHeight * 3 / 4;
        if (nowShown == shown || callback == null) return;
        shown = nowShown;
        if (shown) callback.onSoftKeyboardShow();
        else callback.onSoftKeyboardHide();
    }
}
