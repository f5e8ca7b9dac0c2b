/*
 * A single method, so callers can pass a lambda, as the tests do.
 */
package com.baidu.appx.download;

/**
 * Told the result of a load: err is null on success, and filePath is the cached file.
 */
public interface DownloadCallback {
    void onResult(Error err, String url, String filePath);
}
