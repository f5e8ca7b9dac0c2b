/*
 * Chooses the folder that cached files go in, and copies a stream into a file there.
 */
package com.baidu.appx.download;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class ExternalStorage {

    /**
     * The app's external files folder, or its internal one when there is none.
     */
    static String getDirectory(Context context) {
        // getExternalFilesDir returns null when external storage is unavailable, which makes the
        // internal folder the fallback.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    /**
     * Copies the stream into the file at path, then closes both.
     */
    static void writeToFile(String path, InputStream in) throws IOException {
        // Try-with-resources closes both streams even when a read or write throws, and the
        // exception still reaches the caller.
        try (InputStream src = in; OutputStream out = new FileOutputStream(path)) {
            byte[] buf = new byte[8192];
            int n;
            // A read can return fewer bytes than the buffer holds, so only the first n bytes are
            // written each time.
            while ((n = src.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        }
    }
}
