/*
 * Finds the app's main OBB expansion file, named from the package name and version code inside the
 * app's OBB directory, and either mounts it through StorageManager or extracts it as a zip archive
 * into OUT_PATH. mountObb and unZipObb both start from getObbFilepath, so a null path from a
 * failed package lookup carries through. mountObb then returns null, and unzipFile fails inside
 * its try and returns false. Every method reads Cocos2dxActivity's static context.
 */
package org.cocos2dx.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.cocos2dx.lib.Cocos2dxActivity;

public class ObbTools {
    private static final String TAG = "ObbTools";
    /**
     * Evaluated once when the class initializes, so Cocos2dxActivity must already hold a context
     * the first time ObbTools is used.
     */
    public static final String OUT_PATH = "/data/data/" + Cocos2dxActivity.getContext().getPackageName() + "/files/obb";

    /**
     * The boolean from unzipFile is discarded, so an extraction failure shows only in the log.
     */
    public static void unZipObb() {
        String obbFilepath = ObbTools.getObbFilepath();
        ObbTools.unzipFile(obbFilepath, ObbTools.OUT_PATH);
    }

    public static String getObbFilepath() {
        try {
            Context context = Cocos2dxActivity.getContext();
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            int version = info.versionCode;
            // For example, version code 12 and package com.example.game give
            // "main.12.com.example.game.obb".
            String obbName = "main." + version + "." + packageName + ".obb";
            return context.getObbDir().getPath() + File.separator + obbName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.e(TAG, "getFilepath fail");
            return null;
        }

    }

    /**
     * Returns the directory where the OBB is mounted, or null if there is no path, the file is
     * missing, or no mount appears within 10 seconds. Synchronized so that two callers never start
     * overlapping mounts and polls. The calling thread blocks for the whole wait.
     */
    public static synchronized String mountObb() {
        String filePath = ObbTools.getObbFilepath();
        if(filePath == null) {
            return null;
        }

        if (!new File(filePath).exists()) {
            return null;
        }

        Context context = Cocos2dxActivity.getContext();

        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

        // The null key means the OBB is mounted without a decryption key. The listener only logs,
        // and the result is taken from the polling loop below instead.
        storageManager.mountObb(filePath, null, new OnObbStateChangeListener() {
            @Override
            public void onObbStateChange(String path, int state) {
                super.onObbStateChange(path, state);
                Log.d(TAG, Thread.currentThread() + " onObbStateChange() called with: " + "path = [" + path + "], state = [" + state + "]");
            }
        });

        // Poll for up to 10 seconds until the OBB is reported as mounted
        String mountedPath = null;
        long start = System.currentTimeMillis();
        // Loops without sleeping. getMountedObbPath stays null until the mount completes, and
        // swallowed exceptions just lead to another try.
        while (mountedPath == null && (System.currentTimeMillis() - start) < 10000) {
            try {
                mountedPath = storageManager.getMountedObbPath(filePath);
            } catch (Exception e) {
            }
        }
        Log.d(TAG, Thread.currentThread() + " mountObb() returned: " + mountedPath);
        return mountedPath;
    }

    /**
     * Returns true only after every entry is written. The first failed check returns false and
     * leaves any files already extracted in place.
     */
    public static boolean unzipFile(String zipFilepath, String outPath) {
        ZipInputStream zipInputStream = null;
        FileOutputStream outputStream = null;
        try {
            File zipFile = new File(zipFilepath);
            if(!zipFile.exists()){
                Log.e(TAG, "no zip file " + zipFilepath);
                return  false;
            }
            File outFile = new File(outPath);
            if(!outFile.exists() && !outFile.mkdirs()) {
                Log.e(TAG, "create unzip dir fail");
                return false;
            }
            // The trailing separator keeps prefix checks from accepting a sibling folder, e.g.
            // ".../obb2" when the target is ".../obb".
            String outCanonicalPath = outFile.getCanonicalPath() + File.separator;
            zipInputStream = new ZipInputStream(new FileInputStream(zipFile));
            for(ZipEntry zEntry; (zEntry = zipInputStream.getNextEntry()) != null; ) {
                String name = zEntry.getName();
                if(zEntry.isDirectory()) {
                    // Drops the trailing "/" that marks a directory entry, so "assets/" becomes
                    // "assets".
                    name = name.substring(0, name.length()-1);
                    File dir = new File(outPath + File.separator + name);
                    // A separator is appended before comparing because a canonical directory path
                    // has none. An entry such as "../x/" resolves above the target and is
                    // rejected.
                    if(!(dir.getCanonicalPath() + File.separator).startsWith(outCanonicalPath)) {
                        Log.e(TAG, "zip entry outside unzip dir " + name);
                        return false;
                    }
                    if(!dir.exists() && !dir.mkdirs()){
                        Log.e(TAG, "create unzip sub dir fail " + dir.getName());
                        return false;
                    }
                    continue;
                }

                File file = new File(outPath + File.separator + name);
                if(!file.getCanonicalPath().startsWith(outCanonicalPath)) {
                    Log.e(TAG, "zip entry outside unzip dir " + name);
                    return false;
                }
                String parentDirPath = file.getParent();
                if(parentDirPath == null) {
                    Log.e(TAG, "get sub file parent dir fail" + file.getName());
                    return false;
                }

                File parentDir = new File(parentDirPath);
                // Parents are created here because an archive need not list directory entries
                // before the files inside them.
                if(!parentDir.exists() || !parentDir.isDirectory()) {
                    if(!parentDir.mkdirs()){
                        Log.e(TAG, "create sub file parent dir fail" + file.getName());
                        return false;
                    }
                }
                // A file left by an earlier extraction is overwritten with the entry's contents.
                if(!file.isFile() && !file.createNewFile()) {
                    Log.e(TAG, "createesub file fail" + file.getName());
                    return false;
                }
                outputStream = new FileOutputStream(file);
                int nByte = 0;
                final int bufLength = 1024;
                byte[] buf = new byte[bufLength];
                // read returns -1 at the end of the current entry, not of the whole archive, so
                // this loop copies exactly one entry.
                while ((nByte = zipInputStream.read(buf)) != -1) {
                    outputStream.write(buf, 0, nByte);
                    outputStream.flush();
                }
                // The stream is closed for each entry. The variable still refers to it, so the
                // finally block closes it a second time.
                outputStream.close();
            }
            zipInputStream.close();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "unzipFile fail exception " + zipFilepath + " " + outPath);
            e.printStackTrace();
            return false;
        } finally {
            // Closing twice does nothing, so streams already closed above are safe here.
            try {
                if(outputStream != null) {
                    outputStream.close();
                }
                if(zipInputStream != null) {
                    zipInputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }
}
