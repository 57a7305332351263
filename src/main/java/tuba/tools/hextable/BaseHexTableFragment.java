/*
 * Runs a hex table with a slide-up editor panel that changes the value under a cursor, plus a
 * contextual action mode for selecting, copying, cutting, pasting and filling blocks. Clicking a
 * byte sets cursor and opens the panel. updateEditor reads editSize bytes at cursor from the
 * table's UndoableFileBuffer and shows them as hex, decimal or UTF-8 text. commitEdit parses typed
 * text back the reverse way and patches the buffer, so both depend on the shared fields editMode,
 * editSize, byteOrder and cursor. setupViews must run once the view fields are assigned: it wires
 * listeners and loads the provider named by the "TableFragment.file_name" argument. findPattern
 * and replacePattern search a temporary copy of that provider.
 */
package tuba.tools.hextable;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import tuba.tools.HexApp;
import tuba.tools.file.ByteUtils;
import tuba.tools.file.FileException;
import tuba.tools.diff.EmptyBlock;
import tuba.tools.diff.ProviderManager;
import tuba.tools.diff.UndoableFileBuffer;
import tuba.tools.hexfull.R;
import tuba.tools.settings.AppPreferences;
import tuba.tools.ui.HexKeyListener;
import tuba.tools.ui.HexTable;
import tuba.tools.ui.HexView;

/**
 * Because the fragment is its own long-click listener, a long press on the table starts the
 * selection action mode.
 */
public class BaseHexTableFragment extends Fragment implements View.OnLongClickListener {

    /**
     * Tags for the three text forms of the edited value; updateEditor and commitEdit throw
     * IllegalStateException for any other value.
     */
    private static final int EDIT_HEX = 1, EDIT_DEC = 2, EDIT_ASCII = 3;
    /**
     * BYTE_LE makes updateEditor and commitEdit reverse the bytes, so a multi-byte value is shown
     * and typed most significant byte first while being stored the other way round.
     */
    private static final int BYTE_BE = 0, BYTE_LE = 1;
    /**
     * Buffer opened for the file argument. It backs the searches, long clicks and select-all,
     * while editing goes through the table's own provider.
     */
    private transient UndoableFileBuffer provider;
    /**
     * Non-null only while the selection action mode is showing; byte clicks and new long clicks
     * are ignored during that time.
     */
    private transient ActionMode actionMode;

    ImageView backButton, forwardButton;
    View selectionPanel;
    EditText offsetText, editText, selectionStartText, selectionEndText;
    ViewPager pager;
    View panel;
    RadioGroup modeGroup, orderGroup, sizeGroup;
    RadioButton hexModeButton, decModeButton, asciiModeButton,
                beButton, leButton,
                byteSizeButton, shortSizeButton, intSizeButton;


    /**
     * Maximum number of characters the editor accepts for the current mode and size. It is set by
     * updateEditor and compared against the caret position in onEditTextChanged.
     */
    int editLength;

    /**
     * Current editor form, one of EDIT_HEX, EDIT_DEC or EDIT_ASCII.
     */
    private int editMode;
    /**
     * Number of bytes edited at once: 1, 2 or 4, as chosen by onSizeChanged.
     */
    private int editSize;
    /**
     * BYTE_BE or BYTE_LE, chosen by onOrderChanged.
     */
    private int byteOrder;
    /**
     * Data offset of the first byte shown in the editor; move buttons and auto-advance change it
     * in steps of editSize.
     */
    private long cursor;

    /**
     * Sets the defaults of hex form, one byte and big-endian. With setRetainInstance(true) the
     * same instance survives a configuration change, so these fields, cursor and provider keep
     * their values and setupViews restores the radio buttons from them.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        editMode = EDIT_HEX;
        editSize = 1;
        byteOrder = BYTE_BE;
        setRetainInstance(true);
    }

    HexView hexView;
    HexTable hexTable;
    View wrapButton;

    /**
     * Runs on every change to the editor text. commitEdit returns true only when the text parsed
     * to at most editSize bytes and was patched into the buffer, so partial or invalid input
     * leaves the data and cursor alone.
     */
    void onEditTextChanged(TextView editText, CharSequence s) {
        if (commitEdit(true)) {
            getHexTable().invalidate();
            // A full value typed leaves the caret at editLength; updateEditor's own setText leaves
            // it at 0, so loading the next unit does not move on again.
            if (editText.getSelectionEnd() >= editLength) {
                cursor += editSize;
                updateEditor();
                getHexTable().invalidate();
            }
        }
    }

