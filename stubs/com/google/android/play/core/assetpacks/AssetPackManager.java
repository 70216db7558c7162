// Stands in for Play asset delivery's com.google.android.play.core.assetpacks.AssetPackManager (not served).
// Packs Play delivered live in the app's files/assetpacks/<pack>; there is no Play Store here to download more,
// so fetching a pack that is not on the device fails with PLAY_STORE_NOT_FOUND.
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AssetPackManager {
    private static final int PLAY_STORE_NOT_FOUND = -11;

    private final File root;
    private final List<AssetPackStateUpdateListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    AssetPackManager(Context context) {
        root = new File(context.getFilesDir(), "assetpacks");
    }

    public Task<AssetPackStates> getPackStates(List<String> packNames) {
        Map<String, AssetPackState> states = new LinkedHashMap<>();
        for (String name : packNames) {
            states.put(name, stateOf(name, false));
        }
        return Tasks.forResult(new AssetPackStates(states));
    }

    public Task<AssetPackStates> fetch(List<String> packNames) {
        Map<String, AssetPackState> states = new LinkedHashMap<>();
        for (String name : packNames) {
            final AssetPackState state = stateOf(name, true);
            states.put(name, state);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (AssetPackStateUpdateListener listener : listeners) {
                        listener.onStateUpdate(state);
                    }
                }
            });
        }
        return Tasks.forResult(new AssetPackStates(states));
    }

    /** nothing downloads here, so there is nothing to stop: the packs' states as they are */
    public AssetPackStates cancel(List<String> packNames) {
        Map<String, AssetPackState> states = new LinkedHashMap<>();
        for (String name : packNames) {
            states.put(name, stateOf(name, false));
        }
        return new AssetPackStates(states);
    }

    public Task<Void> removePack(String packName) {
        File dir = new File(root, packName);
        if (dir.exists() && !delete(dir)) {
            return Tasks.forException(new IOException("could not remove " + dir));
        }
        return Tasks.forResult(null);
    }

    public AssetPackLocation getPackLocation(String packName) {
        File dir = new File(root, packName);
        return dir.isDirectory() ? new AssetPackLocation(dir.getPath()) : null;
    }

    public Map<String, AssetPackLocation> getPackLocations() {
        Map<String, AssetPackLocation> locations = new HashMap<>();
        File[] dirs = root.listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                if (dir.isDirectory()) {
                    locations.put(dir.getName(), new AssetPackLocation(dir.getPath()));
                }
            }
        }
        return locations;
    }

    /** no download here waits for Wi-Fi and no dialog is shown: the user did not confirm */
    public Task<Integer> showCellularDataConfirmation(Activity activity) {
        return Tasks.forResult(Activity.RESULT_CANCELED);
    }

    public void registerListener(AssetPackStateUpdateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(AssetPackStateUpdateListener listener) {
        listeners.remove(listener);
    }

    public void clearListeners() {
        listeners.clear();
    }

    private AssetPackState stateOf(String name, boolean fetching) {
        File dir = new File(root, name);
        if (dir.isDirectory()) {
            long size = sizeOf(dir);
            return new AssetPackState(name, AssetPackStatus.COMPLETED, 0, size, size);
        }
        if (fetching) {
            return new AssetPackState(name, AssetPackStatus.FAILED, PLAY_STORE_NOT_FOUND, 0, 0);
        }
        return new AssetPackState(name, AssetPackStatus.NOT_INSTALLED, 0, 0, 0);
    }

    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }
}
