/*
 * Wires FileBrowserActivity to its layout and launch extras with AndroidAnnotations view
 * notification: extras are copied into fileCode and fileName before the base onCreate, and once
 * the layout is set the toolbar is looked up and the permission-then-browser sequence starts.
 */
package tuba.tools.browser;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import tuba.tools.hexfull.R;

public final class FileBrowserActivity_ extends FileBrowserActivity implements HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier injectionHelper = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle bundle) {
        // This instance's notifier is current only around injectState and super.onCreate, so the
        // listener registration inside lands on it; the previous notifier is restored afterwards.
        OnViewChangedNotifier previousHelper = OnViewChangedNotifier.replaceNotifier(this.injectionHelper);
        injectState(bundle);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(previousHelper);
        // Setting the layout triggers onViewChanged, which assigns toolbar before
        // requestStoragePermission can reach showBrowserFragment.
        setContentView(R.layout.activity_file_browse);
    }

    private void injectState(Bundle bundle) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        readIntentExtras();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        this.injectionHelper.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        super.setContentView(view, layoutParams);
        this.injectionHelper.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        this.injectionHelper.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        this.toolbar = (Toolbar) hasViews.findViewById(R.id.toolbar);
        requestStoragePermission();
    }

    /**
     * Missing keys leave the fields as they were.
     */
    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("code")) {
                this.fileCode = extras.getInt("code");
            }
            if (extras.containsKey("fileName")) {
                this.fileName = extras.getString("fileName");
            }
        }
    }

    @Override
    public void setIntent(Intent intent) {
        super.setIntent(intent);
        // Re-reads so a replacement intent updates fileCode and fileName.
        readIntentExtras();
    }
}
