package tuba.tools.hextable;

/**
 * Runnable wrapper so that showKeyboard can be scheduled instead of called directly.
 */
final class HexTableStartTask implements Runnable {
    private final HexTableFragment2 controller;

    private HexTableStartTask(HexTableFragment2 controller) {
        this.controller = controller;
    }

    public static Runnable create(HexTableFragment2 controller) {
        return new HexTableStartTask(controller);
    }

    @Override
    public void run() {
        controller.showKeyboard();
    }
}
