package tuba.tools.hextable;

import android.widget.RadioGroup;

/**
 * Routes checked changes of the mode radio group to onModeChanged, passing the group and checked
 * id through.
 */
final class HexTableThirdCheckedListener implements RadioGroup.OnCheckedChangeListener {
    private final BaseHexTableFragment controller;

    private HexTableThirdCheckedListener(BaseHexTableFragment controller) {
        this.controller = controller;
    }

    public static RadioGroup.OnCheckedChangeListener create(BaseHexTableFragment controller) {
        return new HexTableThirdCheckedListener(controller);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        controller.onModeChanged(radioGroup, i);
    }
}
