/*
 * Runnable that asks the fragment to show the keyboard when run; it holds only the fragment, so it
 * can be posted and run later.
 */
package tuba.tools.hextable;

final class HexTableStartTask implements Runnable {
    private final BaseHexTableFragment controller;

    private HexTableStartTask(BaseHexTableFragment controller) {
        this.controller = controller;
    }

    public static Runnable create(BaseHexTableFragment controller) {
        return new HexTableStartTask(controller);
    }

    @Override
    public void run() {
        controller.showKeyboard();
    }
}
