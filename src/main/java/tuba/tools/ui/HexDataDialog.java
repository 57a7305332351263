package tuba.tools.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;

import tuba.tools.hexfull.R;

/**
 * Base of the dialogs that hand hex data to a DialogTags.HexDataCallback. OK calls confirm(), which
 * may keep the dialog open on wrong input.
 */
public abstract class HexDataDialog extends DialogFragment {
    DialogTags.HexDataCallback listener;

    public void setOnConfirmListener(DialogTags.HexDataCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is not stored in the arguments, so the instance is kept across recreation.
        setRetainInstance(true);
    }

    Dialog createDialog(int title, View view) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(view)
                // Replaced in onStart, so that wrong input keeps the dialog open.
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The buttons exist only once the dialog is shown, which super.onStart() does.
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> confirm());
        }
    }

    abstract void confirm();
}
