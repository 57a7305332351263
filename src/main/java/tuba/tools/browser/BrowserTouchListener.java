/*
 * Forwards every touch on the view it is attached to into the fragment's onPopupTouch, whose
 * boolean result tells Android whether the touch was consumed.
 */
package tuba.tools.browser;

import android.view.MotionEvent;
import android.view.View;

final class BrowserTouchListener implements View.OnTouchListener {
    private final FileBrowserFragment delegate;

    private BrowserTouchListener(FileBrowserFragment delegate) {
        this.delegate = delegate;
    }

    /**
     * The constructor is private, so this factory is the only way to get an instance.
     */
    public static View.OnTouchListener create(FileBrowserFragment delegate) {
        return new BrowserTouchListener(delegate);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return delegate.onPopupTouch(v, event);
    }
}
