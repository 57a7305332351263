/*
 * Connects FileBrowserFragment to its arguments, views and threads. onCreate puts this fragment's
 * own notifier in place while initialize registers the fragment, so the later onViewCreated calls
 * onViewChanged, which binds the path TextView and then calls initBrowser. readArguments copies
 * "code" and "fileName" from the bundle that FragmentBuilder fills. setLoading, showError and
 * displayItems post their superclass calls to the main thread, while loadDirectory runs its
 * superclass call on a background thread, so directory loading stays off the main thread and the
 * three UI methods may be called from that background work.
 */
package tuba.tools.browser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import tuba.tools.file.FileEntry;
import tuba.tools.hexfull.R;
import tuba.tools.settings.AppPreferences;

public final class FileBrowseFragment extends FileBrowserFragment implements HasViews, OnViewChangedListener
{
    private View rootView;
    private final OnViewChangedNotifier viewNotifier = new OnViewChangedNotifier();

    public void onCreate(Bundle bundle)
    {
        // replaceNotifier swaps the shared current notifier for this fragment's own. initialize
        // registers with whichever notifier is current, so it must run between the swap and the
        // restore; the previous notifier is then put back.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewNotifier);
        initialize(bundle);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public View findViewById(int id)
    {
        // Returns null before onCreateView or after onDestroyView, when no root view is held.
        if (rootView == null)
        {
            return null;
        } else
        {
            return rootView.findViewById(id);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle)
    {
        // Keeps the root so findViewById, and through it onViewChanged, can search it.
        rootView = super.onCreateView(inflater, container, bundle);
        return rootView;
    }

    public void onDestroyView()
    {
        super.onDestroyView();
        // Drops references to the destroyed views; the next onCreateView and onViewCreated bind
        // them again.
        rootView = null;
        pathView = null;
    }

    private void initialize(Bundle savedInstanceState)
    {
        // Preferences are created here, before super.onCreate runs.
        settings = new AppPreferences(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readArguments();
    }

    public void onViewCreated(View view, Bundle bundle)
    {
        super.onViewCreated(view, bundle);
        // Calls onViewChanged on this fragment, registered in initialize; rootView is already set
        // because onCreateView runs before onViewCreated.
        viewNotifier.notifyViewChanged(this);
    }

    public static FragmentBuilder builder()
    {
        return new FragmentBuilder();
    }

    @Override
    public void onViewChanged(HasViews hasviews)
    {
        // hasviews is this fragment, so the lookup searches rootView, and initBrowser runs only
        // once pathView is bound.
        pathView = (TextView)hasviews.findViewById(R.id.path);
        initBrowser();
    }

    private void readArguments()
    {
        // Without arguments, or without a given key, resultCode and defaultFileName keep their
        // current values.
        Bundle bundle = getArguments();
        if (bundle != null)
        {
            if (bundle.containsKey("code"))
            {
                resultCode = bundle.getInt("code");
            }
            if (bundle.containsKey("fileName"))
            {
                defaultFileName = bundle.getString("fileName");
            }
        }
    }

    public void setLoading(final boolean loading)
    {
        // A delay of 0 hands the superclass call to the main thread, so views are touched only
        // there.
        UiThreadExecutor.runTask("", new Runnable() {
            public void run()
            {
                FileBrowseFragment.super.setLoading(loading);
            }

        }, 0L);
    }

    void showError(final String message)
    {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run()
            {
                FileBrowseFragment.super.showError(message);
            }

        }, 0L);
    }

    void displayItems(final ArrayList<FileEntry> entries)
    {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run()
            {
                FileBrowseFragment.super.displayItems(entries);
            }

        }, 0L);
    }

    void loadDirectory(final String path)
    {
        // The superclass directory load runs on a background thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute()
            {
                try
                {
                    FileBrowseFragment.super.loadDirectory(path);
                }
                catch (Throwable throwable)
                {
                    // Failures are passed to the default uncaught exception handler so they are
                    // reported rather than lost inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
                }
            }

        });
    }

    /**
     * Uses the same "code" and "fileName" keys that readArguments reads back in onCreate.
     */
    public static class FragmentBuilder
        extends org.androidannotations.api.builder.FragmentBuilder<FileBrowseFragment.FragmentBuilder, FileBrowserFragment>
    {
        @Override
        public FileBrowserFragment build()
        {
            FileBrowseFragment fragment = new FileBrowseFragment();
            // Arguments are attached before the fragment is added, so they are in place when
            // onCreate reads them.
            fragment.setArguments(args);
            return fragment;
        }

        public FragmentBuilder setCode(int code)
        {
            args.putInt("code", code);
            return this;
        }

        public FragmentBuilder setFileName(String fileName)
        {
            args.putString("fileName", fileName);
            return this;
        }

        public FragmentBuilder()
        {
        }
    }

}
