/*
 * Settings screen host: it sets up the toolbar with a back arrow and title, places the root access
 * fragment in the content container, and on back press, the home item or the navigation icon
 * finishes with the code held in resultCode. resultCode and toolbar are filled by the generated
 * subclass, which calls initViews once the content view is set.
 */
package tuba.tools.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import tuba.tools.HexApp_;
import tuba.tools.hexfull.R;
import tuba.tools.ui.BaseActivity;

public class SettingsActivity extends BaseActivity {
    /**
     * Result code returned to the caller; it stays 0 unless the launching intent carries a "code"
     * extra.
     */
    int resultCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature is requested before any content view is set, which the subclass keeps
        // by calling setContentView only after this method returns.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    }

    void initViews() {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setTitle(R.string.settings_string);
        toolbar.setNavigationOnClickListener(NavigationClickListener.create(this));

        // The check keeps an existing fragment, such as one restored after recreation, from being
        // replaced by a new instance.
        if (getSupportFragmentManager().findFragmentById(R.id.content) == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content, RootAccessFragmentInjected.newBuilder().build()).commit();
        }
    }

    void onNavigationClick(View v) {
        finishWithResult();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finishWithResult();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    private void finishWithResult() {
        Intent data = new Intent();
        // An empty intent is returned, so the caller receives only the code.
        setResult(resultCode, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The result is set before the base handler finishes, as a later one is not delivered.
        finishWithResult();
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports the screen name to the app each time the activity starts.
        HexApp_.getInstance().sendScreen("PreferencesActivity");
    }
}
