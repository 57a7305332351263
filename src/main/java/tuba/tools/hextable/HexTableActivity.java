/*
 * Hosts a hex editor in which each open file gets its own table fragment, tagged with the file's
 * path. Each file's buffer is looked up in the shared ProviderManager by that path, and the same
 * paths are listed in a side drawer. Files arrive from a view intent, from the file browser's
 * results or from drawer clicks, and toolbar items run undo, find, replace, jump, save and diff
 * commands. Slow work runs in AsyncDialogTask subclasses, and their results come back to the UI
 * thread as string maps or blocks, shown as toasts or as a marked range. refreshContent builds
 * openFilesAdapter, which the menu, save-state and tab code read, and drawerToggle exists only
 * while files are open.
 */
package tuba.tools.hextable;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import tuba.tools.HexApp_;
import tuba.tools.browser.HexFileBrowseActivity_;
import tuba.tools.file.AsyncDialogTask;
import tuba.tools.file.FileException;
import tuba.tools.file.PermissionHelper;
import tuba.tools.diff.EmptyBlock;
import tuba.tools.diff.ProviderManager;
import tuba.tools.diff.UndoableFileBuffer;
import tuba.tools.hexfull.R;
import tuba.tools.settings.SettingsActivity_;
import tuba.tools.shell.RootHelper;
import tuba.tools.ui.BaseActivity;
import tuba.tools.ui.DialogTags;
import tuba.tools.ui.FindDialog;
import tuba.tools.ui.HexTable;
import tuba.tools.ui.JumpDialog;

/**
 * The activity is its own listener for permission results, toolbar menu clicks and drawer list
 * clicks, and it dispatches each through the methods below.
 */
public class HexTableActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback, Toolbar.OnMenuItemClickListener, AdapterView.OnItemClickListener {

    /**
     * Each request code is passed both as the browser's extra and as the startForResult code, and
     * onActivityResult switches on it to decide what the returned file name is for.
     */
    private static final int FILE_OPEN = 1;
    private static final int FILE_APPLY_DIFF = 2;
    private static final int FILE_SAVE_DIFF = 3;
    private static final int FILE_SAVE_AS = 4;
    private static final int REQ_SETTINGS = 5;

    /**
     * Read in processIntent, where the intent file's parent folder is stored as the current path.
     */
    public tuba.tools.settings.AppPreferences settings;

    public View emptyView;
    public ListView drawerList;
    public DrawerLayout drawerLayout;

    /**
     * Holds a path taken from a view intent while storage permission is being requested, so that
     * the permission callback can open it later.
     */
    private String currentPath;

    /**
     * Mirrors the provider paths in the drawer. It stays null until refreshContent runs, and
     * updateMenu treats null the same as empty.
     */
    private ArrayAdapter<String> openFilesAdapter;

    /**
     * Main-thread handler used to defer file opening and dialogs until the current framework
     * callback has returned.
     */
    private Handler handler;
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Time of the last back press that showed the exit toast; 0 until the first press.
     */
    private long lastBackTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Restore provider state first.
        ProviderManager.getInstance().restoreState(savedInstanceState);

