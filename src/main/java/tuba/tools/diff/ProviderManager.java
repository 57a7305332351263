/*
 * Keeps one UndoableFileBuffer per file path in a process-wide singleton, so callers editing the
 * same path share one buffer. getProvider returns the cached buffer or, after creating a missing
 * file through RootHelper, caches a new one; removeProvider closes and drops it. The whole map can
 * be put into a Bundle and taken back under one key.
 */
package tuba.tools.diff;

import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import tuba.tools.HexApp_;
import tuba.tools.file.FileException;
import tuba.tools.shell.RootHelper;

public class ProviderManager {
    private static ProviderManager instance;

    private HashMap<String, UndoableFileBuffer> providers = new HashMap<>();

    /**
     * Synchronized so concurrent first calls create a single instance.
     */
    public static synchronized ProviderManager getInstance() {
        if (instance == null) {
            instance = new ProviderManager();
        }
        return instance;
    }

    private ProviderManager() {
    }

    public void clearProviders() {
        providers.clear();
    }

    public ArrayList<String> getProviderPaths() {
        // Returns null rather than an empty list when nothing is open.
        return providers == null || providers.isEmpty() ? null : new ArrayList<>(providers.keySet());
    }

    public boolean hasProvider(String path) {
        return providers.containsKey(path);
    }

    public UndoableFileBuffer getProvider(String path) throws IOException, FileException {
        UndoableFileBuffer undoableFileBuffer = providers.get(path);
        Log.d("ProviderManager", "Get provider for : " + path);
        if (undoableFileBuffer != null) {
            return undoableFileBuffer;
        }
        Log.d("ProviderManager", " * need to create provider for : " + path);
        File file = new File(path);
        if (!file.exists()) {
            RootHelper.getInstance().createNewFile(HexApp_.getInstance(), file);
        }
        UndoableFileBuffer newBuffer = new UndoableFileBuffer(file);
        providers.put(path, newBuffer);
        return newBuffer;
    }

    public UndoableFileBuffer removeProvider(String path) {
        UndoableFileBuffer undoableFileBuffer = providers.get(path);
        if (undoableFileBuffer != null) {
            // Closed before removal; returns the removed buffer, or null if the path had none.
            undoableFileBuffer.close();
        }
        return providers.remove(path);
    }

    public void restoreState(Bundle bundle) {
        if (bundle != null) {
            // Replaces the whole map with the saved one.
            providers = (HashMap) bundle.getSerializable("ProviderManager.data");
        }
    }

    public void saveState(Bundle bundle) {
        if (bundle != null) {
            bundle.putSerializable("ProviderManager.data", providers);
        }
    }
}
