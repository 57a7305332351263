/*
 * Shows a dialog with one hex-only field for an offset. On confirm it refuses an empty field,
 * parses the text into bytes and closes the dialog. It then hands the bytes to the listener as the
 * first argument of onDataChanged, with null and two false flags for the rest.
 */
package tuba.tools.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import tuba.tools.file.ByteUtils;
import tuba.tools.hexfull.R;

/**
 * Asks for an offset in hex. It is passed on as big-endian bytes, e.g. "100" gives {0x01, 0x00}.
 */
public class JumpDialog extends HexDataDialog {
    private EditText offsetText;

    public static JumpDialog newInstance() {
        return new JumpDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.jump_dialog, null);
        offsetText = view.findViewById(R.id.jump_offset);
        offsetText.setKeyListener(new HexKeyListener());

        return createDialog(R.string.jump_dialog_title, view);
    }

    @Override
    void confirm() {
        // An empty field gets an error and the dialog stays open, so the listener never receives
        // an empty offset.
        if (TextUtils.isEmpty(offsetText.getText())) {
            offsetText.setError(getString(R.string.cant_be_empty));
            return;
        }

        byte[] offset = ByteUtils.hexToBytes(offsetText.getText().toString());

        // The dialog is dismissed before the listener runs, so the listener's work happens with
        // the dialog already gone.
        dismiss();
        if (listener != null) {
            listener.onDataChanged(offset, null, false, false);
        }
    }
}
