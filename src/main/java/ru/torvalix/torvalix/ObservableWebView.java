/*
 * A web view that passes each scroll change to one optional callback and whose scrolling can be
 * switched off. While scrolling is off, scrollTo calls are dropped and touch move events are
 * refused, so the page stays where it is. The flag and the callback can be set from outside at any
 * time, and both are read on each event.
 */
package ru.torvalix.torvalix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A WebView that reports its scrolling and whose scrolling can be locked.
 */
public class ObservableWebView extends WebView {
    public interface OnScrollChangedCallback {
        void onScroll(int scrollX, int scrollY, int oldX, int oldY);
    }

    private OnScrollChangedCallback onScrollChangedCallback;
    private boolean scrollEnabled = true;

    public ObservableWebView(Context context) {
        super(context);
    }

    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollChangedCallback(OnScrollChangedCallback callback) {
        onScrollChangedCallback = callback;
    }

    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }

    @Override
    protected void onScrollChanged(int scrollX, int scrollY, int oldX, int oldY) {
        super.onScrollChanged(scrollX, scrollY, oldX, oldY);
        // With no callback set, only the normal scroll handling runs.
        if (onScrollChangedCallback != null) {
            onScrollChangedCallback.onScroll(scrollX, scrollY, oldX, oldY);
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        if (scrollEnabled) {
            super.scrollTo(x, y);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only move events are refused, so down and up still arrive and taps keep working while
        // scrolling is off.
        if (!scrollEnabled && event.getAction() == MotionEvent.ACTION_MOVE) {
            return false;
        }
        return super.onTouchEvent(event);
    }
}
