/*
 * Starts the editor screen through the shared test helper and checks its first state in one pass.
 * The empty view shows, the toolbar carries the app name, and the menu offers opening a file but
 * not closing a tab. The start drawer is locked shut, and the shell helper already reports a
 * running terminal.
 */
package tuba.tools.hextable;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tuba.tools.TestScreens;
import tuba.tools.hexfull.R;
import tuba.tools.shell.RootHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The editor behind the licence check starts empty, with the shell running. */
@RunWith(RobolectricTestRunner.class)
public class EditorStartTest {

    @Test
    public void startsEmptyWithReducedMenuAndLockedDrawer() {
        HexTableActivity_ activity = TestScreens.startEditor();

        assertEquals(View.VISIBLE, activity.emptyView.getVisibility());
        assertEquals(activity.getString(R.string.app_name), activity.toolbar.getTitle().toString());
        assertNotNull(activity.toolbar.getMenu().findItem(R.id.open_file));
        // No tab is open, so the close item is missing from the menu, not just disabled.
        assertNull(activity.toolbar.getMenu().findItem(R.id.close_tab));
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, activity.drawerLayout.getDrawerLockMode(Gravity.START));
        assertTrue(RootHelper.getInstance().isHasTerminal());
    }
}
