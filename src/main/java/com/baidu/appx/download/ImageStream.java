/*
 * Wraps the opened stream as it is; FilterInputStream passes every read and close on to it.
 */
package com.baidu.appx.download;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * The open connection's stream, handed from DispatchRunnable to DownloadRunnable.
 */
final class ImageStream extends FilterInputStream {
    ImageStream(InputStream in) {
        super(in);
    }
}
