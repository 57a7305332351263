/*
 * Subclass that wires the fragment at runtime through androidannotations: before the base onCreate
 * it creates the AppPreferences and copies the stored root flag into the default preferences, so
 * prefs is ready when change callbacks arrive. toggleRootAccess is moved to a background thread
 * while the four UI methods it calls are queued to the UI thread, so the shell switch does not
 * block the UI yet widget changes still happen there. The nested builder creates the fragment with
 * its arguments.
 */
package tuba.tools.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RootAccessFragmentInjected
        extends RootAccessFragment
        implements HasViews {
    private final OnViewChangedNotifier injector = new OnViewChangedNotifier();
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This fragment's notifier is made current while the base onCreate runs and the previous
        // one is restored afterwards, so view-change listeners registered during creation attach
        // to this fragment.
        OnViewChangedNotifier parentInjector = OnViewChangedNotifier.replaceNotifier(injector);
        // initPreferences runs before super.onCreate, so prefs exists before the base class
        // registers its change listener.
        initPreferences(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(parentInjector);
    }

    @Override
    public View findViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, when no root view is held.
        return ((rootView == null)?null:rootView.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the reference lets the destroyed view hierarchy be collected while the fragment
        // itself lives on.
        rootView = null;
    }

    private void initPreferences(Bundle savedInstanceState) {
        this.prefs = new AppPreferences(getActivity());
        // This copy runs before the base onCreate registers the change listener, so it is written
        // without that listener attached.
        saveRootAccess();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        injector.notifyViewChanged(this);
    }

    public static RootAccessFragmentBuilder newBuilder() {
        return new RootAccessFragmentBuilder();
    }

    // The preference updates below are posted to the UI thread
    @Override
    public void disableRootPref() {
        // With delay 0 the task is queued to the UI thread, so a caller on the background thread
        // goes on without waiting for the checkbox to change.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                RootAccessFragmentInjected.super.disableRootPref();
            }
        }, 0);
    }

    @Override
    public void enableRootPref() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                RootAccessFragmentInjected.super.enableRootPref();
            }
        }, 0);
    }

    @Override
    public void updateRootCheckbox(final boolean checked) {
        // checked is final so the queued runnable can capture it; the same holds for e in
        // showError.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                RootAccessFragmentInjected.super.updateRootCheckbox(checked);
            }
        }, 0);
    }

    @Override
    public void showError(final Exception e) {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                RootAccessFragmentInjected.super.showError(e);
            }
        }, 0);
    }

    // Switching the shell runs in the background
    @Override
    public void toggleRootAccess(final boolean checked) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    // The base method runs on the background thread, and its calls to the
                    // overridden UI methods are queued back to the UI thread.
                    RootAccessFragmentInjected.super.toggleRootAccess(checked);
                } catch (Throwable e) {
                    // The base method already catches Exception from the shell switch; anything
                    // that still escapes, such as an Error, goes to the default uncaught handler
                    // instead of being lost in the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    public static class RootAccessFragmentBuilder
            extends FragmentBuilder<RootAccessFragmentBuilder, RootAccessFragment> {
        @Override
        public RootAccessFragment build() {
            // build returns the injected subclass, typed as the base fragment, with the builder's
            // collected arguments attached.
            RootAccessFragmentInjected fragment_ = new RootAccessFragmentInjected();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