    /**
     * Wires the views after they are assigned. The radio buttons are checked from the saved fields
     * before any change listener is set, so restoring them does not call onModeChanged,
     * onSizeChanged or onOrderChanged and rebuild the editor. Without a non-empty file name
     * argument no provider, click listeners or selection fields are set up.
     */
    public void setupViews() {
        panel.setVisibility(View.GONE);

        pager.setAdapter(new TablePagerAdapter());
        editText.setOnFocusChangeListener(this::onEditFocusChanged);
        switch (byteOrder) {
            case BYTE_BE:
                beButton.setChecked(true);
                break;

            case BYTE_LE:
                leButton.setChecked(true);
                break;
        }
        switch (editMode) {
            case EDIT_HEX:
                hexModeButton.setChecked(true);
                break;

            case EDIT_DEC:
                decModeButton.setChecked(true);
                break;

            case EDIT_ASCII:
                asciiModeButton.setChecked(true);
                break;
        }
        switch (editSize) {
            case 1:
                byteSizeButton.setChecked(true);
                break;

            case 2:
                shortSizeButton.setChecked(true);
                break;

            case 4:
                intSizeButton.setChecked(true);
                break;
        }
        modeGroup.setOnCheckedChangeListener(this::onModeChanged);
        sizeGroup.setOnCheckedChangeListener(this::onSizeChanged);
        orderGroup.setOnCheckedChangeListener(this::onOrderChanged);
        if ( (getArguments() != null) && (!TextUtils.isEmpty(getArguments().getString("TableFragment.file_name")))) {
            String file = getArguments().getString("TableFragment.file_name");
            // On an IOException or FileException only a toast is shown, and provider keeps
            // whatever value it had, so the table gets no provider when none was ever loaded.
            try {
                provider = ProviderManager.getInstance().getProvider(file);
           } catch ( IOException e) {
                Toast.makeText(getActivity(), getString(R.string.io_error), Toast.LENGTH_LONG).show();
            } catch ( FileException e) {
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
            if (provider != null)
                hexTable.setProvider(provider);
            hexTable.setOnByteClickListener(this::onByteClick);
            hexTable.setOnLongClickListener(this);
            // Fires on every layout pass of the table; refreshCursor then keeps the edited bytes
            // in view while the panel is open.
            hexTable.getViewTreeObserver().addOnGlobalLayoutListener(this::refreshCursor);
            initSelectionFields();
        }
    }
    HexApp app;
    /**
     * Called on both gaining and losing focus. Posting defers showKeyboard until the focus change
     * has been handled.
     */
    void onEditFocusChanged(View v, boolean hasFocus) {
        editText.post(this::showKeyboard);
    }

    final void showKeyboard() {
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }

    }
    AppPreferences settings;
    /**
     * Maps the checked button id to editMode and rebuilds the editor; an unknown id keeps the old
     * mode but still refreshes.
     */
    void onModeChanged(RadioGroup r, int id) {
        switch (id) {
            case R.id.button_hex:
                editMode = EDIT_HEX;
                break;

            case R.id.button_dec:
                editMode = EDIT_DEC;
                break;

            case R.id.button_ascii:
                editMode = EDIT_ASCII;
                break;

        }
        updateEditor();
    }

    /**
     * Sets editSize to 1, 2 or 4 bytes from the checked button and reloads the editor, which moves
     * the selection and the input length limit.
     */
    void onSizeChanged(RadioGroup r, int id) {
        switch (id) {
            case R.id.button_byte:
                editSize = 1;
                break;

            case R.id.button_short:
                editSize = 2;
                break;

            case R.id.button_int:
                editSize = 4;
                break;
        }
        updateEditor();
    }

