/*
 * Retained dialog fragment that shows a cancelable progress dialog, either a 0 to 100 horizontal
 * bar or a spinner, configured from the arguments set by newInstance. Because the instance is
 * retained, onDestroyView detaches the dialog's dismiss listener, so tearing the dialog down
 * during a configuration change does not run onDismiss. A real dismissal still reaches the
 * registered listener through onDismiss.
 */
package tuba.tools.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import tuba.tools.hexfull.R;

public class ProgressDialogFragment extends DialogFragment {

    public static final String TAG = ProgressDialogFragment.class.getSimpleName();
    private static final String ARGS_TITLE = "title";
    private static final String ARGS_PROGRESS = "is_progress";
    private DialogInterface.OnDismissListener mDismissListener;
    /**
     * Set only from the arguments in onCreateDialog. Its initial false is the fallback when that
     * argument is absent.
     */
    private boolean showProgress;

    public static ProgressDialogFragment newInstance(String title, boolean progress) {
        Bundle arguments = new Bundle();
        arguments.putString(ARGS_TITLE, title);
        // Arguments survive recreation, so the dialog is rebuilt with the same title and style.
        arguments.putBoolean(ARGS_PROGRESS, progress);
        ProgressDialogFragment dialogFragment = new ProgressDialogFragment();
        dialogFragment.setArguments(arguments);
        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, together with its dismiss listener, across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        String title = getArguments().getString(ARGS_TITLE);
        showProgress = getArguments().getBoolean(ARGS_PROGRESS, showProgress);
        // A null title falls back to the generic processing string.
        if (title != null) {
            dialog.setMessage(title);
        } else {
            dialog.setMessage(getString(R.string.processing));
        }
        if (showProgress) {
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Callers of setProgress must use this 0 to 100 scale.
            dialog.setMax(100);
        } else {
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        // Back cancels the dialog, which dismisses it and so reaches onDismiss. Touches outside
        // the dialog are ignored.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setOnDismissListener(null);
        }
        super.onDestroyView();
    }

    public ProgressDialog getProgressDialog() {
        // Null before the dialog is created and after it is gone.
        return (ProgressDialog) getDialog();
    }

    public void setProgress(int progress){
        // Progress updates that arrive while there is no dialog are dropped.
        if (getProgressDialog() != null) {
            getProgressDialog().setProgress(progress);
        }
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        // Kept only in a field, not in the arguments, so it holds across retention but not across
        // a fresh instance.
        this.mDismissListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mDismissListener != null) {
            mDismissListener.onDismiss(dialog);
        }
    }
}
