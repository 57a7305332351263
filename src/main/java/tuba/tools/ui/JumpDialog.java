package tuba.tools.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import tuba.tools.file.ByteUtils;
import tuba.tools.hexfull.R;

/**
 * Asks for an offset in hex. It is passed on as big-endian bytes, e.g. "100" gives {0x01, 0x00}.
 */
public class JumpDialog extends DialogFragment {
    private DialogTags.HexDataCallback listener;

    private EditText offsetText;

    public static JumpDialog newInstance() {
        return new JumpDialog();
    }

    public void setOnConfirmListener(DialogTags.HexDataCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is not stored in the arguments, so the instance is kept across recreation.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.jump_dialog, null);
        offsetText = view.findViewById(R.id.jump_offset);
        offsetText.setKeyListener(new HexKeyListener());

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.jump_dialog_title)
                .setView(view)
                // Replaced in onStart, so that an empty field keeps the dialog open.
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

    private void confirm() {
        if (TextUtils.isEmpty(offsetText.getText())) {
            offsetText.setError(getString(R.string.cant_be_empty));
            return;
        }

        byte[] offset = ByteUtils.hexToBytes(offsetText.getText().toString());

        dismiss();
        if (listener != null) {
            listener.onDataChanged(offset, null, false, false);
        }
    }
}
