/*
 * Settings screen for the root access option: it loads the preference layout, listens for changes
 * to the "root_access" key, and on a change starts a terminal in root or normal mode through
 * RootHelper. While switching, the checkbox is disabled; on success the checkbox and the
 * AppPreferences flag take the new value, and on an exception both are set to false and a toast
 * shows the message. prefs must be assigned before these methods run, as saveRootAccess,
 * updateRootCheckbox and showError use it.
 */
package tuba.tools.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.github.machinarius.preferencefragment.PreferenceFragment;

import tuba.tools.hexfull.R;
import tuba.tools.shell.RootHelper;

public class RootAccessFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    AppPreferences prefs;
    CheckBoxPreference rootAccessPref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // Registering here and unregistering in onDestroy limits change callbacks to the
        // fragment's lifetime.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        rootAccessPref = (CheckBoxPreference) getPreferenceScreen().findPreference("root_access");
    }

    // Mirrors the stored root access flag into the default preferences
    void saveRootAccess() {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putBoolean("root_access", prefs.getRootAccess().get()).commit();
    }

    @Override
    public void onDestroy() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changes to other keys in the same storage are ignored; the default false applies only
        // when the key is absent.
        if ("root_access".equals(key)) {
            toggleRootAccess(sharedPreferences.getBoolean(key, false));
        }
    }

    /**
     * The checkbox is disabled before the shell switch and re-enabled after it whether the switch
     * succeeded or threw, because enableRootPref sits outside the try block.
     */
    public void toggleRootAccess(boolean checked) {
        disableRootPref();
        try {
            RootHelper.getInstance().startTerminal(getActivity(), checked);
            updateRootCheckbox(checked);
        } catch (Exception e) {
            showError(e);
        }
        enableRootPref();
    }

    public void disableRootPref() {
        // UI changes are skipped once the fragment has no activity or its activity is finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            rootAccessPref.setEnabled(false);
        }
    }

    public void enableRootPref() {
        if (getActivity() != null && !getActivity().isFinishing()) {
            rootAccessPref.setEnabled(true);
        }
    }

    public void updateRootCheckbox(boolean checked) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            rootAccessPref.setChecked(checked);
            // The new value is stored in AppPreferences only together with the checkbox change, so
            // both stay in step.
            prefs.getRootAccess().put(checked);
        }
    }

    public void showError(Exception e) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            // A failed switch leaves root access off both in the checkbox and in the stored flag.
            rootAccessPref.setChecked(false);
            Toast.makeText(getActivity(), getString(R.string.cant_change_shell) + " : " + e.getMessage(), Toast.LENGTH_LONG).show();
            prefs.getRootAccess().put(false);
        }
    }
}
