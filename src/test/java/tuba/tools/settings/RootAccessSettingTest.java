/*
 * Stores root access as on, opens settings with an intent carrying code 5, and toggles the root
 * access checkbox twice by clicking its list row. After each click it waits until the stored
 * preference has the new value and the checkbox is enabled again, then checks that the shell
 * helper's is_root flag follows. Back must return code 5 as the result. The shared shell is
 * finished after each test.
 */
package tuba.tools.settings;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tuba.tools.hexfull.R;
import tuba.tools.shell.RootHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tuba.tools.TestScreens.idleUntil;

/** The root access checkbox switches the shell between su and sh. */
@RunWith(RobolectricTestRunner.class)
public class RootAccessSettingTest {

    @After
    public void finishShell() {
        RootHelper.getInstance().finish();
    }

    @Test
    public void checkboxSwitchesTheShellAndBackReturnsTheCode() {
        // Saved before the activity starts, so the checkbox starts ticked.
        new AppPreferences(RuntimeEnvironment.getApplication()).getRootAccess().put(true);
        // The intent the editor's menu item settings sends.
        Intent intent = SettingsActivity_.newBuilder(RuntimeEnvironment.getApplication()).withCode(5).get();
        SettingsActivity_ activity = Robolectric.buildActivity(SettingsActivity_.class, intent).setup().get();
        RootAccessFragment fragment = (RootAccessFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
        ListView list = fragment.getListView();
        CheckBoxPreference checkbox = (CheckBoxPreference) fragment.getPreferenceScreen().findPreference("root_access");
        AppPreferences prefs = new AppPreferences(activity);
        assertTrue(checkbox.isChecked());

        // Unticked: back to sh; ticked: through su.
        for (boolean root : new boolean[] {false, true}) {
            // Row 0 is the root access item; clicking it toggles the box.
            list.performItemClick(list.getChildAt(0), 0, 0);
            // Waiting for the box to be enabled as well as for the stored value makes sure the
            // switch has finished.
            idleUntil(() -> prefs.getRootAccess().get() == root && checkbox.isEnabled());
            assertEquals(root, checkbox.isChecked());
            // The getBoolean default is the opposite of the expected value, so a missing is_root
            // key fails the check.
            assertEquals(root, PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("is_root", !root));
        }

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(5, shadowOf(activity).getResultCode());
    }
}
