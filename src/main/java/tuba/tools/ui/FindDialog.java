/*
 * Collects a hex search pattern, an optional hex replacement and two flags, and passes the decoded
 * bytes to the callback held by the base class. onCreateDialog inflates the layout, keeps the four
 * views in fields and limits both text fields to hex digits. The base class's OK button then calls
 * confirm, which checks the input, dismisses the dialog and reports.
 */
package tuba.tools.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import tuba.tools.file.ByteUtils;
import tuba.tools.hexfull.R;

/**
 * Asks for a hex pattern to find, an optional hex replacement, the direction and whether every hit
 * is replaced.
 */
public class FindDialog extends HexDataDialog {
    private EditText patternText;
    private EditText replacementText;
    private CheckBox backwardBox;
    private CheckBox replaceAllBox;

    public static FindDialog newInstance() {
        return new FindDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.find_dialog, null);
        patternText = view.findViewById(R.id.find_pattern);
        replacementText = view.findViewById(R.id.find_replacement);
        backwardBox = view.findViewById(R.id.find_backward);
        replaceAllBox = view.findViewById(R.id.find_replace_all);

        patternText.setKeyListener(new HexKeyListener());
        replacementText.setKeyListener(new HexKeyListener());

        return createDialog(R.string.search, view);
    }

    @Override
    void confirm() {
        // An empty pattern puts an error on the field and returns without dismissing, so the
        // dialog stays open for another try.
        if (TextUtils.isEmpty(patternText.getText())) {
            patternText.setError(getString(R.string.cant_be_empty));
            return;
        }

        byte[] search = ByteUtils.hexToBytes(patternText.getText().toString());
        // An empty replacement field means a plain search.
        byte[] replace = TextUtils.isEmpty(replacementText.getText())
                ? null : ByteUtils.hexToBytes(replacementText.getText().toString());

        dismiss();
        // The listener is null when setOnConfirmListener was never called; the dialog still
        // closes, but nothing is reported.
        if (listener != null) {
            listener.onDataChanged(search, replace, backwardBox.isChecked(), replaceAllBox.isChecked());
        }
    }
}
