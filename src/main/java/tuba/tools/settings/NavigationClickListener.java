/*
 * Forwards toolbar navigation clicks to the settings activity's onNavigationClick, which finishes
 * the activity with its result code; the listener keeps only the activity reference.
 */
package tuba.tools.settings;

import android.view.View;

final class NavigationClickListener implements View.OnClickListener {
    private final SettingsActivity activity;

    private NavigationClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    public static View.OnClickListener create(SettingsActivity activity) {
        return new NavigationClickListener(activity);
    }

    @Override
    public void onClick(View view) {
        activity.onNavigationClick(view);
    }
}
