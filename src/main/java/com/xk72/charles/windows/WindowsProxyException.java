/*
 * Checked exception whose message WindowsProxyManager passes to CharlesContext.error.
 */
package com.xk72.charles.windows;

public class WindowsProxyException extends Exception {
    public WindowsProxyException(String message) {
        super(message);
    }
}
