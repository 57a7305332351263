package tuba.tools.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.e;

import tuba.tools.hexfull.R;

/**
 * Injecting subclass that reads the "code" extra and binds the toolbar before initViews runs.
 */
public final class SettingsActivity_ extends SettingsActivity
        implements org.androidannotations.api.c.a_2, org.androidannotations.api.c.b {
    private final org.androidannotations.api.c.c injector = new org.androidannotations.api.c.c();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The value returned here is passed back after super.onCreate, so this pair must keep
        // enclosing the base creation.
        org.androidannotations.api.c.c parentInjector = org.androidannotations.api.c.c.a(injector);
        // Extras are read before super.onCreate, so resultCode is already set when base creation
        // runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        org.androidannotations.api.c.c.a(parentInjector);
        setContentView(R.layout.dummy);
    }

    private void init_(Bundle savedInstanceState) {
        org.androidannotations.api.c.c.a((org.androidannotations.api.c.b) this);
        injectExtras_();
    }

    /**
     * Each setContentView override hands this activity to the injector only after the layout is
     * set, so lookups by id can find the new views.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        injector.a((org.androidannotations.api.c.a_2) this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        injector.a((org.androidannotations.api.c.a_2) this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        injector.a((org.androidannotations.api.c.a_2) this);
    }

    public static SettingsActivityBuilder newBuilder(android.content.Context context) {
        return new SettingsActivityBuilder(context);
    }

    /**
     * The toolbar is bound before initViews is called, because initViews sets its icon, title and
     * listener.
     */
    @Override
    public void a(org.androidannotations.api.c.a_2 theInjector) {
        this.toolbar = ((Toolbar) theInjector.findViewById(R.id.toolbar));
        initViews();
    }

    // Reads the result code passed with the launching intent
    private void injectExtras_() {
        // If there are no extras or no "code" key, resultCode keeps its current value, which is 0
        // on first launch.
        Bundle args_ = getIntent().getExtras();
        if (args_ != null) {
            if (args_.containsKey("code")) {
                this.resultCode = args_.getInt("code");
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Extras are re-read when the intent is replaced, so a new "code" value overrides the old
        // one.
        super.setIntent(newIntent);
        injectExtras_();
    }

    public static class SettingsActivityBuilder
            extends org.androidannotations.api.a.a_2<SettingsActivityBuilder> {
        private Fragment fragment;

        public SettingsActivityBuilder(Context context) {
            super(context, SettingsActivity_.class);
        }

        /**
         * If no fragment or activity context is available, the launch falls back to startActivity
         * and the request code is dropped.
         */
        @Override
        public e a(int requestCode) {
            if (fragment!= null) {
                fragment.startActivityForResult(c, requestCode);
            } else {
                if (b instanceof Activity) {
                    android.support.v4.app.ActivityCompat.startActivityForResult(((Activity) b), c, requestCode, a);
                } else {
                    b.startActivity(c);
                }
            }
            return new e(b);
        }

        /**
         * The key must stay "code" to match what injectExtras_ reads.
         */
        public SettingsActivityBuilder withCode(int code) {
            return super.a("code", code);
        }
    }

}