    void onOrderChanged(RadioGroup r, int id) {
        if (id == R.id.button_be)
            byteOrder = BYTE_BE;
        else if (id == R.id.button_le)
            byteOrder = BYTE_LE;
        updateEditor();
    }

    /**
     * Supplies the two pages of the panel's pager. It creates no views: each page is a view
     * already in the fragment's layout, looked up by id, so the object returned is the view itself
     * and isViewFromObject compares by identity.
     */
    class TablePagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            int id;
            switch (position) {
                case 0:
                    id = R.id.edit_page;
                    break;
                case 1:
                    id = R.id.settings_page;
                    break;
                // Positions beyond 1 fall back to id 0; getCount keeps the pager at positions 0
                // and 1.
                default:
                    id = 0;
            }
            return getView() == null ? null : getView().findViewById(id);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title;
            switch (position) {
                case 0:
                    title = getString(R.string.edit);
                    break;
                case 1:
                    title = getString(R.string.options);
                    break;
                default:
                    title = "";
            }
            return title;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
    }

    /**
     * Ignored while the action mode is active or no provider is set. Otherwise the clicked offset
     * becomes cursor and the editor loads the bytes from there.
     */
    void onByteClick(View parent, long dataOffset, int color) {
        if (actionMode == null && hexTable.getProvider() != null) {
            cursor = dataOffset;
            showPanel();
            updateEditor();
        }
    }

    /**
     * Re-scrolls only while the panel is visible, so layout passes with the panel hidden leave the
     * scroll position alone.
     */
    final void refreshCursor(){
        if ( (panel != null) && (panel.getVisibility() == View.VISIBLE))
            scrollTo(cursor);
    }

    /**
     * Scrolling waits for the end of the slide-up animation, so scrollTo, which reads the panel's
     * height, runs once the panel is in place.
     */
    void showPanel() {
        if (panel.getVisibility() != View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    scrollTo(cursor);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            panel.startAnimation(animation);
            panel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Commits pending text, slides the panel down, hides the soft keyboard and clears the
     * highlighted edit range. Does nothing if the panel is already gone.
     */
    public void hidePanel() {
        if (panel.getVisibility() != View.GONE) {
            // A pending edit is written before the panel closes, with false as the bounded flag.
            commitEdit(false);
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
            panel.startAnimation(animation);
            panel.setVisibility(View.GONE);
            InputMethodManager imm =  (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(panel.getWindowToken(), 0);
            hexTable.clearEditSelection();
            hexTable.invalidate();
        }
    }

    /**
     * Steps by editSize, so with 4-byte values a cursor at 0x20 moves to 0x1C or 0x24. The editor
     * is reloaded before scrolling.
     */
    void onMoveButtonClick(View button) {
        int buttonId = button.getId();
        if (buttonId == R.id.backByteButton) {
            cursor -= editSize;
        } else if (buttonId == R.id.forwardByteButton) {
            cursor += editSize;
        }
        updateEditor();
        scrollTo(cursor);
    }

    /**
     * Fills the editor from the bytes at cursor and sets the length limit, input type and move
     * buttons to match. Returns at once while the table has no provider.
     */
    private void updateEditor() {
        UndoableFileBuffer ufb = (UndoableFileBuffer) getHexTable().getProvider();
        if (ufb == null)
            return;
        editText.setError(null);
        offsetText.setText(ByteUtils.toPaddedHex(cursor, 4));
        // When readBytes returns null, editSize zero bytes are written at cursor and read back, so
        // the editor always has a value to show.
        byte[] result = ufb.readBytes(cursor, editSize);
        if (result == null) {
            byte[] empty = new byte[editSize];
            ufb.writeAt(cursor, empty);
            result = ufb.readBytes(cursor, editSize);
        }
        // Reversal happens on the array read for display; commitEdit reverses again before
        // writing, keeping both directions symmetric.
        if (byteOrder == BYTE_LE)
            ByteUtils.reverseBytes(result);
        // Highlights the edited range with inclusive ends: cursor 0x10 with editSize 4 marks 0x10
        // through 0x13.
        getHexTable().setEditSelection(new EmptyBlock(cursor, cursor + editSize - 1));
        String text;
        switch (editMode) {
            case EDIT_HEX:
                // Two hex digits per byte: 2, 4 or 8 characters for sizes 1, 2 and 4.
                editLength = editSize * 2;
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                editText.setKeyListener(new HexKeyListener());
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(editLength)});
                text = ByteUtils.toHexString(result);
                break;

            case EDIT_DEC:
                // Three digits per byte: 3 for one byte (up to 255), 6 for two bytes and 12 for
                // four bytes.
                editLength = editSize * 3;
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(editLength)});
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                text = String.valueOf(ByteUtils.bytesToLong(result));
                break;

            case EDIT_ASCII:
                // One character per byte, so a full value is editSize characters.
                editLength = editSize;
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(editLength)});
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                editText.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.NONE, false));
                try {
                    text = new String(result, "UTF8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    text = "";
                }
                break;

            default:
                throw new IllegalStateException("Unknown edit mode : " + editMode);
        }
        // This setText fires onEditTextChanged, which commits the same value again; the caret is
        // not at editLength at that point, so the cursor does not move.
        editText.setText(text);
        // Selecting the whole text makes the next keystroke replace the old value instead of
        // appending to it.
        editText.setSelection(0, text.length());
        // Back is disabled when fewer than editSize bytes lie before cursor; with editSize 4 and
        // cursor 2 it is off.
        if ((cursor - editSize) < 0 || cursor == 0L)
            backButton.setEnabled(false);
        else {
            backButton.setEnabled(true);
        }
        // Forward is disabled when no full unit follows: with a modified length of 100, editSize 4
        // and cursor 96, 96 + 4 >= 100 turns it off.
        if ((cursor + editSize) >= ufb.getModifiedLength())
            forwardButton.setEnabled(false);
        else
            forwardButton.setEnabled(true);
        getHexTable().invalidate();
    }

    /**
     * Parses the editor text in the current form into exactly editSize bytes and patches them at
     * cursor, passing bounded through to patch. Returns false, without writing, for no provider,
     * empty text, a lone sign, unparsable decimal, encoding failure or too many bytes.
     */
    private boolean commitEdit(boolean bounded) {
        UndoableFileBuffer ufb = (UndoableFileBuffer) getHexTable().getProvider();
        if (ufb == null)
            return false;
        String text = editText.getText().toString().trim();
        if (TextUtils.isEmpty(text))
                return false;
        byte[] result;
        switch (editMode) {
            case EDIT_HEX:
                result = ByteUtils.hexToBytes(text);
                break;

            case EDIT_DEC:
                // A lone sign is what the user has typed so far of a signed number, so it is
                // skipped instead of being parsed and rejected.
                if ("-".equals(text) || "+".equals(text)) {
                    return false;
                }

                try {
                    byte[] intBytes = ByteUtils.intToBytes(Integer.parseInt(text));
                    int start;
                    // skip leading zero bytes
                    for (start = 0; start < intBytes.length; start ++) {
                        if (intBytes[start] != 0) {
                            break;
                        }
                    }
                    // The decimal value keeps only its bytes from the first non-zero one on, so
                    // small numbers fit small sizes; a value of 0 leaves an empty array, which the
                    // padding below brings up to editSize.
                    result = new byte[intBytes.length - start];
                    System.arraycopy(intBytes, start, result, 0, intBytes.length - start);
                } catch (Exception e) {
                    return false;
                }
                break;

            case EDIT_ASCII:
                try {
                    result = text.getBytes("UTF8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return false;
                }
                break;

            default:
                throw new IllegalStateException("Unknown edit mode : " + editMode);
        }
        // Short results are padded to editSize; longer ones are rejected with an error on the
        // field, for example three UTF-8 bytes typed while editSize is 2.
        if (result.length < editSize)
            result = ByteUtils.padBytes(result, editSize, false);
        else if (result.length > editSize) {
            editText.setError("Wrong byte length : " + result.length + ", need : " + editSize);
            return false;
        }

        if (byteOrder == BYTE_LE)
            ByteUtils.reverseBytes(result);

        ufb.patch(bounded, cursor, result);
        return true;
    }

    /**
     * Scrolls so the offset sits about halfway up the rows the panel leaves uncovered. With 20
     * rows, a panel 8 rows high and 16 columns, desiredPosition is 192 and offset 500 scrolls to
     * 404, while offset 50 gives a negative delta and no scroll.
     */
    private void scrollTo(long dataOffset) {

        int rowHeight = hexTable.getRowHeight();
        int panelRows = panel.getHeight() / rowHeight;
        int cols = hexTable.getColumns();
        int desiredPosition = (hexTable.getRows() - panelRows) * cols;
        long delta = dataOffset - desiredPosition / 2;
        if (delta > 0) {
            hexTable.scrollToOffset(delta);
        }
    }

    /**
     * Ends the action mode before pausing so its callbacks do not outlive the visible fragment.
     */
    @Override
    public void onPause() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
        super.onPause();
    }

    
    /**
     * Returns the same argument setupViews used to load the provider.
     */
    public String getFileName() {
        return getArguments().getString("TableFragment.file_name");
    }

    /**
     * Searches a fresh UndoableFileBuffer built on provider, so the search does not disturb the
     * shown data, and closes it in finally. A hit of pattern.length bytes becomes the marked
     * section when the view still exists, and the search time is reported through app and the log.
     */
    public EmptyBlock findPattern(long start, byte[] pattern, boolean backward) {
        if (provider == null)
            return null;
        EmptyBlock result = null;
        EmptyBlock markedBlock = hexTable.getMarkedSection();
        // With a marked block, the search restarts next to it instead of at start. For a block at
        // 100, a backward search uses 99 and a forward search uses 101.
        if (markedBlock.getLength() != 0)
            start = markedBlock.getStart() - (backward ? 1 : -1);
        UndoableFileBuffer newUfb = null;
        try {
            newUfb = new UndoableFileBuffer(provider);
            long time = System.currentTimeMillis();
            long offset = newUfb.indexOf(start, pattern, backward);
            time = System.currentTimeMillis() - time;
            app.sendEvent("speed", "search", pattern.length + " in " + newUfb.getModifiedLength(), time);
            Log.d("!!!!!", "Search time : " +  (time / 1000.0f) + " sec.");
            if (offset >= 0) {
                if (getView() != null) {
                    result = new EmptyBlock(offset, offset + pattern.length -1);
                    hexTable.setMarkedSection(result);
                }
            }
        } catch (FileException e) {
            showMessage(e.getMessage());
        } catch (IOException e) {
            showMessage(getString(R.string.io_error));
        }
        finally {
            if ( newUfb!= null)
                newUfb.close();
        }
        return result;
    }

    void showMessage(String text) {
        Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
    }

    /**
     * Uses the same restart rule as findPattern. The replacement is patched into a temporary
     * buffer that is copied back into provider, and the returned block spans value.length bytes,
     * which may differ from the pattern's length. Nothing is changed when the view is gone.
     */
    public EmptyBlock replacePattern(long start, byte[] pattern, byte[] value, boolean backward) {
        if (provider == null)
            return null;
        EmptyBlock result = null;
        EmptyBlock markedBlock = hexTable.getMarkedSection();
        if (markedBlock.getLength() != 0)
            start = markedBlock.getStart() - (backward ? 1 : -1);
        UndoableFileBuffer newUfb = null;
        try {
            newUfb = new UndoableFileBuffer(provider);
            long offset = newUfb.indexOf(start, pattern, backward);
            if (offset >= 0) {
                if (getView() != null) {
                    newUfb.patch(true, offset, value);
                    provider.copyFrom(newUfb);

                    result = new EmptyBlock(offset, offset + value.length -1);
                }
            }
        } catch (FileException e) {
            showMessage(e.getMessage());
        } catch (IOException e) {
            showMessage(getString(R.string.io_error));
        }
        finally {
            if ( newUfb!= null)
                newUfb.close();
        }
        return result;
    }

    /**
     * Applies the typed end bound while selectionEndText has focus. The text is read as hex and
     * clamped so the end never goes below the start; text that does not parse leaves the block as
     * it was, yet it is still re-set and scrolled to.
     */
    TextWatcher endWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            EmptyBlock block = hexTable.getMarkedSection();
            try {
                long end = Long.parseLong(s.toString(), 16);
                if (end < block.getStart())
                    end = block.getStart();
                block.setEnd(end);
            } catch (NumberFormatException ignored) { }
            hexTable.setMarkedSection(block);
            // Puts the end about half a screen from the top: with 20 rows of 16 columns, end 0x200
            // scrolls to 352, and results below zero scroll to 0.
            long desired = block.getEnd() -
                    ( (hexTable.getRows() / 2) * hexTable.getColumns());
            hexTable.scrollToOffset(desired >= 0 ? desired : 0);
        }
    };
    boolean endWatching = false;

    /**
     * Returns true only when the watcher was actually added. endWatching stops it from being
     * registered twice, which would apply each edit twice.
     */
    private boolean attachEndWatcher(EditText editor) {
        if (!endWatching) {
            editor.addTextChangedListener(endWatcher);
            endWatching = true;
        } else
            return false;
        return true;
    }

    /**
     * Returns whether the watcher was attached, so a caller can restore the earlier state
     * afterwards.
     */
    private boolean detachEndWatcher(EditText editor) {
        if (endWatching) {
            editor.removeTextChangedListener(endWatcher);
            endWatching = false;
        } else
            return false;
        return true;
    }

    /**
     * Same as endWatcher but for the start bound, clamped so the start never passes the end.
     */
    TextWatcher startWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            EmptyBlock block = hexTable.getMarkedSection();
            try {
                long start = Long.parseLong(s.toString(), 16);
                if (start > block.getEnd())
                    start = block.getEnd();
                block.setStart(start);
            } catch (NumberFormatException ignored) { }
            hexTable.setMarkedSection(block);
            long desired = block.getStart() -
                    ( (hexTable.getRows() / 2) * hexTable.getColumns());
            hexTable.scrollToOffset(desired >= 0 ? desired : 0);
        }
    };
    boolean startWatching = false;

    /**
     * Tracked by startWatching, so the watcher is added at most once at a time.
     */
    private boolean attachStartWatcher(EditText editor) {
        if (!startWatching) {
            editor.addTextChangedListener(startWatcher);
            startWatching = true;
        } else
            return false;
        return true;
    }


    private boolean detachStartWatcher(EditText editor) {
        if (startWatching) {
            editor.removeTextChangedListener(startWatcher);
            startWatching = false;
        } else
            return false;
        return true;
    }

    /**
     * Both bound fields accept up to 8 hex digits. Their watchers are attached only while focused,
     * so text set from code never moves the selection.
     */
    private void initSelectionFields() {
        configureHexField(selectionStartText);
        configureHexField(selectionEndText);
        selectionStartText.setOnFocusChangeListener(this::onStartFocusChanged);
        selectionEndText.setOnFocusChangeListener(this::onEndFocusChanged);
    }

    /**
     * On losing focus the watcher is removed first, so rewriting the field with the formatted
     * start does not feed back into the marked section.
     */
    void onStartFocusChanged(View v, boolean hasFocus) {
        if (!hasFocus) {
            detachStartWatcher(selectionStartText);
            EmptyBlock pb = hexTable.getMarkedSection();
            selectionStartText.setText(ByteUtils.toPaddedHex(pb.getStart(), 4));
        } else
            attachStartWatcher(selectionStartText);
    }

    void onEndFocusChanged(View v, boolean hasFocus) {
        if (!hasFocus) {
            detachEndWatcher(selectionEndText);
            EmptyBlock pb = hexTable.getMarkedSection();
            selectionEndText.setText(ByteUtils.toPaddedHex(pb.getEnd(), 4));
        } else
            attachEndWatcher(selectionEndText);
    }

    private void configureHexField(EditText hexField) {
        hexField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        hexField.setKeyListener(new HexKeyListener());
        hexField.setLongClickable(false);
        hexField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
    }

    /**
     * Starts the selection action mode once per session, closing the editor panel (and committing
     * its text). Returns true in every case, so the long press is consumed even when nothing
     * starts.
     */
    @Override
    public boolean onLongClick(View v) {
        if (actionMode == null && provider != null) {
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new SelectionCallback());
            hidePanel();
        }
        return true;
    }

    public HexTable getHexTable() {
        return hexTable;
    }

    /**
     * Returns true when it closed the panel, so a caller can tell whether the event was used.
     */
    public boolean closePanelIfOpen() {
        if (panel.getVisibility() == View.VISIBLE) {
            hidePanel();
            return true;
        }
        return false;
    }

    /**
     * Drives the selection action mode: shows the selection panel, keeps the bound fields in sync
     * with the table and runs the copy, paste, cut, fill and select-all items.
     */
    class SelectionCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            getActivity().getMenuInflater().inflate(R.menu.copypast_menu, menu);
            if ( hexTable.getProvider() != null) {
                hexTable.setMode(2);
                selectionPanel.setVisibility(View.VISIBLE);
                hexTable.setOnSelectionChangeListener(this::updateSelectionFields);
            }
            return true;
        }

         /**
          * Called by the table when the selection moves. Watchers are detached while the text is
          * rewritten and reattached only if they were attached before; caret positions are kept
          * across the rewrite.
          */
         final void updateSelectionFields(View v, long start, long end) {
            if (actionMode != null) {
                selectionEndText.setSelected(false);
                boolean startAttached = detachStartWatcher(selectionStartText);
                boolean endAttached = detachEndWatcher(selectionEndText);
                int cursorPosition = selectionStartText.getSelectionStart();
                selectionStartText.setText(ByteUtils.toPaddedHex(start, 4));
                selectionStartText.setSelection(cursorPosition);
                cursorPosition = selectionEndText.getSelectionStart();
                selectionEndText.setText(ByteUtils.toPaddedHex(end, 4));
                selectionEndText.setSelection(cursorPosition);
                if (startAttached)
                    attachStartWatcher(selectionStartText);
                if (endAttached)
                    attachEndWatcher(selectionEndText);
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false because the menu is filled once in onCreateActionMode and never
            // changes afterwards.
            return false;
        }

        /**
         * Paste, cut and fill finish the action mode after setting up the table; select-all keeps
         * it open. The method reports every item as handled.
         */
        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.copy_item:
                    if (hexTable.getProvider() != null) {
                        try {
                            boolean success = hexTable.copyBlock();
                            Toast.makeText(getActivity(),
                                    success ? R.string.block_copied : R.string.no_selected_block
                                    , Toast.LENGTH_SHORT).show();
                        } catch (OutOfMemoryError e) {
                            Toast.makeText(getActivity(),
                                    getString(R.string.block_is_too_big)
                                    , Toast.LENGTH_LONG).show();
                            return false;
                        }
                    }
                    if (actionMode != null) {
                        actionMode.finish();
                    }
                    break;

                case R.id.paste_item:
                    if (hexTable.getProvider() != null) {
                        if (hexTable.hasCopiedBlock()) {
                            hexView.showMarker(new Point(hexView.getWidth() / 2, hexView.getHeight() / 2));
                            hexTable.resetSelection();
                            hexTable.setMode(4);
                            // The paste point starts halfway into the visible cells: a data
                            // pointer of 256 with 16 columns and 20 rows gives 416.
                            hexTable.setPastAfter( hexTable.getDataPointer() +
                                  (hexTable.getColumns() * hexTable.getRows()) / 2);
                            hexTable.invalidate();
                            Toast.makeText(getActivity(), R.string.put_marker, Toast.LENGTH_SHORT).show();
                        } else
                            Toast.makeText(getActivity(), R.string.no_copied_block, Toast.LENGTH_SHORT).show();
                    }
                    if (actionMode != null) {
                        actionMode.finish();
                        actionMode = null;
                    }
                    break;

                case R.id.cut_item:
                    if (hexTable.getProvider() != null) {
                        if (hexTable.hasSelectedBlock()) {
                            hexTable.cutBlock();
                            Toast.makeText(getActivity(), R.string.block_removed, Toast.LENGTH_SHORT).show();
                        } else
                            Toast.makeText(getActivity(), R.string.no_selected_block, Toast.LENGTH_SHORT).show();
                    }
                    if (actionMode != null) {
                        actionMode.finish();
                        actionMode = null;
                    }
                    break;

                case R.id.paste_empty_item:
                    View view = LayoutInflater.from(getActivity()).inflate(R.layout.paste_empty_block_dialog, null);
                    EditText fillValueText = view.findViewById(R.id.fill_by_value);
                    fillValueText.setKeyListener(new HexKeyListener());
                    EditText fillSizeText = view.findViewById(R.id.block_size);
                    // The positive button gets a no-op listener here and its real handler after
                    // show, so the dialog can stay open when fillBlock finds an empty field.
                    AlertDialog fillDataDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.fill_by_value)
                            .setView(view)
                            .setPositiveButton(android.R.string.ok, SelectionCallback::ignoreDialogClick)
                            .setNegativeButton(android.R.string.cancel, this::clearSelection)
                            .create();

                    fillDataDialog.show();
                    // replace the default handler so the dialog stays open on invalid input
                    final Button positiveButton = fillDataDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    if (positiveButton != null) {
                        positiveButton.setOnClickListener(v -> fillBlock(fillValueText, fillSizeText, fillDataDialog, v));
                    }
                        fillDataDialog.show();
                        if (actionMode != null) {
                            actionMode.finish();
                            actionMode = null;
                        }
                        break;

                    case R.id.select_all:
                        // Selects from 0 through the last byte, both ends inclusive.
                        hexTable.selectRange(0, provider.getModifiedLength() - 1);
                        hexTable.invalidate();
                        break;

                }
                    return true;
            }

        /**
         * Checks both dialog fields and marks the first empty one with an error, leaving the
         * dialog open. Otherwise it sets mode 8 with the size and the first byte of the hex value
         * (0 if none parsed) and dismisses the dialog.
         */
        final void fillBlock(EditText fillValue, EditText fillSize, Dialog fillDialog, View view) {
            hexView.showMarker(new Point(hexView.getWidth() / 2, hexView.getHeight() / 2));
            hexTable.resetSelection();
            if (TextUtils.isEmpty(fillValue.getText())) {
                fillValue.setError(getString(R.string.cant_be_empty));
            } else if (TextUtils.isEmpty(fillSize.getText())) {
                fillSize.setError(getString(R.string.cant_be_empty));
            } else {
                byte[] data = ByteUtils.hexToBytes(fillValue.getText().toString());
                hexTable.setMode(8);
                hexTable.setFillDataSize(Integer.parseInt(fillSize.getText().toString()));
                hexTable.setFillValue(data.length > 0 ? data[0] : 0x0);
                hexTable.invalidate();
                Toast.makeText(getActivity(), R.string.put_marker, Toast.LENGTH_SHORT).show();
                fillDialog.dismiss();
            }
        }

        /**
         * Placeholder for the positive button before its real listener is set.
         */
        static void ignoreDialogClick(DialogInterface dialog, int which) { }

        /**
         * Cancel undoes what opening the fill dialog set up: selection, table mode and marker.
         */
        final void clearSelection(DialogInterface dialog, int which) {
            hexTable.resetSelection();
            hexTable.setMode(0);
            hexView.hideMarker();
            hexTable.invalidate();
        }

        /**
         * Resets the selection only in modes 1 and 2, so the paste and fill modes set just before
         * finish() survive the end of the action mode.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            if (hexTable.getMode() == 2 ||
                    hexTable.getMode() == 1) {
                hexTable.resetSelection();
            }
            selectionPanel.setVisibility(View.GONE);
            hexTable.setOnSelectionChangeListener(null);
            hexTable.invalidate();
            actionMode = null;
        }

    }
}
