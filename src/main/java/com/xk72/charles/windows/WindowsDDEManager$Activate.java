/*
 * Entry point whose main only asks the shared CharlesContext instance to activate.
 */
package com.xk72.charles.windows;

import com.xk72.charles.CharlesContext;

public class WindowsDDEManager$Activate {

    public static void main(String[] args) {
        CharlesContext.getInstance().activate();
    }
}
