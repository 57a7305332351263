/*
 * Binds HexDiffActivity to its layout and its threads. onCreate registers this activity with its
 * own notifier and then sets the layout; each setContentView overload notifies it, and
 * onViewChanged binds the toolbar before calling setupViews. showError, showDiff, showProgress and
 * dismissProgress post their superclass calls to the main thread, while computeDiff runs its
 * superclass call on a background thread, so the diff build does not block the UI yet its
 * progress, results and errors still reach views on the main thread.
 */
package tuba.tools.hexdiff;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import tuba.tools.diff.Block;
import tuba.tools.hexfull.R;

public final class HexDiffActivity_ extends HexDiffActivity
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier viewNotifier = new OnViewChangedNotifier();

    public HexDiffActivity_()
    {
    }

    public void onCreate(Bundle bundle)
    {
        // initialize registers with whichever notifier is current, so it must run while this
        // activity's own notifier is in place.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewNotifier);
        initialize(bundle);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Runs after the previous notifier is restored, but the override below notifies
        // viewNotifier directly, where this activity is registered.
        setContentView(R.layout.hex_diff_activity);
    }

    private void initialize(Bundle bundle)
    {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
        // Every overload notifies, so replacing the content runs setupViews again, which reopens
        // the first file browser.
        viewNotifier.notifyViewChanged(this);
    }

    public void setContentView(View view, ViewGroup.LayoutParams layoutparams)
    {
        super.setContentView(view, layoutparams);
        viewNotifier.notifyViewChanged(this);
    }

    public void setContentView(View view)
    {
        super.setContentView(view);
        viewNotifier.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasviews)
    {
        // The toolbar must be bound before setupViews sets its title.
        toolbar = (Toolbar)hasviews.findViewById(R.id.toolbar);
        setupViews();
    }

    void showError(final String message, final boolean finishActivity)
    {
        // Posted with no delay so the toast, and any finish, happen on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {

            public void run()
            {
                HexDiffActivity_.super.showError(message, finishActivity);
            }

        }, 0L);
    }

    void showDiff(final ArrayList<Block> blocks)
    {
        UiThreadExecutor.runTask("", new Runnable() {

            public void run()
            {
                HexDiffActivity_.super.showDiff(blocks);
            }

        }, 0L);
    }

    void dismissProgress()
    {
        UiThreadExecutor.runTask("", new Runnable() {

            public void run()
            {
                HexDiffActivity_.super.dismissProgress();
            }

        }, 0L);
    }

    void showProgress()
    {
        UiThreadExecutor.runTask("", new Runnable() {

            public void run()
            {
                HexDiffActivity_.super.showProgress();
            }

        }, 0L);
    }

    void computeDiff()
    {
        // Runs the superclass build off the main thread; its UI calls come back through the
        // posting overrides above.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            public void execute()
            {
                try
                {
                    HexDiffActivity_.super.computeDiff();
                }
                catch (Throwable throwable)
                {
                    // Failures go to the default uncaught exception handler instead of being lost
                    // inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }

        });
    }
}
