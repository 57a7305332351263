package tuba.tools.hextable;

import android.widget.RadioGroup;

/**
 * Routes checked changes of the order radio group to onOrderChanged, passing the group and checked
 * id through.
 */
final class HexTableFirstCheckedListener implements RadioGroup.OnCheckedChangeListener {
    private final HexTableFragment2 controller;

    private HexTableFirstCheckedListener(HexTableFragment2 controller) {
        this.controller = controller;
    }

    public static RadioGroup.OnCheckedChangeListener create(HexTableFragment2 controller) {
        return new HexTableFirstCheckedListener(controller);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        controller.onOrderChanged(radioGroup, i);
    }
}
