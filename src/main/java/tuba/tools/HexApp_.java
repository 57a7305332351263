package tuba.tools;

/**
 * The application class the manifest names. Keeps the running instance so that code without a
 * Context can reach it through getInstance().
 */
public final class HexApp_ extends HexApp {
    private static HexApp INSTANCE_;

    public static HexApp getInstance() {
        return INSTANCE_;
    }

    @Override
    public void onCreate() {
        INSTANCE_ = this;
        super.onCreate();
    }
}
