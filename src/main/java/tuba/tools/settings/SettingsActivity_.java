/*
 * Generated subclass that fills in the activity's injected state: on creation it reads the "code"
 * extra into resultCode, and once setContentView inflates the layout it binds the toolbar and
 * calls initViews. Each setContentView overload notifies the injector, which calls back
 * onViewChanged on this activity because it registered itself in init_. The nested builder makes
 * the launch intent, attaches the code, and starts the activity for a result.
 */
package tuba.tools.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.builder.PostActivityStarter;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import tuba.tools.hexfull.R;

public final class SettingsActivity_ extends SettingsActivity
        implements HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The activity's notifier is current while init_ and the base onCreate run, so the
        // listener registered in init_ attaches to this activity; the previous notifier is
        // restored afterwards.
        OnViewChangedNotifier parentInjector = OnViewChangedNotifier.replaceNotifier(injector);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(parentInjector);
        // Setting the content after super.onCreate keeps the window feature request ahead of any
        // content and triggers toolbar binding and initViews.
        setContentView(R.layout.dummy);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectExtras_();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        injector.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        injector.notifyViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        injector.notifyViewChanged(this);
    }

    public static SettingsActivityBuilder newBuilder(android.content.Context context) {
        return new SettingsActivityBuilder(context);
    }

    @Override
    public void onViewChanged(HasViews theInjector) {
        // The toolbar must be bound before initViews, which uses it straight away.
        this.toolbar = ((Toolbar) theInjector.findViewById(R.id.toolbar));
        initViews();
    }

    // Reads the result code passed with the launching intent
    private void injectExtras_() {
        Bundle args_ = getIntent().getExtras();
        if (args_ != null) {
            // Without the key, resultCode keeps its current value, 0 on a fresh instance.
            if (args_.containsKey("code")) {
                this.resultCode = args_.getInt("code");
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reading the extras keeps resultCode in step with a newly set intent.
        injectExtras_();
    }

    public static class SettingsActivityBuilder
            extends ActivityIntentBuilder<SettingsActivityBuilder> {
        private Fragment fragment;

        public SettingsActivityBuilder(Context context) {
            super(context, SettingsActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            // A fragment receives the result when one is set; otherwise an activity context starts
            // for a result, and any other context can only start the activity, so no result comes
            // back.
            if (fragment!= null) {
                fragment.startActivityForResult(intent, requestCode);
            } else {
                if (context instanceof Activity) {
                    android.support.v4.app.ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                } else {
                    context.startActivity(intent);
                }
            }
            return new PostActivityStarter(context);
        }

        public SettingsActivityBuilder withCode(int code) {
            // Stores code under the same "code" key that injectExtras_ reads.
            return super.extra("code", code);
        }
    }

}
