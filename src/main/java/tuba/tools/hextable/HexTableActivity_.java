/*
 * Concrete hex table activity. Before the base onCreate runs, it creates the settings and
 * registers itself with this instance's view notifier, and afterward it inflates the main layout.
 * Each setContentView overload notifies after the content is set, and onViewChanged binds the
 * toolbar, drawer, drawer list and empty-state block, makes that block open the file browser and
 * refreshes content. Unlike HexActivity_, it creates no license checker.
 */
package tuba.tools.hextable;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import tuba.tools.hexfull.R;
import tuba.tools.settings.AppPreferences;

public final class HexTableActivity_ extends HexTableActivity
        implements HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Making this notifier current around init_ is what sends the registration there.
        // Restoring the prior notifier keeps the swap local to this call.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Triggers binding through the setContentView override, after the base onCreate has run.
        setContentView(R.layout.main_layout);
    }

    private void init_(Bundle savedInstanceState) {
        settings = new AppPreferences(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        toolbar = ((Toolbar) hasViews.findViewById(R.id.toolbar));
        drawerLayout = ((DrawerLayout) hasViews.findViewById(R.id.drawer_layout));
        drawerList = ((ListView) hasViews.findViewById(R.id.left_drawer));
        emptyView = hasViews.findViewById(R.id.open_file_block);
        // Skips wiring when the layout has no empty-state block.
        if (emptyView != null) {
            emptyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HexTableActivity_.this.openFileBrowser();
                }
            });
        }
        refreshContent();
    }
}
