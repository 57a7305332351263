/*
 * Same layout, extras and toolbar wiring as FileBrowserActivity_, applied to
 * HexFileBrowseActivity, plus an IntentBuilder for launching it. Callers chain withCode and
 * withFileName to put the "code" and "fileName" extras that readIntentExtras copies into fileCode
 * and fileName, then start it. For example
 * intentBuilder(context).withCode(7).withFileName("a.bin").startForResult(7) opens the browser
 * with fileCode 7 and fileName "a.bin", both passed to the fragment builder.
 */
package tuba.tools.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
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

public final class HexFileBrowseActivity_ extends HexFileBrowseActivity implements HasViews, OnViewChangedListener {
    private final OnViewChangedNotifier injectionHelper = new OnViewChangedNotifier();

    /**
     * Builds the launch intent; its extra keys must match the ones readIntentExtras looks up.
     */
    public static class IntentBuilder extends ActivityIntentBuilder<IntentBuilder> {
        private Fragment fragment;

        public IntentBuilder(Context context) {
            super(context, HexFileBrowseActivity_.class);
        }

        @Override
        public PostActivityStarter startForResult(int requestCode) {
            if (this.fragment != null) {
                this.fragment.startActivityForResult(this.intent, requestCode);
            } else if (this.context instanceof Activity) {
                ActivityCompat.startActivityForResult((Activity) this.context, this.intent, requestCode, this.lastOptions);
            } else {
                this.context.startActivity(this.intent);
            }
            return new PostActivityStarter(this.context);
        }

        public IntentBuilder withCode(int code) {
            return super.extra("code", code);
        }

        public IntentBuilder withFileName(String fileName) {
            return super.extra("fileName", fileName);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Extras are read before the base onCreate, and the layout is set last so onViewChanged
        // finds the toolbar.
        OnViewChangedNotifier previousHelper = OnViewChangedNotifier.replaceNotifier(this.injectionHelper);
        injectState(bundle);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(previousHelper);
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

    public static IntentBuilder intentBuilder(Context context) {
        return new IntentBuilder(context);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Toolbar first, since requestStoragePermission may call showBrowserFragment, which uses
        // it.
        this.toolbar = (Toolbar) hasViews.findViewById(R.id.toolbar);
        requestStoragePermission();
    }

    /**
     * Absent keys keep the current values, so a first launch without extras leaves fileCode 0 and
     * fileName null.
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
        readIntentExtras();
    }
}