        // The handler is created after the base onCreate so it exists before any later callback
        // posts to it.
        super.onCreate(savedInstanceState);
        handler = new Handler();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The file is reopened whatever the grant result holds, and only when processIntent left a
        // path waiting. Posting runs it after this callback returns.
        if (!TextUtils.isEmpty(currentPath)) {
              handler.post(this::reopenCurrentFile);
         }
    }

    final void reopenCurrentFile() {
        openFile(currentPath);
        // Opened once; a later permission result does not open it again.
        currentPath = null;
    }

    /*
     * Initialize Toolbar menu
     */
    protected void updateMenu() {
        // The menu is cleared before inflating, so repeated calls swap menus instead of stacking
        // items.
        toolbar.getMenu().clear();

        // Before any file is open, and while the adapter is still null, the reduced menu is used.
        toolbar.inflateMenu(openFilesAdapter == null || openFilesAdapter.isEmpty() ?
                R.menu.mainmenu_no_opened : R.menu.mainmenu);

        toolbar.setOnMenuItemClickListener(this);
    }

    /*
     * Initialize Toolbar title
     */
    protected void updateTitle() {
        // The app name shows only when no provider is loaded; otherwise the title is cleared,
        // leaving the toolbar without a title text.
        final ArrayList<String> paths = ProviderManager.getInstance().getProviderPaths();
        
        if (paths == null || paths.isEmpty()) {
            toolbar.setTitle(tuba.tools.shell.R.string.app_name);
        } else {
            toolbar.setTitle(null);
        }
    }

    public void refreshContent() {
        // The toggle is always torn down first and only put back when providers exist, so with no
        // files the drawer stays locked closed.
        removeDrawerToggle();

        ArrayList<String> providerNames = ProviderManager.getInstance().getProviderPaths();
        
        // The empty view's visibility is not changed on this branch; only a non-empty list hides
        // it.
        if (providerNames == null || providerNames.isEmpty()) {
            providerNames = new ArrayList<>();
        } else {
            emptyView.setVisibility(View.GONE);

            installDrawerToggle();
        }

        // The adapter wraps whatever list the provider manager returned, so the drawer shows files
        // restored along with the provider state.
        openFilesAdapter = new ArrayAdapter<String>(this, R.layout.drawer_item, R.id.file_name, providerNames);
        drawerList.setAdapter(openFilesAdapter);

        // Run after the adapter exists, because opening a file from the intent adds to the
        // adapter.
        processIntent();
        updateTitle();
        updateMenu();
    }

    private void processIntent() {
        // Only a view intent with a data URI does anything here; with no URI the method returns
        // quietly.
        Uri uri = getIntent().getData();

        try {
            if (uri != null) {
                // The encoded path is URL-decoded in the platform default charset, so an escape
                // such as %20 becomes a space.
                currentPath = URLDecoder.decode(uri.getEncodedPath(), Charset.defaultCharset().name());

                // The data is cleared so that a later refreshContent on the same intent does not
                // open the file again.
                getIntent().setData(null);

                // The parent folder is remembered for the file browser. For example
                // "/sdcard/a.bin" stores "/sdcard", and a path with no parent stores "/".
                File tmp = new File(currentPath);
                if (tmp.getParent() == null)
                    settings.getCurrentPath().put("/");
                else
                    settings.getCurrentPath().put(tmp.getParent());


                // Without write permission, the request goes out and onRequestPermissionsResult
                // opens currentPath later; with permission, the file opens right away.
                if (!PermissionHelper.hasPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE })) {
                    PermissionHelper.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE });
                } else {
                    openFile(currentPath);
                }
            }
        } catch (Throwable error) {
            // Any failure, including a decoding error, is shown as a long toast instead of ending
            // the activity.
            Toast.makeText(this, getString(R.string.cant_open_file) + ":\n" + error.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    public void openFileBrowser() {
        openBrowser(FILE_OPEN, null);
    }

    @Override
    public void onBackPressed() {
        // getCurrentFragment returns null when no file is shown, so the panel check is skipped
        // then.
        final BaseHexTableFragment fragment = getCurrentFragment();

        // Let the current fragment handle the back press first.
        if (fragment != null && fragment.closePanelIfOpen()) {
            return;
        }
        
        // Two presses less than 3000 ms apart exit and drop every loaded buffer. A press at t and
        // another at t+2000 exits, while one at t+3500 only shows the toast again and restarts the
        // window.
        if (System.currentTimeMillis() - lastBackTime < 3000L) {
            ProviderManager.getInstance().clearProviders();
            super.onBackPressed();
        } else {
            // The window counts from this press, not from the first press ever made.
            lastBackTime = System.currentTimeMillis();
            Toast.makeText(this, getString(R.string.exit_message), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Assumes refreshContent has already created the adapter; the drawer's paths are copied
        // into a plain list so the bundle can hold them.
        ArrayList<String> openFiles = new ArrayList<String>(openFilesAdapter.getCount());
        
        for (int i = 0; i < openFilesAdapter.getCount(); i++) {
            openFiles.add(openFilesAdapter.getItem(i));
        }
        
        outState.putStringArrayList("opened_files", openFiles);
        
        // The title is saved only when set, which with updateTitle means only while no file is
        // open.
        if (toolbar.getTitle() != null) {
            outState.putString("title", toolbar.getTitle().toString());
        }

        ProviderManager.getInstance().saveState(outState);
        
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);


        // The toggle exists only while files are open, so syncing or passing on configuration
        // changes is skipped otherwise.
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked path normally already has a provider, so openFile swaps the fragment at once
        // instead of starting a load task.
        openFile(openFilesAdapter.getItem(position));
        drawerLayout.closeDrawer(Gravity.START);
    }

    /**
     * Returns the buffer behind the visible table, or null when no fragment is shown, when its
     * name is the literal "null", or when the lookup throws.
     */
    private UndoableFileBuffer getCurrentFile() {
        final BaseHexTableFragment hexTableFragment = getCurrentFragment();
        if (hexTableFragment != null) {
            final String fileName = hexTableFragment.getFileName();
            // A fragment created without a real file name reports the text "null", and this check
            // stops that text being used as a path.
            if (!fileName.equals("null")) {
                try {
                    return ProviderManager.getInstance().getProvider(fileName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * The cast holds because main_layout only ever receives fragments through showFile, which
     * builds HexTableFragment instances.
     */
    private BaseHexTableFragment getCurrentFragment() {
        return (BaseHexTableFragment) getSupportFragmentManager().findFragmentById(R.id.main_layout);
    }

    /**
     * Callers must have a fragment shown. It is used only after getCurrentFile
     * returned non-null.
     */
    private HexTable getCurrentTable() {
        return getCurrentFragment().getHexTable();
    }
    
    /**
     * Locking the drawer closed also stops the edge swipe, so the empty screen cannot open an
     * empty list.
     */
    private void removeDrawerToggle() {
        toolbar.setNavigationIcon(null);

        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        drawerLayout.removeDrawerListener(drawerToggle);

        drawerToggle = null;
    }

    /**
     * Called both from refreshContent and after each successful open; each call builds a fresh
     * toggle and hooks it to the drawer.
     */
    private void installDrawerToggle() {

        toolbar.setNavigationIcon(new DrawerArrowDrawable(this));
        // The navigation icon opens or closes the start drawer through toggleDrawer.
        toolbar.setNavigationOnClickListener(this::toggleDrawer);

        drawerList.setOnItemClickListener(this);
        drawerList.setSelector(R.drawable.selectable_background);

        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.open_drawer, R.string.close_drawer
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);

        // Syncing right away draws the icon in the state that matches the drawer's current
        // position.
        drawerToggle.syncState();
    }

    /**
     * Toggles the start drawer between open and closed.
     */
    void toggleDrawer(View view) {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else {
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // A root terminal is started once and kept; the root-access preference is read from a
            // fresh AppPreferences each time onResume finds none running.
            if (!RootHelper.getInstance().isHasTerminal()) {
                RootHelper.getInstance().startTerminal(this, new tuba.tools.settings.AppPreferences(this).getRootAccess().get());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * pathToLoad may be null, in which case the browser gets no starting file name.
     */
    protected void openBrowser(final int code, final String pathToLoad){
        HexFileBrowseActivity_.intentBuilder(this).withCode(code).withFileName(pathToLoad).startForResult(code);

    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled browser returns no data, which leaves fileName null, and the three guarded
        // cases below then do nothing.
        String fileName = data != null && data.getExtras() != null ? data.getExtras().getString("file_name") : null;
        
        // Each action is posted so that it runs on the main thread after this callback has
        // returned, not inside it.
        switch (requestCode) {
        case FILE_OPEN:
            if (!TextUtils.isEmpty (fileName))
                handler.post(() -> openFileSafely(fileName));
            break;
        case FILE_APPLY_DIFF:
            if (!TextUtils.isEmpty (fileName))
                handler.post(() -> loadDiff(fileName));
            break;
        case FILE_SAVE_DIFF:
            if (!TextUtils.isEmpty (fileName))
                handler.post(() -> requestSaveDiff(fileName));
            break;
        // Unlike the other cases, save-as runs even with an empty name, reopening the save-as
        // dialog with whatever came back.
        case FILE_SAVE_AS:
            handler.post(() -> requestSaveAs(fileName));
            break;
        }
        
    }

    final void openFileSafely(String fileName) {
        openFile(fileName);
    }

    /**
     * The background task gets the current file's display path and looks its provider up again by
     * that path.
     */
    final void loadDiff(String fileName) {
        if (getCurrentFile() != null) {
            new LoadDiffTask().execute(getCurrentFile().getDisplayPath(), fileName);
        }
    }

    final void loadDiffConfirmed(String fileName, DialogInterface dialog, int which) {
        loadDiff(fileName);
    }

    final void requestApplyDiff(String path, DialogInterface dialog, int which) {
        openBrowser(FILE_APPLY_DIFF, path);
    }

    final void requestSaveDiff(String path) {
        showSaveDiffDialog(path);
    }
    
    final void requestSaveAs(String path) {
        showSaveAsDialog(path);
    }

    /**
     * A path whose provider is already loaded is shown at once; any other path is loaded off the
     * UI thread first, and OpenFileTask then shows it and adds it to the drawer.
     */
    private void openFile(String fileName) {
        if (ProviderManager.getInstance().hasProvider(fileName)) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

            fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);

            showFile(fragmentTransaction, fileName);

            updateMenu();
            updateTitle();
        } else {
            // On this branch the menu and title are updated by OpenFileTask once loading ends.
            new OpenFileTask().execute(fileName);
        }
    }

    /**
     * Shows the fragment for fileName in main_layout and commits the given transaction, so callers
     * may add their own steps, such as animations or removals, before it.
     */
    private void showFile(FragmentTransaction fragmentTransaction, String fileName) {
        BaseHexTableFragment hexTableFragment = getCurrentFragment();
        if (hexTableFragment != null) {
            // The old fragment is detached, not removed, so its table state stays in the manager
            // for when its tab is shown again.
            fragmentTransaction.detach(hexTableFragment);
        }
        
        emptyView.setVisibility(View.GONE);

        // Fragments are tagged with their file path, so a detached tab is found again by its path.
        hexTableFragment = (BaseHexTableFragment) getSupportFragmentManager().findFragmentByTag(fileName);
        
        // A new fragment receives its file name as an argument and is added under the same path as
        // its tag.
        if (hexTableFragment == null) {
            fragmentTransaction.replace(R.id.main_layout,
                    HexTableFragment.builder().arg("TableFragment.file_name", fileName).build(), fileName);
        } else {
            fragmentTransaction.attach(hexTableFragment);
        }
        
        // Allowing state loss lets this run from async task callbacks that may finish after the
        // state is saved, where a plain commit would throw.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Handles a click on a toolbar menu item.
     *
     * @param item The menu item that was selected.
     *
     * @return true if the item was handled here, false otherwise.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Any open panel in the table is hidden before any menu action runs.
        final BaseHexTableFragment fragment = getCurrentFragment();
        if (fragment != null)
            fragment.hidePanel();

        switch (item.getItemId()) {
        case android.R.id.home:
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else {
                drawerLayout.openDrawer(GravityCompat.START);
            }
            return true;
        case R.id.close_tab:
            // Closing drops the buffer, the drawer entry and the fragment together, so the three
            // stay in step.
            BaseHexTableFragment table = getCurrentFragment();
            if (table != null) {
                final String fileName = table.getFileName();

                ProviderManager.getInstance().removeProvider(fileName);

                openFilesAdapter.remove(fileName);

                openFilesAdapter.notifyDataSetChanged();

                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction().remove(table);

                // With no files left, the screen goes back to its empty state. Otherwise the
                // removal is committed together with showing the last file in the list; for
                // example closing b in [a, b, c] shows c.
                if (openFilesAdapter.getCount() == 0) {
                    emptyView.setVisibility(View.VISIBLE);

                    removeDrawerToggle();
                    
                    fragmentTransaction.commitAllowingStateLoss();

                    updateMenu();
                    updateTitle();
                } else {
                    showFile(fragmentTransaction, openFilesAdapter.getItem(openFilesAdapter.getCount() - 1));
                }
            }
            
            return true;
        case R.id.edit_undo:
            UndoableFileBuffer undoApi = getCurrentFile();

            if (undoApi != null) {

                // undo returns the block it restored, or null when nothing was undone. The table
                // marks that block and scrolls to its start.
                EmptyBlock undoEntry = undoApi.undo();

                if (undoEntry != null) {
                    getCurrentTable().setMarkedSection(undoEntry);

                    getCurrentTable().scrollToOffset (undoEntry.getStart());
                }
            }
            
            return true;
        case R.id.find:
            if (getCurrentFile() != null) {

                // The search dialog hands its byte arrays to startSearch, and a null replace array
                // means a plain search.
                final FindDialog findDialog = FindDialog.newInstance();
                findDialog.setOnConfirmListener(this::startSearch);
                findDialog.show(getSupportFragmentManager(), DialogTags.TAG);
            }
            
            return true;
        case R.id.jump:
            UndoableFileBuffer file = getCurrentFile();
            if (file != null) {
                
                final JumpDialog jumpDialog = JumpDialog.newInstance();
                // The jump dialog reuses the search listener's shape. Only the search bytes are
                // used, as the target offset, and the buffer is the one current when the menu was
                // clicked.
                jumpDialog.setOnConfirmListener((search, replace, backward, all) ->
                        jumpToBytes(file, search, replace, backward, all));
                
                jumpDialog.show(getSupportFragmentManager(), DialogTags.TAG);
            }
            
            return true;
            
        case R.id.open_file:
            openBrowser(FILE_OPEN, null);

            return true;
        case R.id.save_file:
            // Given no path, SaveFileTask saves the buffer in place.
            if (getCurrentFile() != null){
                new SaveFileTask().execute();
            }

            return true;
        case R.id.save_file_as: {
            UndoableFileBuffer saveAs = getCurrentFile();
            if (saveAs != null) {
                showSaveAsDialog(saveAs.getDisplayPath());
            }

            return true;
        }
            
        case R.id.save_diff: {
            UndoableFileBuffer document = getCurrentFile();
         
            if (document == null) {
                return true;
            }
            
            // A diff needs at least one undo step; without one, no dialog is shown.
            if (!document.hasUndo()) {
                Toast.makeText(this, R.string.no_changes, Toast.LENGTH_LONG).show();
                return true;
            }

            // The suggested name is the file's own path with ".diff" added, for example
            // "/sdcard/a.bin" becomes "/sdcard/a.bin.diff".
            showSaveDiffDialog(document.getDisplayPath() + ".diff");

            return true;
        }

        case R.id.apply_diff:
            UndoableFileBuffer document = getCurrentFile();

            if (document != null) {
                // Unsaved edits need a yes before the browser opens, and a no leaves everything as
                // it is.
                if (document.isModified()) {
                    new AlertDialog.Builder(this)
                            .setMessage(getString(R.string.unsaved_data_alert))
                            .setPositiveButton(getString(android.R.string.yes), this::applyDiffConfirmed)
                            .setNegativeButton(getString(android.R.string.no), null)
                            .show();
                } else {
                    openBrowser(FILE_APPLY_DIFF, null);
                }
            }

            return true;
        case R.id.settings:
            SettingsActivity_.newBuilder(this).withCode(REQ_SETTINGS).startForResult(REQ_SETTINGS);
            
            return true;
        }
        
        return false;
    }

    final void startSearch(byte[] search, byte[] replace, boolean backward, boolean all) {

        new SearchReplaceTask(backward, all, search, replace).execute();
    }

    void applyDiffConfirmed(DialogInterface dialog, int which) {
        openBrowser(FILE_APPLY_DIFF, null);
    }

    /**
     * The replace, backward and all flags only keep the dialog's listener shape and are not read.
     */
    final void jumpToBytes(UndoableFileBuffer file, byte[] search, byte[] replace, boolean backward, boolean all) {
        // The bytes are read as an unsigned big-endian number, so {0x01, 0x00} gives offset 256.
        // Only the low 64 bits survive longValue, and a set top bit gives a negative offset.
        long offset = new BigInteger(1, search).longValue();
        
        // An offset equal to the modified length passes, which allows a jump to the very end.
        // Larger or negative values show the size limit and do nothing else.
        if (offset < 0 || offset > file.getModifiedLength()) {
            Toast.makeText(this, String.format(getString(R.string.file_size_limit), file.getModifiedLength()), Toast.LENGTH_SHORT).show();
            return;
        }
        
        // A block that starts and ends at the same offset marks a single position before scrolling
        // to it.
        getCurrentTable().setMarkedSection(new EmptyBlock(offset, offset));
        getCurrentTable().scrollToOffset(offset);
    }

    /*
     * Shows SaveDiff dialog.
     */
    private void showSaveDiffDialog(final String path) {
        // The dialog reads the suggested path from its arguments under this key.
        final Bundle args = new Bundle();
        args.putString("SelectFileDialog.file_name", path);

        final SelectFileDialogFragment dialog = new SelectFileDialogFragment();
        dialog.setArguments(args);

        // Confirming saves the diff of the current file to whatever path is in the dialog at that
        // moment.
        dialog.setPositiveListener((d, which) -> saveDiffConfirmed(dialog, d, which));
        // Browsing closes this dialog. The browser's pick comes back through onActivityResult to
        // requestSaveDiff, which opens this dialog again with the chosen path.
        dialog.setBrowseListener((d, which) -> browseDiffConfirmed(path, d, which));
        dialog.show(getSupportFragmentManager(), "SelectFileDialog");
    }
    
    void saveDiffConfirmed(SelectFileDialogFragment fragment, DialogInterface dialog, int which) {
        if (getCurrentFile() != null) {
            // Both the current path and the target are passed as strings, and SaveDiffTask looks
            // the buffer up again by path in the background.
            new SaveDiffTask().execute(getCurrentFile().getDisplayPath(), fragment.getFilePath());
        }

        dialog.dismiss();
    }

    /*
     * Opens the file browser to pick where the diff is saved.
     */
    private void browseDiffConfirmed(final String path, DialogInterface dialog, int which) {
        openBrowser(FILE_SAVE_DIFF, path);
        dialog.dismiss();
    }
    
    /**
     * Works like showSaveDiffDialog, but confirming saves the whole file and browsing returns
     * through the FILE_SAVE_AS code.
     */
    private void showSaveAsDialog(final String requestName) {
        final Bundle args = new Bundle();
        args.putString("SelectFileDialog.file_name", requestName);

        final SelectFileDialogFragment dialog = new SelectFileDialogFragment();
        dialog.setArguments(args);

        dialog.setPositiveListener((d, which) -> saveFileConfirmed(dialog, d, which));
        dialog.setBrowseListener((d, which) -> browseSaveAsConfirmed(requestName, d, which));
        dialog.show(getSupportFragmentManager(), "SelectFileDialog");
    }
    
    void saveFileConfirmed(SelectFileDialogFragment fragment, DialogInterface dialog, int which) {
        // The dialog's path is passed as the only argument, which saveFile compares with the
        // current path to choose between saving in place and copying.
        new SaveFileTask().execute(fragment.getFilePath());

        dialog.dismiss();
    }

    private void browseSaveAsConfirmed(String fileName, DialogInterface dialog, int which) {
        openBrowser(FILE_SAVE_AS, fileName);
        dialog.dismiss();
    }
    /**
     * Applies a diff file to an open buffer in the background. The result map holds either "error"
     * or "file_name".
     */
    private class LoadDiffTask extends AsyncDialogTask<String, Map<String, String>> {
        LoadDiffTask() {
            super(HexTableActivity.this, getString(R.string.loading_process), false);
        }

        @Override
        protected Map<String, String> doInBackground(String... paths) {
            // The two arguments must come in this order: the open file's path first, then the diff
            // file.
            String path = paths[0];
            String diffPath = paths[1];

            UndoableFileBuffer buf = null;

            try {
                buf = ProviderManager.getInstance().getProvider(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            Map<String, String> result = new HashMap<String, String>();
            
            // When no provider is found for the path, the error says the file is not open and no
            // read is tried.
            if (buf != null) {
                try {
                    buf.readDiff(new File(diffPath));

                    result.put("file_name", diffPath);
                } catch (FileException e) {
                    e.printStackTrace();

                    result.put("error", e.getMessage());
                }
            } else {
                result.put("error", getString(R.string.file_not_opened));
            }
            
            return result;
        }

        @Override
        protected void onPostExecute(Map<String, String> result) {
            super.onPostExecute(result);
            
            if (result.containsKey("error")) {
                Toast.makeText(activity, activity.getString(R.string.error) + " : " + result.get("error"), Toast.LENGTH_LONG).show();
            } else {
                // After a diff is read, the visible table is redrawn so the changed bytes show.
                getCurrentFragment().getHexTable().invalidate();

                Toast.makeText(activity, activity.getString(R.string.diff_loaded) + " : " + result.get("file_name"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Writes the current buffer's changes as a diff file. It follows the same argument order and
     * result keys as LoadDiffTask.
     */
    private class SaveDiffTask extends AsyncDialogTask<String, Map<String, String>> {

        SaveDiffTask() {
            super(HexTableActivity.this, getString(R.string.saving_process), false);
        }

        @Override
        protected Map<String, String> doInBackground(final String... paths) {
            final String path = paths[0];
            final String newPath = paths[1];
            
            UndoableFileBuffer buf = null;
            try {
                buf = ProviderManager.getInstance().getProvider(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            final Map<String, String> result = new HashMap<String, String>();
            
            if (buf != null) {
                try {
                    buf.writeDiff(new File(newPath));

                    result.put("file_name", newPath);
                } catch (FileException e) {
                    result.put("error", e.getMessage());
                }
            } else {
                result.put("error", getString(R.string.file_not_opened));
            }
            
            return result;
        }

        @Override
        protected void onPostExecute(Map<String, String> result) {
            super.onPostExecute(result);
            
            if (result.containsKey("error")) {
                Toast.makeText(activity, activity.getString(R.string.error) + " : " + result.get("error"), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(activity, activity.getString(R.string.file_saved) + " : " + result.get("file_name"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Runs a search, a single replace, or replace-all over the visible file's fragment, and ends
     * by showing a found block or a count.
     */
    class SearchReplaceTask extends AsyncDialogTask<Void, EmptyBlock> {
        private final boolean backward;
        private final byte[] replaceBytes;
        private final byte[] searchBytes;
        private final boolean replaceAll;
        /**
         * Captured when the task is built, on the UI thread, from the table's current data
         * pointer. The background work therefore starts from where the user was looking.
         */
        private final long startOffset;

        /**
         * Volatile because the background loop increments it while updateReplacedMessage reads it
         * on the UI thread.
         */
        private volatile int replacedCount;
        
        SearchReplaceTask(boolean backward, boolean all, byte[] search, byte[] replace) {
            // The progress dialog says "replace" when replacement bytes are given and "search"
            // otherwise.
            super(HexTableActivity.this, getString(replace == null ? R.string.search : R.string.replace), false);

            this.searchBytes = search;
            this.replaceBytes = replace;
            this.backward = backward;

            this.replaceAll = all;

            this.startOffset = getCurrentFragment().getHexTable().getDataPointer();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);

            // The table is refreshed whenever the progress dialog closes, so replaced bytes are
            // drawn.
            getCurrentFragment().getHexTable().refresh();
        }

        @Override
        protected EmptyBlock doInBackground(Void... voids) {
            return searchOrReplace();
        }

        @Override
        protected void onPostExecute(EmptyBlock result) {
            showResult(result);
        }

        void updateReplacedMessage() {
            // Runs on the UI thread and reads the count as it stands when the posted call runs.
            setMessage(String.format(getString(R.string.replaced_occurences), replacedCount));
        }
        
        protected EmptyBlock searchOrReplace() {
            EmptyBlock result = null;
            
            // Plain search returns the first hit from the start offset in the chosen direction, or
            // null.
            if (replaceBytes == null) {
                result = getCurrentFragment().findPattern(startOffset, searchBytes, backward);
            } else if (replaceAll) {
                result = null;
                
                do {
                    // Each iteration continues past the previous replacement (before it when
                    // backward), so the same place is not changed twice.
                    final long offset = result == null ? startOffset
                            : backward ? result.getStart() - 1 : result.getEnd() + 1;
                    result = getCurrentFragment().replacePattern(offset, searchBytes, replaceBytes, backward);
                    
                    if (result != null) {
                        // A marked hit would restart every later pass next to it.
                        getCurrentFragment().getHexTable().setMarkedSection(new EmptyBlock());
                        runOnUiThread(this::updateReplacedMessage);

                        // Counted only for non-null results, so the final null that ends the loop
                        // is not counted.
                        replacedCount++;
                    }
                } while (result != null);
            } else {
                // A single replace changes one hit at most and returns its block, which showResult
                // then marks.
                result = getCurrentFragment().replacePattern(startOffset, searchBytes, replaceBytes, backward);
            }
            
            return result;
        }

        /**
         * After replace-all the result is always null, so the count decides the message. A single
         * search or replace shows its hit or not_found.
         */
        protected void showResult(final EmptyBlock found) {
            super.onPostExecute(found);
            
            // A replace-all that changed nothing falls through to the not_found toast below.
            if (found == null && replaceAll && replacedCount > 0) {
                Toast.makeText(activity, String.format(getString(R.string.made_replaces), replacedCount),
                        Toast.LENGTH_SHORT).show();
            } else if (found != null) {
                // The start offset is shown in hex, so a hit at 4096 is reported as "(#1000)".
                Toast.makeText(activity, activity.getString(R.string.find_at) + " : " + "(#" +
                        Long.toHexString(found.getStart()) + ")", Toast.LENGTH_SHORT).show();

                final HexTable hexTable = getCurrentFragment().getHexTable();
                // Marking and scrolling are posted to the table's own queue so they run after the
                // table's pending work.
                hexTable.post(() -> {
                    hexTable.setMarkedSection(found);
                    hexTable.scrollToOffset(found.getStart());
                });
            } else {
                Toast.makeText(activity, R.string.not_found, Toast.LENGTH_SHORT).show();
            }
        }
        
    }

   /**
    * Saves the current buffer, either in place or as a copy at a new path, and opens the copy
    * afterwards. Progress percentages come from the buffer's progress listener.
    */
   class SaveFileTask extends AsyncDialogTask<String, Map<String, String>> {
       /**
        * The buffer is captured when the task is created, so a tab switch during the save does not
        * change which file is written.
        */
       private UndoableFileBuffer document = getCurrentFile();
       
       SaveFileTask() {
           super(HexTableActivity.this, getString(R.string.saving_process), true);
       }
       
       @Override
       protected Map<String, String> doInBackground(String... paths) {
           return saveFile(paths);
       }

       @Override
       protected void onPostExecute(Map<String, String> result) {
           onSaveFinished(result);
       }

       @Override
       protected void onCancelled() {
           super.onCancelled();
           // On cancel, the captured buffer is flushed before the user is told the save was
           // cancelled.
           if (document != null) {
               document.flush();

               Toast.makeText(HexTableActivity.this, getString(R.string.save_cancelled), Toast.LENGTH_LONG).show();
           }
       }

       /**
        * Given no path, or the buffer's own path, the file is saved in place; given another path,
        * a copy is written there. The result map records "file_name" even when that value is null.
        */
       protected Map<String, String> saveFile(String... voids) {
           String fileName = null;
           // Only one argument counts as a target name; no arguments means an in-place save.
           if (voids.length == 1) {
               fileName = voids[0];
           }
           // The progress listener is set before saving so the buffer's percentages reach the
           // task's progress reporting.
           document.setProgressListener(this::reportSaveProgress);
           Map<String, String> result = new HashMap<String, String>();

           UndoableFileBuffer newFile = null;
           try {
               if (fileName == null || fileName.equals(document.getDisplayPath())) {
                   document.save();
               } else {
                   try {
                       // The copy is built from the open buffer and written to the new file, while
                       // the open buffer itself keeps its path.
                       newFile = new UndoableFileBuffer(document);
                       newFile.saveTo(new File(fileName));
                   } catch (IOException e) {
                       e.printStackTrace();

                       result.put("error", e.getMessage());
                   } finally {
                       // The copy is closed whether saveTo worked or threw.
                       if (newFile != null) {
                           newFile.close();
                       }
                   }
               }

               // This runs after the copy branch too, even after an IOException; since
               // onSaveFinished checks "error" first, that case still shows as an error.
               result.put("file_name", fileName);
           } catch (FileException error) {
               error.printStackTrace();
               result.put("error", error.getMessage());
           }
           
           return result;
       }

       protected void onSaveFinished(Map<String, String> result) {
           super.onPostExecute(result);
           // Errors win over a file name when both are present.
           if (result.containsKey("error")) {

               String message = getString(R.string.file_not_saved) + ":\n" + result.get("error");
               
               Toast.makeText(HexTableActivity.this, message, Toast.LENGTH_SHORT).show();
           } else if (result.containsKey("file_name")) {
               final String fileName = result.get("file_name");

               if (fileName != null) {

                   String message = getString(R.string.file_saved) + ":\n" + fileName;
                   
                   Toast.makeText(HexTableActivity.this, message, Toast.LENGTH_SHORT).show();
                   
                   // A save to a different path opens the new file in its own tab. An in-place
                   // save leaves a null name and only shows the plain saved toast.
                   if (!fileName.equals(getCurrentFile().getDisplayPath())) {
                       openFile(fileName);
                   }
               } else {
                   Toast.makeText(HexTableActivity.this, getString(R.string.file_saved), Toast.LENGTH_SHORT).show();
               }
           } else {
               // saveFile always puts either "error" or "file_name", so this branch is not reached.
               throw new IllegalStateException("We got a problem here!");
           }
       }

       /**
        * Matches the listener's Integer callback and forwards each percent to publishProgress.
        */
       void reportSaveProgress(Integer percent) {
           publishProgress(percent);
       }
   }

    /**
     * Loads a file's buffer through the provider manager in the background, then adds it as a
     * drawer entry and shows its tab.
     */
    private class OpenFileTask extends AsyncDialogTask<String, UndoableFileBuffer> {

        /**
         * Set on the worker thread when loading throws and read in onOpenFinished to build the
         * error toast.
         */
        private Throwable loadError;

        OpenFileTask() {
            super(HexTableActivity.this, getString(R.string.file_opening), false);
        }

        @Override
        protected UndoableFileBuffer doInBackground(String... paths) {
            return openDocument(paths);
        }

        @Override
        protected void onPostExecute(UndoableFileBuffer file) {
            onOpenFinished(file);
        }

        protected UndoableFileBuffer openDocument(String... voids) {
            UndoableFileBuffer file = null;
            try {
                // getProvider is called on the worker thread, since it can load the file, and any
                // Throwable is caught so the task still finishes.
                file = ProviderManager.getInstance().getProvider(voids[0]);
            } catch (Throwable error) {
                loadError = error;
            }

            return file;
        }

        protected void onOpenFinished(UndoableFileBuffer file) {
            super.onPostExecute(file);
            
            // Nothing is touched once the activity is finishing, so a late load does not change a
            // closing screen.
            if (!isFinishing()) {
                if (file != null) {
                    String fileName = file.getDisplayPath();

                    // A path already in the drawer is not added twice; a new one is appended and
                    // checked as the selected item.
                    if (openFilesAdapter.getPosition(fileName) < 0) {
                        openFilesAdapter.add(fileName);
                        drawerList.setItemChecked(openFilesAdapter.getCount() - 1, true);
                    }
                    
                    emptyView.setVisibility(View.GONE);

                    FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

                    fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);

                    showFile(fragmentTransaction, fileName);

                    // The toggle is put in place after the first open, since it was removed while
                    // the list was empty.
                    installDrawerToggle();

                    updateMenu();
                    updateTitle();
                } else{
                    // A null buffer means loading failed, and its stored error text is shown in
                    // the toast.
                    String errorMessage = getString(R.string.cant_open_file) + ":\n" + loadError.getMessage();

                    Toast.makeText(HexTableActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each time the activity starts, its screen name is reported through the application
        // object.
        HexApp_.getInstance().sendScreen("HexTableActivity");
    }
}
