package tuba.tools.hextable;

/**
 * Runnable that updates the search task's replaced-count message when run and holds no other state.
 */
final class HexTableRefreshTask implements Runnable {
    private final HexTableActivity.SearchReplaceTask loader;

    private HexTableRefreshTask(HexTableActivity.SearchReplaceTask loader) {
        this.loader = loader;
    }

    public static Runnable create(HexTableActivity.SearchReplaceTask loader) {
        return new HexTableRefreshTask(loader);
    }

    @Override
    public void run() {
        loader.updateReplacedMessage();
    }
}
