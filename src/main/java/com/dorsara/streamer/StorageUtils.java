/*
 * Wraps Context.getExternalFilesDir with the DCIM type and nothing more; callers such as
 * StreamerService.newFile must handle a null result and check the folder before writing.
 */
package com.dorsara.streamer;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where recordings and snapshots are written: the app's own DCIM folder on external storage, which
 * needs no storage permission. Null when external storage is not available.
 */
public final class StorageUtils {
    private StorageUtils() {
    }

    public static File getDirectory(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_DCIM);
    }
}
