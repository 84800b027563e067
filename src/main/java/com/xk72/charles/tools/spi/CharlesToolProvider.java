/*
 * Abstract source that supplies a list of tools.
 */
package com.xk72.charles.tools.spi;

import com.xk72.charles.tools.spi.lib.CharlesTool;

import java.util.List;

public abstract class CharlesToolProvider {
    public abstract List<CharlesTool> getTools();
}
