/*
 * Stand-in for the device's OBB mounting, which Robolectric's StorageManager lacks: a Robolectric
 * shadow of StorageManager, registered in robolectric.properties, with only what ObbTools calls.
 * mountObb makes a temporary folder as the mount point; nothing of the OBB is read.
 */
package org.cocos2dx.lib;

import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;

import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(StorageManager.class)
public class ShadowObbStorageManager {
    private final Map<String, String> mountedPaths = new HashMap<>();

    @Implementation
    protected boolean mountObb(String rawPath, String key, OnObbStateChangeListener listener)
            throws IOException {
        String mountPath = Files.createTempDirectory("obb").toString();
        mountedPaths.put(rawPath, mountPath);
        listener.onObbStateChange(rawPath, OnObbStateChangeListener.MOUNTED);
        return true;
    }

    @Implementation
    protected String getMountedObbPath(String rawPath) {
        return mountedPaths.get(rawPath);
    }
}
