/*
 * Dialog fragment that shows a path field, a browse button, and OK and Cancel buttons. onCreate
 * reads the initial path from the fragment arguments, and building the dialog puts it into the
 * field. Clicks go to listeners set by the host, and getFilePath reads the field's current text
 * back from the live dialog.
 */
package tuba.tools.hextable;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import tuba.tools.HexApp_;
import tuba.tools.hexfull.R;

public class SelectFileDialogFragment extends DialogFragment {
    String fileName;
    DialogInterface.OnClickListener positiveListener;
    DialogInterface.OnClickListener negativeListener;
    DialogInterface.OnClickListener browseListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // With no arguments, fileName stays null and the field is filled with null.
            fileName = getArguments().getString("SelectFileDialog.file_name");
        }
        // Retaining the instance keeps the listener fields, which exist only in memory, across
        // configuration changes instead of losing them with a recreated fragment.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.save_file_dilaog, null);
        view.findViewById(R.id.browse_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectFileDialogFragment.this.onBrowseClicked(view);
            }
        });
        ((EditText)view.findViewById(R.id.file_path)).setText(fileName);
        // Reports a screen view to the app each time the dialog is built.
        HexApp_.getInstance().sendScreen("SelectFileDialog");

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.select_file)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SelectFileDialogFragment.this.onPositiveClicked(dialog, which);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SelectFileDialogFragment.this.onNegativeClicked(dialog, which);
                    }
                })
                .create();
    }

    private void onBrowseClicked(View view) {
        if (browseListener != null) {
            // Passes the fragment's dialog and a button value of 0, since a click on a view has no
            // dialog button of its own.
            browseListener.onClick(getDialog(), 0);
        }
    }

    final void onPositiveClicked(DialogInterface dialog, int which) {
        // With no listener set, the click gets only the dialog's own dismissal.
        if (positiveListener != null) {
            positiveListener.onClick(dialog, which);
        }
    }

    final void onNegativeClicked(DialogInterface dialog, int which) {
        if (negativeListener != null) {
            // A set listener takes over the whole Cancel click; only without one does this code
            // dismiss the dialog.
            negativeListener.onClick(dialog, which);
        } else {
            dialog.dismiss();
        }
    }

    public void setPositiveListener(DialogInterface.OnClickListener positiveListener) {
        this.positiveListener = positiveListener;
    }

    public void setBrowseListener(DialogInterface.OnClickListener browseListener) {
        this.browseListener = browseListener;
    }

    public String getFilePath() {
        // Reads the field from the live dialog so the result includes the user's edits, and
        // returns null while no dialog exists.
        return getDialog() != null ? ((EditText)getDialog().findViewById(R.id.file_path)).getText().toString() : null;
    }
}
