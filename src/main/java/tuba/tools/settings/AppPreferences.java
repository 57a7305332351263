/*
 * Typed access to the private shared preferences file named AppPreferences through the
 * androidannotations helper: the current path reads as "/" and the root access flag as false while
 * nothing is stored for them.
 */
package tuba.tools.settings;

import android.content.Context;

import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefField;

public final class AppPreferences
        extends SharedPreferencesHelper {
    public AppPreferences(Context c) {
        super(c.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE));
    }

    public StringPrefField getCurrentPath() {
        return stringField("currentPath", "/");
    }

    public BooleanPrefField getRootAccess() {
        return booleanField("rootAccess", false);
    }
}
