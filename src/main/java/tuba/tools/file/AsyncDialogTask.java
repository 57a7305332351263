/*
 * AsyncTask base that shows a ProgressDialogFragment before running, forwards published progress
 * to it, and dismisses it when the task finishes. At each step it finds the fragment by tag in the
 * activity's fragment manager, so the task holds no fragment reference. The task registers itself
 * as the dismiss listener, so a user closing the dialog cancels the task. Subclasses supply
 * doInBackground and publish progress on the dialog's 0 to 100 scale.
 */
package tuba.tools.file;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import tuba.tools.dialog.ProgressDialogFragment;

public abstract class AsyncDialogTask<Params, Result> extends AsyncTask<Params, Integer, Result>
        implements DialogInterface.OnDismissListener {

    protected FragmentActivity activity;
    private String message;
    private boolean showProgress;

    public AsyncDialogTask(FragmentActivity activity, String message, boolean showProgress) {
        this.activity = activity;
        // showProgress is passed to the dialog as its progress flag. It selects the horizontal bar
        // over the spinner.
        this.showProgress = showProgress;
        this.message = message;
    }

    @Override
    protected void onPreExecute() {
        showDialog();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        updateProgress(values);
    }

    protected void updateProgress(Integer... values) {
        ProgressDialogFragment fragment = (ProgressDialogFragment) activity
                .getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG);
        if (fragment != null) {
            // Only the first value is used, so publishProgress must pass at least one.
            fragment.setProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        // Dismissing here also fires onDismiss, whose cancel call has no effect on a task that has
        // already finished.
        dismissDialog();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Interrupts the worker thread. If the task is still running, onCancelled runs instead of
        // onPostExecute.
        cancel(true);
    }

    private void dismissDialog() {
        ProgressDialogFragment fragment = (ProgressDialogFragment) activity
                .getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG);
        if (fragment != null) {
            // Allows dismissal after the activity has saved its state, where a plain dismiss would
            // throw.
            fragment.dismissAllowingStateLoss();
        }
    }

    private void showDialog() {
        // No dialog is shown for a null or finishing activity, and later lookups by tag then find
        // nothing.
        if (activity != null && !activity.isFinishing()) {
            ProgressDialogFragment dialogFragment = ProgressDialogFragment.newInstance(message, showProgress);
            dialogFragment.setOnDismissListener(this);
            ByteUtils.showDialogFragment(activity.getSupportFragmentManager(),
                    dialogFragment, ProgressDialogFragment.TAG);
        }
    }

    public void setMessage(String message){
        ProgressDialogFragment dialog = (ProgressDialogFragment) activity
                .getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG);
        // Before the dialog exists, the message is kept for showDialog. Once it exists, the
        // visible dialog is updated in place and the field is left as it was.
        if (dialog != null && dialog.getDialog() != null) {
            ((ProgressDialog) dialog.getDialog()).setMessage(message);
        } else this.message = message;
    }

}
