package tuba.tools.hextable;

/**
 * Runnable that shows the search task's dialog when run and holds no other state.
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
        loader.showDialog();
    }
}
