package tuba.tools.hextable;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import tuba.tools.HexApp_;
import tuba.tools.hexfull.R;
import tuba.tools.settings.AppPreferences;
import tuba.tools.ui.HexTable;
import tuba.tools.ui.HexView;

/**
 * Binds the hex_table_fragment views into BaseHexTableFragment fields. Instances are built through
 * builder().
 */
public final class HexTableFragment extends BaseHexTableFragment
        implements HasViews, OnViewChangedListener {
    private View rootView;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ registers with whichever notifier is current, so this fragment's notifier is made
        // current for the call and the previous one is restored after the base onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before the base onCreate, so settings and app are assigned first.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View findViewById(int id) {
        // Binding looks views up through this method, so before onCreateView and after
        // onDestroyView every lookup yields null.
        return (rootView == null ? null : rootView.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from the base class is used as is. The hex table layout is inflated only when the
        // base returns none, and it is not attached because the fragment manager adds it to the
        // container.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.hex_table_fragment, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the root makes findViewById return null, and clearing each bound field keeps
        // the fragment from holding the destroyed view tree while it lives on without a view.
        rootView = null;
        backButton = null;
        forwardButton = null;
        offsetText = null;
        hexTable = null;
        selectionPanel = null;
        editText = null;
        pager = null;
        panel = null;
        beButton = null;
        leButton = null;
        hexModeButton = null;
        decModeButton = null;
        asciiModeButton = null;
        byteSizeButton = null;
        shortSizeButton = null;
        intSizeButton = null;
        modeGroup = null;
        sizeGroup = null;
        orderGroup = null;
        selectionStartText = null;
        selectionEndText = null;
        hexView = null;
        wrapButton = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Calls getActivity(), so the fragment must already be attached when onCreate runs.
        settings = new AppPreferences(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        app = HexApp_.getInstance();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Notifies only after the base handling, when rootView is already set, so lookups in
        // onViewChanged find the inflated views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        backButton = ((ImageView) hasViews.findViewById(R.id.backByteButton));
        forwardButton = ((ImageView) hasViews.findViewById(R.id.forwardByteButton));
        offsetText = ((EditText) hasViews.findViewById(R.id.address_text_view));
        hexTable = ((HexTable) hasViews.findViewById(R.id.hex_table));
        selectionPanel = hasViews.findViewById(R.id.selection_basement);
        editText = ((EditText) hasViews.findViewById(R.id.edit_edit));
        pager = ((ViewPager) hasViews.findViewById(R.id.pager));
        panel = hasViews.findViewById(R.id.edit_block);
        beButton = ((RadioButton) hasViews.findViewById(R.id.button_be));
        leButton = ((RadioButton) hasViews.findViewById(R.id.button_le));
        hexModeButton = ((RadioButton) hasViews.findViewById(R.id.button_hex));
        decModeButton = ((RadioButton) hasViews.findViewById(R.id.button_dec));
        asciiModeButton = ((RadioButton) hasViews.findViewById(R.id.button_ascii));
        byteSizeButton = ((RadioButton) hasViews.findViewById(R.id.button_byte));
        shortSizeButton = ((RadioButton) hasViews.findViewById(R.id.button_short));
        intSizeButton = ((RadioButton) hasViews.findViewById(R.id.button_int));
        modeGroup = ((RadioGroup) hasViews.findViewById(R.id.edit_mode_selector));
        sizeGroup = ((RadioGroup) hasViews.findViewById(R.id.capacity_mode_selector));
        orderGroup = ((RadioGroup) hasViews.findViewById(R.id.endian_mode_selector));
        selectionStartText = ((EditText) hasViews.findViewById(R.id.select_from));
        selectionEndText = ((EditText) hasViews.findViewById(R.id.select_to));
        hexView = ((HexView) hasViews.findViewById(R.id.hex_view));
        wrapButton = hasViews.findViewById(R.id.wrap_button);
        // Each listener is attached only when its view exists, so a layout that lacks a button
        // still binds.
        if (wrapButton != null) {
            wrapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HexTableFragment.this.hidePanel();
                }
            });
        }
        // Back and forward share one handler, which receives the clicked view as its argument.
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HexTableFragment.this.onMoveButtonClick(view);
                }
            });
        }
        if (forwardButton != null) {
            forwardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HexTableFragment.this.onMoveButtonClick(view);
                }
            });
        }
        // Looks up the same view as editText again, typed as TextView, so the watcher can hand
        // that view back with the new text on every change.
        final TextView editTextView = ((TextView) hasViews.findViewById(R.id.edit_edit));
        if (editTextView != null) {
            editTextView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i,
                        int i2, int i3) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i,
                        int i2, int i3) {
                    // Only the during-change callback is forwarded, and it passes the full current
                    // text.
                    HexTableFragment.this.onEditTextChanged(editTextView, charSequence);
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
        }
        // Called last, so every field above is assigned, or null when its view is absent, before
        // setup runs.
        setupViews();
    }

    @Override
    void showMessage(final String caption) {
        // Posted through the UI thread executor with no delay, so callers on background threads
        // can show a message while the base implementation runs on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                HexTableFragment.super.showMessage(caption);
            }
        }, 0L);
    }

    public static HexTableFragmentBuilder_ builder() {
        return new HexTableFragmentBuilder_();
    }

    public static class HexTableFragmentBuilder_ extends FragmentBuilder<HexTableFragmentBuilder_, BaseHexTableFragment> {
        @Override
        public BaseHexTableFragment build() {
            // The arguments gathered by the builder are set on the new fragment before it is
            // returned as the base type.
            HexTableFragment fragment_ = new HexTableFragment();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
