package tuba.tools.settings;

import android.content.Context;

import org.androidannotations.api.prefs.e;

public final class AppPreferences
        extends org.androidannotations.api.b.d {
    /**
     * Backed by the private "AppPreferences" file, which is separate from the default preferences
     * that RootAccessFragment mirrors the flag into.
     */
    public AppPreferences(Context c) {
        super(c.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE));
    }

    public e getCurrentPath() {
        return a("currentPath", "/");
    }

    public org.androidannotations.api.b.b getRootAccess() {
        return a("rootAccess", false);
    }
}
