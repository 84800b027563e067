package com.xk72.charles.config;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Settings read at start-up.
 */
@XStreamAlias("startupConfiguration")
public class StartupConfiguration {

    /**
     * The directory file dialogs open in; null for the dialogs' own default.
     */
    private String currentDirectory;

    /**
     * Null unless the settings file names a directory; nothing here sets it.
     */
    public String getCurrentDirectory() {
        return currentDirectory;
    }
}
