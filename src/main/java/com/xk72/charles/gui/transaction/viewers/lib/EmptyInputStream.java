/*
 * An input stream with no data: every read reports end of stream at once.
 */
package com.xk72.charles.gui.transaction.viewers.lib;

import java.io.InputStream;

final class EmptyInputStream extends InputStream {

    public final int read() {
        return -1;
    }

    public final int read(byte[] b, int off, int len) {
        return -1;
    }

    public final int read(byte[] b) {
        return -1;
    }
}
