/*
 * Keeps one static context, set from outside the package and read inside it; get returns null
 * until set has been called.
 */
package com.baidu.appx.download;

import android.content.Context;

/**
 * Holds the application context that ImageDownloader uses to find its cache folder.
 */
public final class ContextHolder {
    private static Context context;

    public static void set(Context c) {
        context = c;
    }

    static Context get() {
        return context;
    }
}
