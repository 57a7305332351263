/*
 * Lets the user choose two files, builds their diff and shows it in two hex tables kept in step.
 * setupViews opens the file browser with request 1; onActivityResult stores the original file and
 * posts a request 2 pick, and the second result stores the modified file and posts startDiff.
 * computeDiff shows a progress dialog, builds the blocks and hands them to showDiff, which gives
 * each table a FileDataProvider plus listeners that copy its scroll and zoom to the other table. A
 * missing file name, a build failure or dismissing the progress dialog finishes the activity.
 */
package tuba.tools.hexdiff;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import tuba.tools.browser.HexFileBrowseActivity_;
import tuba.tools.dialog.ProgressDialogFragment;
import tuba.tools.file.FileException;
import tuba.tools.diff.Block;
import tuba.tools.diff.DiffBuilder;
import tuba.tools.diff.FileDataProvider;
import tuba.tools.hexfull.R;
import tuba.tools.hextable.BaseHexTableFragment;
import tuba.tools.ui.BaseActivity;

public class HexDiffActivity extends BaseActivity
{
    /**
     * Set in startDiff and cleared in computeDiff's finally block, so onDestroy cancels only a
     * build that is still running.
     */
    DiffBuilder differ;
    BaseHexTableFragment modifiedFragment;
    File modifiedFile;
    BaseHexTableFragment originalFragment;
    File originalFile;
    /**
     * Used to post the next step so it runs after onActivityResult returns, not inside that
     * callback.
     */
    private Handler handler;

    public HexDiffActivity()
    {
        handler = new Handler();
    }

    void setupViews()
    {
        toolbar.setTitle(R.string.title_file_diff);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        originalFragment = (BaseHexTableFragment)getSupportFragmentManager().findFragmentById(R.id.original_table);
        modifiedFragment = (BaseHexTableFragment)getSupportFragmentManager().findFragmentById(R.id.modified_table);
        // The first pick starts as soon as the views are set up.
        openFileBrowser(1, null);
    }

    protected void openFileBrowser(int requestCode, String fileName)
    {
        HexFileBrowseActivity_.IntentBuilder intentBuilder = HexFileBrowseActivity_.intentBuilder(this).extra("req_id", requestCode);
        // Only codes 1 and 2 add a title; any other code launches the browser without one.
        switch (requestCode)
        {
        case 1:
            intentBuilder.extra("title", getString(R.string.select_first_file));
            break;

        case 2:
            intentBuilder.extra("title", getString(R.string.select_second_file));
            break;
        }
        intentBuilder.extra("show_exit_ad", false);
        if (fileName != null)
        {
            // Only the last path segment is passed, not the directory.
            intentBuilder.extra("file_name", (new File(fileName)).getName());
        }
        // The request code comes back to onActivityResult, where it selects which file the result
        // fills.
        intentBuilder.startForResult(requestCode);
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            handled = true;
        } else
        {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    protected void onDestroy()
    {
        super.onDestroy();
        if (differ != null)
        {
            differ.cancel();
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        String fileName;
        // A browser closed without a choice may return no intent or no extras; both count as no
        // file.
        if (intent != null && intent.getExtras() != null)
        {
            fileName = intent.getExtras().getString("file_name");
        } else
        {
            fileName = null;
        }
        if (fileName == null)
        {
            // No file at either step ends the whole comparison.
            finish();
        } else
        {
            switch (requestCode)
            {
            case 1:
                originalFile = new File(fileName);
                // Request 2 is only ever opened from here, so originalFile is set before
                // modifiedFile.
                handler.post(PickSecondFileRunnable.create(this));
                break;

            case 2:
                modifiedFile = new File(fileName);
                // Both files are set by now, so the diff can start.
                handler.post(StartDiffRunnable.create(this));
                break;
            }
        }
    }

    final void pickSecondFile()
    {
        openFileBrowser(2, null);
    }

    final void startDiff()
    {
        differ = new DiffBuilder(originalFile, modifiedFile);
        computeDiff();
    }

    /**
     * In HexDiffActivity_ this runs on a background thread, and showProgress, showDiff, showError
     * and dismissProgress are posted to the main thread there.
     */
    void computeDiff()
    {
        showProgress();
        try
        {
            showDiff(differ.build());
        }
        catch (FileException e)
        {
            // A FileException shows its message and finishes; any other throwable goes to
            // showDiff(null), which shows the generic build error and finishes.
            showError(e.getMessage(), true);
        }
        catch (Throwable throwable)
        {
            throwable.printStackTrace();
            showDiff(null);
        }
        finally
        {
            // Cleared on every path, success or failure, before the dialog is dismissed.
            differ = null;
            dismissProgress();
        }
    }

    void showError(String message, boolean finishActivity)
    {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        if (finishActivity)
        {
            finish();
        }
    }

    void showDiff(ArrayList<Block> blocks)
    {
        if (blocks == null)
        {
            Toast.makeText(this, getString(R.string.error_build_diff), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        try
        {
            // Both tables share one blocks list; the last argument is true for the original table
            // and false for the modified one.
            originalFragment.getHexTable().setProvider(new FileDataProvider(originalFile, blocks, true));
            // Each table's listeners drive the other table, so scrolling or zooming either one
            // keeps both aligned.
            originalFragment.getHexTable().setOnScrollListener(OriginalScrollListener.create(this));
            originalFragment.getHexTable().setOnZoomListener(OriginalZoomListener.create(this));
            modifiedFragment.getHexTable().setProvider(new FileDataProvider(originalFile, blocks, false));
            modifiedFragment.getHexTable().setOnScrollListener(ModifiedScrollListener.create(this));
            modifiedFragment.getHexTable().setOnZoomListener(ModifiedZoomListener.create(this));
            return;
        }
        catch (Throwable throwable)
        {
            // After the toast control falls through to finish; the success path returns before
            // reaching it.
            Toast.makeText(this, getString(R.string.error_build_diff), Toast.LENGTH_LONG).show();
        }
        finish();
    }

    /**
     * This method and the three below it are called by the scroll and zoom listeners, each moving
     * or zooming the table opposite the one the user touched.
     */
    void scrollModified(long offset)
    {
        modifiedFragment.getHexTable().setScrollOffset(offset);
    }

    void setModifiedZoom(int columns)
    {
        modifiedFragment.getHexTable().setZoomColumns(columns);
    }

    void scrollOriginal(long offset)
    {
        originalFragment.getHexTable().setScrollOffset(offset);
    }

    void setOriginalZoom(int columns)
    {
        originalFragment.getHexTable().setZoomColumns(columns);
    }

    void dismissProgress()
    {
        // Looked up by tag, so nothing happens when no dialog is showing.
        ProgressDialogFragment progressDialog = (ProgressDialogFragment)getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG);
        if (progressDialog != null)
        {
            // Only the user's dismissal (Back while building) closes the screen, not this one.
            progressDialog.setOnDismissListener(null);
            progressDialog.dismissAllowingStateLoss();
        }
    }

    void showProgress()
    {
        // Adds a dialog only when none with this tag exists, so repeated calls do not stack
        // dialogs.
        if (getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG) == null)
        {
            ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance(getString(R.string.processing), false);
            progressDialog.setOnDismissListener(FinishOnDismissListener.create(this));
            // Added at once, so the dismissProgress posted after it finds the dialog.
            progressDialog.showNow(getSupportFragmentManager(), ProgressDialogFragment.TAG);
        }
    }

    /**
     * Reached by any dismissal that still has this listener, such as the user closing the dialog
     * while the diff builds.
     */
    void finishAfterDismiss(DialogInterface dialog)
    {
        finish();
    }
}
