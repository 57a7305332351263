/*
 * Concrete activity that sets up preferences and the license checker, inflates the main layout and
 * binds its views into inherited fields. While init_ runs, this instance's notifier is the current
 * one, so the view listener registered there attaches to this activity. Every setContentView
 * overload then notifies it, and onViewChanged binds the toolbar, drawer, drawer list and
 * empty-state block, then refreshes content. A nested builder produces intents for starting the
 * activity.
 */
package tuba.tools.hextable;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import tuba.tools.hexfull.R;
import tuba.tools.license.UiLicenseChecker;
import tuba.tools.settings.AppPreferences;

public final class HexActivity_ extends HexActivity
        implements HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap must bracket init_ because registration goes to whichever notifier is current.
        // Restoring the previous notifier afterward keeps other components' registrations out of
        // this one.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so licenseChecker and settings are already set when
        // HexActivity.onCreate calls checkLicense.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Runs after the notifier is restored, but the override below notifies this instance's
        // notifier directly, so view binding happens here.
        setContentView(R.layout.main_layout);
    }

    private void init_(Bundle savedInstanceState) {
        settings = new AppPreferences(this);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        licenseChecker = UiLicenseChecker.create(this);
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

    public static HexActivityBuilder_ intent(Context context) {
        return new HexActivityBuilder_(context);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        toolbar = ((Toolbar) hasViews.findViewById(R.id.toolbar));
        drawerLayout = ((DrawerLayout) hasViews.findViewById(R.id.drawer_layout));
        drawerList = ((ListView) hasViews.findViewById(R.id.left_drawer));
        emptyView = hasViews.findViewById(R.id.open_file_block);
        // The layout may lack the empty-state block; the check skips wiring the file-browser click
        // then.
        if (emptyView != null) {
            emptyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HexActivity_.this.openFileBrowser();
                }
            });
        }
        // Runs last, once all four fields are assigned.
        refreshContent();
    }

    public static class HexActivityBuilder_ extends ActivityIntentBuilder<HexActivityBuilder_> {
        private Fragment fragmentSupport_;

        public HexActivityBuilder_(Context context) {
            super(context, HexActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A held support fragment starts the activity so the result goes to that fragment.
            // Otherwise an Activity context starts it with result tracking and the last options,
            // and any other context gets a plain start in which the request code is not used.
            if (fragmentSupport_ != null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }
    }
}
