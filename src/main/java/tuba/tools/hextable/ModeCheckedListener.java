/*
 * Forwards checked-change events from a radio group to the fragment's onModeChanged, passing the
 * group and the newly checked id unchanged; instances come only from the static create factory.
 */
package tuba.tools.hextable;

import android.widget.RadioGroup;

final class ModeCheckedListener implements RadioGroup.OnCheckedChangeListener {
    private final BaseHexTableFragment controller;

    private ModeCheckedListener(BaseHexTableFragment controller) {
        this.controller = controller;
    }

    public static RadioGroup.OnCheckedChangeListener create(BaseHexTableFragment controller) {
        return new ModeCheckedListener(controller);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        controller.onModeChanged(radioGroup, i);
    }
}
