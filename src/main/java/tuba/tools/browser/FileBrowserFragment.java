/*
 * Shows one directory's entries, listed through RootHelper, for entering folders, picking a file,
 * creating a folder or naming a new file, with an action-bar search field that filters the list.
 * initBrowser picks the start folder (saved path, else storageRoot), starts the terminal if none
 * runs, and loads it; loadDirectory lists, persists and sorts, and displayItems swaps in a new
 * adapter. A picked path leaves through returnFile, to a target fragment via the static Handler or
 * as the activity result. currentPath is shared by loading, navigation and creation; lastPath
 * marks where back stops climbing.
 */
package tuba.tools.browser;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tuba.tools.file.ByteUtils;
import tuba.tools.file.FileComparator;
import tuba.tools.file.FileEntry;
import tuba.tools.file.FileListAdapter;
import tuba.tools.hexfull.R;
import tuba.tools.settings.AppPreferences;
import tuba.tools.shell.RootHelper;

public class FileBrowserFragment extends ListFragment {
    /**
     * Shared by all instances and reset by each constructor; "/sdcard" is used if the external
     * storage path cannot be read.
     */
    static String storageRoot;
    /**
     * Created without a Looper, so it uses the looper of the thread that initialises this class;
     * the listener runs on a later message, after returnFile has popped the back stack. obj is the
     * listener, arg1 the request code, and the path sits under "file_name".
     */
    private static final Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            ((OnFileSelectedListener) message.obj).onFileSelected(message.getData().getString("file_name"), message.arg1);
        }
    };
    TextView pathView;
    AppPreferences settings;
    /**
     * Result code the activity finishes with when a file is picked without a target fragment.
     */
    int resultCode;
    /**
     * Pre-fills the name field of the create dialog.
     */
    String defaultFileName;
    /**
     * Kept so onPause and list clicks can collapse the search field.
     */
    private Menu optionsMenu;
    /**
     * At most one path popup is open; a new long press dismisses the old one.
     */
    private PopupWindow popup;
    /**
     * List last displayed; navigateUp looks for the parent entry in it.
     */
    private ArrayList<FileEntry> items;
    /**
     * Folder opened by initBrowser; navigateUp refuses to climb past it. Starting at /sdcard with
     * /sdcard/Download open, one back returns to /sdcard and the next closes the screen.
     */
    private String lastPath;
    /**
     * Field initializers run before the constructor body, so on the first instance this copies a
     * still-null storageRoot; initBrowser assigns it before loading.
     */
    private volatile String currentPath = FileBrowserFragment.storageRoot;
    /**
     * Attached only while the search field is expanded; each text change refilters the current
     * adapter.
     */
    private TextWatcher filterWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            FileListAdapter fileListAdapter = (FileListAdapter) FileBrowserFragment.this.getListAdapter();
            if (fileListAdapter != null) {
                fileListAdapter.getFilter().filter(charSequence);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    @SuppressLint({"SdCardPath"})
    public FileBrowserFragment() {
        try {
            storageRoot = Environment.getExternalStorageDirectory().getPath();
        } catch (Throwable e) {
            storageRoot = "/sdcard";
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(true);
        // A retained instance keeps its adapter across activity recreation, which is why
        // initBrowser loads only when no adapter is set.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.file_choiser, container, false);
        // Nests ListFragment's own view (list, progress and empty text) inside R.id.container, so
        // setListShown and setEmptyText still work with the custom layout.
        if (view != null) {
            ((ViewGroup) view.findViewById(R.id.container)).addView(super.onCreateView(inflater, container, savedInstanceState));
        }
        return view;
    }

    public void initBrowser() {
        // Needs settings and pathView set and the list view created; an empty saved path falls
        // back to storageRoot.
        String savedPath = this.settings.getCurrentPath().get();
        this.currentPath = savedPath;
        if (TextUtils.isEmpty(savedPath)) {
            this.currentPath = storageRoot;
        }
        try {
            // If starting the terminal fails the error is only logged and the listing still goes
            // ahead.
            if (!RootHelper.getInstance().isHasTerminal()) {
                RootHelper.getInstance().startTerminal(getActivity(), this.settings.getRootAccess().get());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long j) {
                return FileBrowserFragment.this.showItemPopup(adapterView, view, i, j);
            }
        });
        setEmptyText(getString(R.string.no_data));
        this.pathView.setText(" > " + this.currentPath);
        this.lastPath = this.currentPath;
        if (getListAdapter() == null) {
            loadDirectory(this.currentPath);
        }
    }

    /**
     * Shows the long-pressed entry's full path in a popup offset 16dp right of and 70dp above the
     * row's bottom edge; returning true consumes the long press so no click follows.
     */
    final boolean showItemPopup(AdapterView<?> adapterView, View view, int i, long j) {
        if (this.popup != null) {
            this.popup.dismiss();
            this.popup = null;
        }
        View inflate = LayoutInflater.from(getActivity()).inflate(R.layout.popup, null);
        FileEntry fileEntry = (FileEntry) getListAdapter().getItem(i);
        TextView textView = inflate.findViewById(R.id.popupText);
        textView.setText(fileEntry.getPath());
        this.popup = new PopupWindow(inflate, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.popup.setOutsideTouchable(true);
        this.popup.setTouchable(true);
        this.popup.setBackgroundDrawable(new BitmapDrawable());
        this.popup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return FileBrowserFragment.this.onPopupTouch(view, motionEvent);
            }
        });
        this.popup.showAsDropDown(view, (int) ByteUtils.dpToPx(16.0f, getActivity()), (int) ByteUtils.dpToPx(-70.0f, getActivity()));
        return true;
    }

    final boolean onPopupTouch(View view, MotionEvent motionEvent) {
        if (this.popup != null) {
            this.popup.dismiss();
            this.popup = null;
        }
        return true;
    }

    public void setLoading(boolean shown) {
        // false shows ListFragment's progress indicator instead of the list; skipped once
        // detached.
        if (getActivity() != null) {
            setListShown(shown);
        }
    }

    /**
     * On success, path becomes currentPath and is persisted. Outside "/", root and parent entries
     * are added ahead of the files, and FileComparator sets the final order.
     */
    void loadDirectory(String path) {
        setLoading(false);
        String previousPath = this.currentPath;
        ArrayList arrayList = new ArrayList();
        try {
            List<File> listFiles = RootHelper.getInstance().listFiles(getActivity(), path);
            // currentPath changes only after listFiles succeeds, so a failed listing leaves it on
            // the previous folder.
            this.currentPath = path;
            if (!this.currentPath.equals("/")) {
                arrayList.add(new FileEntry("/", FileEntry.FileType.ROOT_FILE));
                // For "/sdcard/Download" the parent entry is "/sdcard"; for "/sdcard" it is "/".
                arrayList.add(new FileEntry(new File(this.currentPath).getParent(), FileEntry.FileType.PARENT_FILE));
            }
            // Persisted so the next initBrowser starts in this folder.
            this.settings.getCurrentPath().put(this.currentPath);
            for (File file : listFiles) {
                arrayList.add(new FileEntry(file));
            }
            Collections.sort(arrayList, new FileComparator());
            displayItems(arrayList);
        } catch (Throwable e) {
            e.printStackTrace();
            showError(e.getMessage());
            // If the failing path was already current, retrying it would fail again, so fall back
            // to storageRoot. Otherwise return to the previous path. When storageRoot itself
            // fails there is nothing left to fall back to.
            if (previousPath.equals(path)) {
                if (path.equals(storageRoot)) {
                    return;
                }
                this.currentPath = storageRoot;
            } else {
                this.currentPath = previousPath;
            }
            // At most three tries: a failed jump from Y to X reloads Y; if Y now fails,
            // storageRoot is tried; if that fails, previousPath equals path and the chain stops.
            loadDirectory(this.currentPath);
        }
    }

    void showError(String message) {
        // Shows the list again so the progress indicator does not stay, then toasts the message.
        if (getActivity() != null) {
            setListShown(true);
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
    }

    void displayItems(ArrayList<FileEntry> arrayList) {
        // Skipped once detached; each load installs a fresh adapter, so no earlier filter carries
        // over, and the path label follows currentPath.
        if (getActivity() != null) {
            setListShown(true);
            this.items = arrayList;
            this.pathView.setText(" > " + this.currentPath);
            setListAdapter(new FileListAdapter(getActivity(), arrayList));
        }
    }

    public boolean navigateUp() {
        // true only when a parent folder was loaded; false when nothing is loaded yet, at the
        // starting folder, or when the list has no parent entry, as at "/".
        if (getListAdapter() == null || this.currentPath.equals(this.lastPath)) {
            return false;
        }
        for (FileEntry fileEntry : this.items) {
            if (fileEntry.isParent()) {
                loadDirectory(fileEntry.getFile().getAbsolutePath());
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.selectfilemenu, menu);
        // Expand adds filterWatcher, focuses the field and forces the keyboard open; collapse
        // undoes each step.
        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.search_file_item), new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                EditText editText = (EditText) MenuItemCompat.getActionView(menuItem);
                editText.addTextChangedListener(FileBrowserFragment.this.filterWatcher);
                // Focus is set before the keyboard is forced open.
                editText.requestFocus();
                ((InputMethodManager) FileBrowserFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                EditText editText = (EditText) MenuItemCompat.getActionView(menuItem);
                // Removed before clearing, so clearing the text does not refilter through the
                // watcher; filter("") then resets the filter explicitly.
                editText.removeTextChangedListener(FileBrowserFragment.this.filterWatcher);
                editText.setText(null);
                if (FileBrowserFragment.this.getListAdapter() != null) {
                    ((FileListAdapter) FileBrowserFragment.this.getListAdapter()).getFilter().filter("");
                }
                editText.clearFocus();
                ((InputMethodManager) FileBrowserFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0);
                return true;
            }
        });
        this.optionsMenu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        // Only add_item is handled; it is consumed even before a listing exists, when no dialog
        // opens.
        if (menuItem.getItemId() == R.id.add_item) {
            handled = true;
            if (getListAdapter() != null) {
                showCreateFileDialog();
            }
        }
        return handled;
    }

    @Override
    public void onPause() {
        if (this.optionsMenu != null) {
            // Collapsing runs the collapse handler, which clears the filter and hides the keyboard
            // before the fragment pauses.
            MenuItemCompat.collapseActionView(this.optionsMenu.findItem(R.id.search_file_item));
        }
        super.onPause();
    }

    @Override
    public void onListItemClick(ListView listView, View view, int i, long j) {
        File file = ((FileEntry) getListAdapter().getItem(i)).getFile();
        // Collapses the search field first, so the next listing starts unfiltered; directories
        // load in place and anything else is returned as the pick.
        if (this.optionsMenu != null) {
            MenuItemCompat.collapseActionView(this.optionsMenu.findItem(R.id.search_file_item));
        }
        if (file.isDirectory()) {
            loadDirectory(file.getAbsolutePath());
        } else {
            returnFile(file.getAbsolutePath());
        }
    }

    private void returnFile(String path) {
        Fragment targetFragment = getTargetFragment();
        // Without a target fragment that implements OnFileSelectedListener, the path goes back as
        // the activity result under "file_name"; the result is set only when the launching intent
        // carried extras, and the cast requires a FileBrowserActivity host.
        if (targetFragment == null || !(targetFragment instanceof OnFileSelectedListener)) {
            Intent intent = new Intent();
            intent.putExtra("file_name", path);
            if (getActivity().getIntent().getExtras() != null) {
                getActivity().setResult(this.resultCode, intent);
            }
            ((FileBrowserActivity) getActivity()).markFileSelected();
            getActivity().finish();
            return;
        }
        // Otherwise the target receives the path and its request code through resultHandler, after
        // this fragment is popped.
        Message message = resultHandler.obtainMessage();
        message.obj = targetFragment;
        message.arg1 = getTargetRequestCode();
        Bundle bundle = new Bundle();
        bundle.putString("file_name", path);
        message.setData(bundle);
        resultHandler.sendMessage(message);
        getFragmentManager().popBackStack();
    }

    private void showCreateFileDialog() {
        final View inflate = LayoutInflater.from(getActivity()).inflate(R.layout.create_new_file, null);
        EditText editText = inflate.findViewById(R.id.file_name);
        editText.setText(this.defaultFileName);
        new AlertDialog.Builder(getActivity()).setView(inflate).setTitle(R.string.create).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                FileBrowserFragment.this.onCreateConfirmed(inflate, dialogInterface, i);
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                FileBrowserFragment.dismissDialog(dialogInterface, i);
            }
        }).create().show();
    }

    final void onCreateConfirmed(View view, DialogInterface dialogInterface, int i) {
        // A folder is created under currentPath and the listing reloaded to show it; a file is not
        // created here, its path is returned as the pick, so "/sdcard" and "a.bin" give
        // "/sdcard/a.bin". An empty name or no checked option does nothing, and a creation
        // IOException becomes a toast.
        RadioGroup radioGroup = view.findViewById(R.id.create_group);
        try {
            String name;
            TextView textView;
            RootHelper rootHelper = RootHelper.getInstance();
            switch (radioGroup.getCheckedRadioButtonId()) {
                case R.id.dir_radio:
                    textView = view.findViewById(R.id.file_name);
                    name = "";
                    if (!TextUtils.isEmpty(textView.getText().toString())) {
                        name = textView.getText().toString();
                    }
                    if (!TextUtils.isEmpty(name)) {
                        rootHelper.createNewDirectory(getActivity(), this.currentPath + "/" + name);
                        loadDirectory(this.currentPath);
                        return;
                    }
                    return;
                case R.id.file_radio:
                    textView = view.findViewById(R.id.file_name);
                    name = "";
                    if (!TextUtils.isEmpty(textView.getText().toString())) {
                        name = textView.getText().toString();
                    }
                    if (!TextUtils.isEmpty(name)) {
                        returnFile(this.currentPath + "/" + name);
                        return;
                    }
                    return;
                default:
                    return;
            }
        } catch (IOException e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    static void dismissDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    /**
     * Implemented by a target fragment to receive the picked path and its target request code.
     */
    public interface OnFileSelectedListener {
        void onFileSelected(String fileName, int requestCode);
    }
}
