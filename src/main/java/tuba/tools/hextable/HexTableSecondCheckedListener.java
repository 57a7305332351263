package tuba.tools.hextable;

import android.widget.RadioGroup;

/**
 * Routes checked changes of the size radio group to onSizeChanged, passing the group and checked
 * id through.
 */
final class HexTableSecondCheckedListener implements RadioGroup.OnCheckedChangeListener {
    private final BaseHexTableFragment controller;

    private HexTableSecondCheckedListener(BaseHexTableFragment controller) {
        this.controller = controller;
    }

    public static RadioGroup.OnCheckedChangeListener create(BaseHexTableFragment controller) {
        return new HexTableSecondCheckedListener(controller);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        controller.onSizeChanged(radioGroup, i);
    }
}
