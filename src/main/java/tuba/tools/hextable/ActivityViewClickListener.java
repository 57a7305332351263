/*
 * Click listener that toggles the activity's drawer, passing along the clicked view so the
 * activity receives whichever view raised the click.
 */
package tuba.tools.hextable;

import android.view.View;

final class ActivityViewClickListener implements View.OnClickListener {
    private final HexTableActivity activity;

    private ActivityViewClickListener(HexTableActivity activity) {
        this.activity = activity;
    }

    public static View.OnClickListener create(HexTableActivity activity) {
        return new ActivityViewClickListener(activity);
    }

    @Override
    public void onClick(View view) {
        activity.toggleDrawer(view);
    }
}
