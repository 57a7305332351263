/*
 * Hosts the file browser screen: it makes sure write access to external storage is granted, then
 * adds the browser fragment under tag "FileBrowser" and sets up the toolbar with a back arrow and
 * a title. requestStoragePermission is the entry point, and showBrowserFragment runs next whether
 * permission was already held or the request returns; it needs toolbar assigned first. fileCode
 * and fileName come from the launching intent and are handed to the fragment. The back key first
 * lets the fragment climb one folder and only closes the screen when it declines.
 */
package tuba.tools.browser;

import android.Manifest;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import tuba.tools.HexApp_;
import tuba.tools.file.PermissionHelper;
import tuba.tools.hexfull.R;
import tuba.tools.ui.BaseActivity;

public class FileBrowserActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Value of the "code" extra, handed to the fragment builder; stays 0 when the extra is absent.
     */
    int fileCode;
    String fileName;
    /**
     * Set by the fragment just before it finishes the activity with a picked file.
     */
    protected boolean fileSelected;

    public void markFileSelected() {
        this.fileSelected = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The fragment is shown whatever grantResults holds; runOnUiThread keeps the fragment
        // transaction on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FileBrowserActivity.this.showBrowserFragment();
            }
        });
    }

    void requestStoragePermission() {
        // With permission already held the fragment is added at once; otherwise
        // showBrowserFragment waits for onRequestPermissionsResult.
        if (!PermissionHelper.hasPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            PermissionHelper.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
        } else {
            showBrowserFragment();
        }
    }

    void showBrowserFragment() {
        // Adds only when the container is empty, so repeated calls never stack a second fragment;
        // commitAllowingStateLoss avoids the exception commit throws once state has been saved.
        if (getSupportFragmentManager().findFragmentById(R.id.main_layout) == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.main_layout, FileBrowseFragment.builder().setCode(this.fileCode).setFileName(this.fileName).build(), "FileBrowser");
            transaction.commitAllowingStateLoss();
        }
        // The toolbar is the action bar, so the fragment's options menu shows on it. Set before
        // the navigation listener, which setSupportActionBar would otherwise replace.
        setSupportActionBar(this.toolbar);
        this.toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FileBrowserActivity.this.onNavigationClick(view);
            }
        });
        Bundle extras = getIntent().getExtras();
        // The "title" extra wins; without it the default select_file text is used. Set as the
        // screen's title, which the action bar shows (onPostCreate hands it on again).
        if (extras == null || extras.getString("title") == null) {
            setTitle(R.string.select_file);
        } else {
            setTitle(extras.getString("title"));
        }
    }

    private void onNavigationClick(View view) {
        finish();
    }

    @Override
    public void onBackPressed() {
        FileBrowserFragment fileBrowserFragment = (FileBrowserFragment) getSupportFragmentManager().findFragmentByTag("FileBrowser");
        // Falls back to the default back action when no fragment is found under the tag or
        // navigateUp reports it did not move.
        if (fileBrowserFragment == null || !fileBrowserFragment.navigateUp()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        HexApp_.getInstance().sendScreen("FileBrowserActivity");
    }
}
