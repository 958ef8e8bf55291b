package com.evbelor.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The writable storage volumes of the device, as parallel arrays: the same index gives the path
 * (the app's own files directory on that volume), its label, and its free and total bytes.
 */
public class StorageVolumes {

    public static String[] paths = new String[0];
    public static String[] labels = new String[0];
    public static long[] freeBytes = new long[0];
    public static long[] totalBytes = new long[0];

    /**
     * Fills the arrays with the mounted volumes; they stay empty when none is mounted.
     */
    public static void discoverVolumes(Context context) {
        List<File> dirs = new ArrayList<File>();
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))) {
                dirs.add(dir);
            }
        }
        paths = new String[dirs.size()];
        labels = new String[dirs.size()];
        freeBytes = new long[dirs.size()];
        totalBytes = new long[dirs.size()];
        StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        for (int i = 0; i < dirs.size(); i++) {
            File dir = dirs.get(i);
            paths[i] = dir.getAbsolutePath();
            labels[i] = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && manager != null) {
                StorageVolume volume = manager.getStorageVolume(dir);
                if (volume != null) {
                    labels[i] = volume.getDescription(context);
                }
            }
            freeBytes[i] = dir.getUsableSpace();
            totalBytes[i] = dir.getTotalSpace();
        }
    }
}
